package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class G02RefKeyMap extends KeyMap {

    /**
     * Amlogic MBX g02ref board: the remote has no colour keys; its F1-F4 keys (131-134) stand in
     * for red, green, yellow and blue, and its TV key (170) opens live TV.
     */
    public G02RefKeyMap() {
        super();
        mappings.put(89, 89);
        mappings.put(90, 90);
        mappings.put(88, 88);
        mappings.put(87, 87);
        mappings.put(86, 86);
        mappings.put(85, 85);
        mappings.put(126, 85);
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
        mappings.put(82, 2030);
        mappings.put(165, 2031);
        mappings.put(131, 2032);
        mappings.put(132, 2033);
        mappings.put(133, 2034);
        mappings.put(134, 2035);
        mappings.put(170, 2040);
        mappings.put(84, 84);
    }
}
