/*
 * Registers the raw-to-app key code pairs for the models that KeyMapFactory sends here.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class SnKeyMap extends KeyMap {

    public SnKeyMap() {
        mappings.put(88, 89);
        mappings.put(87, 87);
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(142, 130);
        mappings.put(19, 19);
        mappings.put(20, 20);
        mappings.put(21, 21);
        mappings.put(22, 22);
        mappings.put(23, 66);
        mappings.put(4, 4);
        mappings.put(92, 166);
        mappings.put(93, 167);
        mappings.put(24, 24);
        mappings.put(25, 25);
        mappings.put(137, 172);
        mappings.put(0, 84);
        mappings.put(82, 2030);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
        // Raw 135 supplies 2031 here, so findScanCode(2031) returns 135.
        mappings.put(135, 2031);
        // When a listener is set, 2043 and 2055 reach translateKey's listener, while 2044 and 2045
        // are returned unchanged.
        mappings.put(5051, 2044);
        mappings.put(138, 2045);
        mappings.put(133, 2043);
        mappings.put(132, 2055);
    }
}
