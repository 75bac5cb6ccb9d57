/*
 * Registers the map that KeyMapFactory uses for any model it does not list. The table is read by
 * translate and findScanCode.
 */
package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class ReferenceKeyMap extends KeyMap {

    public ReferenceKeyMap() {
        super();
        mappings.put(89, 89);
        mappings.put(90, 87);
        mappings.put(88, 88);
        mappings.put(87, 90);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(323, 130);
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
        mappings.put(306, 172);
        mappings.put(326, 84);
        mappings.put(82, 2030);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
        mappings.put(165, 2031);
        // Keys 89 and 90 were put above, and these puts replace those entries, so 89 translates to
        // 88 and 90 to 90. No key maps to 87 any more, so findScanCode(87) returns 87 itself.
        mappings.put(89, 88);
        mappings.put(90, 90);
        mappings.put(328, 19);
        mappings.put(329, 20);
    }
}
