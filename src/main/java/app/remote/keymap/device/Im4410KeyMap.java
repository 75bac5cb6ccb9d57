/*
 * Registers this device's raw-to-app key code pairs. These include 2040, 2041, 2047 and 2055,
 * which RemoteKeyMap.translateKey hands to its shortcut listener when one is set.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class Im4410KeyMap extends KeyMap {

    public Im4410KeyMap() {
        super();
        mappings.put(88, 89);
        mappings.put(87, 87);
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(67, 130);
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
        // Raw code 0 maps to 84 here, so findScanCode(84) returns 0. For a code with no entry,
        // findScanCode returns the code itself.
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
        mappings.put(48, 2040);
    }
}
