/*
 * Registers this device's raw-to-app key code pairs, several of them shortcut codes, without an
 * explicit super() call.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class ShKeyMap extends KeyMap {

    public ShKeyMap() {
        mappings.put(88, 89);
        mappings.put(87, 87);
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(5055, 130);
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
        mappings.put(5087, 2032);
        mappings.put(5088, 2033);
        mappings.put(5089, 2034);
        mappings.put(5090, 2035);
        mappings.put(165, 2031);
        // Of the codes put from here on, 2043, 2055, 2041, 2046 and 2056 are in translateKey's
        // listener group and are consumed when a listener is set. 2044 and 2045 are not in that
        // group and are returned to the caller.
        mappings.put(5051, 2044);
        mappings.put(138, 2045);
        mappings.put(133, 2043);
        mappings.put(132, 2055);
        mappings.put(5056, 2041);
        mappings.put(2018, 2046);
        mappings.put(5053, 2056);
    }
}
