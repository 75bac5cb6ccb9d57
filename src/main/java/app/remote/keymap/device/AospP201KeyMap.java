package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class AospP201KeyMap extends KeyMap {

    /**
     * Amlogic p201 board: its remote sends the standard Android codes for the arrows, media and
     * colour keys; OK comes as DPAD_CENTER and the menu, info and colour keys become app codes.
     */
    public AospP201KeyMap() {
        super();
        mappings.put(89, 89);
        mappings.put(90, 90);
        mappings.put(88, 88);
        mappings.put(87, 87);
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
        mappings.put(172, 172);
        mappings.put(84, 84);
        mappings.put(82, 2030);
        mappings.put(165, 2031);
        mappings.put(183, 2032);
        mappings.put(184, 2033);
        mappings.put(185, 2034);
        mappings.put(186, 2035);
    }
}
