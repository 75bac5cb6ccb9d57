package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class BerlinKeyMap extends KeyMap {

    /**
     * Marvell berlin_bg2 boards: the remote has TV (170), DVR (173), bookmark (174), guide (172)
     * and the four colour keys; TV opens live TV, DVR My Content and bookmark the favourites.
     */
    public BerlinKeyMap() {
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
        mappings.put(170, 2040);
        mappings.put(173, 2056);
        mappings.put(174, 2046);
    }
}
