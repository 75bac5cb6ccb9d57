/*
 * Registers the map that KeyMapFactory picks when one of its listed firmware or hardware values
 * matches, before the model is checked.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class SpecialFirmwareKeyMap extends KeyMap {

    public SpecialFirmwareKeyMap() {
        super();
        mappings.put(49, 89);
        mappings.put(37, 87);
        mappings.put(43, 88);
        mappings.put(44, 90);
        mappings.put(38, 86);
        mappings.put(39, 85);
        mappings.put(40, 130);
        mappings.put(51, 19);
        mappings.put(47, 20);
        mappings.put(29, 21);
        mappings.put(32, 22);
        mappings.put(33, 66);
        mappings.put(52, 4);
        mappings.put(46, 166);
        mappings.put(34, 167);
        mappings.put(30, 172);
        mappings.put(42, 84);
        mappings.put(31, 2030);
        mappings.put(48, 2033);
        mappings.put(35, 2034);
        mappings.put(45, 2031);
        // Raw 4, 52 and 111 all map to 4. findScanCode(4) returns 4 because indexOfValue scans
        // keys in ascending order and finds key 4 first.
        mappings.put(4, 4);
        mappings.put(111, 4);
    }

}
