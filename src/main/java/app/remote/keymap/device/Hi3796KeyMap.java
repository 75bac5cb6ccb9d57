/*
 * Registers this device's raw-to-app key code pairs. Keys not listed pass through translate
 * unchanged.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class Hi3796KeyMap extends KeyMap {

    public Hi3796KeyMap() {
        super();
        mappings.put(171, 89);
        mappings.put(172, 87);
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
        // Raw 45 maps to 4, and 4 itself has no entry, so a raw 4 also yields 4. findScanCode(4)
        // returns 45, the only key holding that value.
        mappings.put(45, 4);
        mappings.put(166, 166);
        mappings.put(167, 167);
        mappings.put(24, 24);
        mappings.put(25, 25);
        mappings.put(1195, 172);
        mappings.put(138, 84);
        mappings.put(82, 2030);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
        mappings.put(165, 2031);
    }

}
