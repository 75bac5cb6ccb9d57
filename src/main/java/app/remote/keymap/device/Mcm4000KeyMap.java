/*
 * Registers this device's raw-to-app key code pairs for translate and its reverse lookup,
 * findScanCode.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class Mcm4000KeyMap extends KeyMap {

    public Mcm4000KeyMap() {
        super();
        mappings.put(171, 89);
        mappings.put(172, 87);
        mappings.put(237, 88);
        mappings.put(90, 90);
        // Raw 165 maps to 86 here, while raw 83 is the source of 2031. findScanCode(2031)
        // therefore returns 83.
        mappings.put(165, 86);
        mappings.put(170, 85);
        mappings.put(188, 130);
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
        mappings.put(138, 84);
        mappings.put(82, 2030);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
        mappings.put(83, 2031);
    }
}
