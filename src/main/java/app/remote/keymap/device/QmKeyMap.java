/*
 * Registers this device's raw-to-app key code pairs. Raw 378 yields 2043, which
 * RemoteKeyMap.translateKey passes to its shortcut listener.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class QmKeyMap extends KeyMap {

    public QmKeyMap() {
        super();
        mappings.put(89, 89);
        mappings.put(90, 87);
        mappings.put(88, 88);
        mappings.put(87, 90);
        mappings.put(86, 86);
        // Raw 126 and 127 both map to 85, and no key 85 is put. findScanCode(85) returns 126, the
        // lowest key holding that value, since indexOfValue scans keys in ascending order.
        mappings.put(126, 85);
        mappings.put(127, 85);
        mappings.put(130, 130);
        mappings.put(19, 19);
        mappings.put(20, 20);
        mappings.put(21, 21);
        mappings.put(22, 22);
        mappings.put(23, 66);
        mappings.put(4, 4);
        mappings.put(166, 166);
        mappings.put(167, 167);
        mappings.put(157, 24);
        mappings.put(156, 25);
        mappings.put(172, 172);
        mappings.put(84, 84);
        mappings.put(82, 2030);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
        mappings.put(165, 2031);
        mappings.put(378, 2043);
    }
}
