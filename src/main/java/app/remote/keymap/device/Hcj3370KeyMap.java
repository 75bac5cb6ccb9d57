/*
 * Registers this device's raw-to-app key code pairs in the inherited table.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class Hcj3370KeyMap extends KeyMap {

    public Hcj3370KeyMap() {
        super();
        mappings.put(89, 90);
        mappings.put(85, 85);
        mappings.put(24, 24);
        mappings.put(25, 25);
        mappings.put(19, 19);
        mappings.put(20, 20);
        mappings.put(21, 21);
        mappings.put(22, 22);
        mappings.put(23, 66);
        // findScanCode(19) returns 19, not 92, because indexOfValue scans keys in ascending order.
        mappings.put(92, 19);
        mappings.put(93, 20);
        mappings.put(4, 4);
        mappings.put(82, 2030);
        mappings.put(172, 172);
        mappings.put(130, 130);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        // The next put for key 186 replaces this one, so 186 translates to 84.
        mappings.put(186, 4);
        mappings.put(186, 84);
    }

}
