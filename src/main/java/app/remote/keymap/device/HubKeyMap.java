/*
 * Registers this device's raw-to-app key code pairs. There is no explicit super() call; Java
 * inserts it.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class HubKeyMap extends KeyMap {

    public HubKeyMap() {
        mappings.put(88, 89);
        mappings.put(87, 87);
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(86, 86);
        mappings.put(126, 85);
        mappings.put(130, 130);
        mappings.put(19, 19);
        mappings.put(257, 20);
        mappings.put(21, 21);
        mappings.put(22, 22);
        mappings.put(23, 66);
        mappings.put(4, 4);
        mappings.put(166, 166);
        mappings.put(167, 167);
        mappings.put(24, 24);
        mappings.put(25, 25);
        mappings.put(172, 172);
        mappings.put(326, 84);
        mappings.put(82, 2030);
        // Keys 89, 126 and 90 were already put above. These later puts replace those entries, so
        // 89 translates to 2032, 126 to 2033 and 90 to 2035.
        mappings.put(89, 2032);
        mappings.put(126, 2033);
        mappings.put(127, 2034);
        mappings.put(90, 2035);
        mappings.put(0, 2031);
    }

}
