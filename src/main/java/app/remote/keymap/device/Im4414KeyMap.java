/*
 * Registers this device's raw-to-app key code pairs. Raw 50, 29, 170 and 230 become codes that
 * RemoteKeyMap.translateKey passes to its listener.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class Im4414KeyMap extends KeyMap {

    public Im4414KeyMap() {
        super();
        mappings.put(92, 89);
        mappings.put(93, 87);
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(130, 130);
        mappings.put(19, 19);
        mappings.put(20, 20);
        mappings.put(21, 21);
        mappings.put(22, 22);
        mappings.put(23, 66);
        mappings.put(4, 4);
        mappings.put(166, 166);
        mappings.put(167, 167);
        mappings.put(24, 24);
        mappings.put(25, 25);
        mappings.put(299, 172);
        mappings.put(0, 84);
        mappings.put(82, 2030);
        mappings.put(131, 2032);
        mappings.put(132, 2033);
        mappings.put(133, 2034);
        mappings.put(134, 2035);
        mappings.put(165, 2031);
        mappings.put(50, 2041);
        mappings.put(29, 2047);
        mappings.put(170, 2055);
        // Because 230 maps to 2040, findScanCode(2040) returns 230, and translateKey(230) returns
        // 0 once a listener is set.
        mappings.put(230, 2040);
    }
}
