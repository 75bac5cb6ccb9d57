package app.remote.keymap.device;

import app.remote.keymap.KeyMap;

public class SetTopKeyMap extends KeyMap {

    /**
     * Android boxes "XS" and "MX Enjoy TV BOX": besides the usual keys their remotes have app keys.
     * Raw 170, 229, 258, 178, 174 and 284 open live TV, VOD, radio, the current source, the
     * favourites and My Apps; 64, 222, 210 and 65 (browser, YouTube, Facebook, mail) give
     * 2050-2053, which the box opens by itself; 209 (the store) gives 2054.
     */
    public SetTopKeyMap() {
        super();
        mappings.put(89, 89);
        mappings.put(90, 90);
        mappings.put(88, 88);
        mappings.put(87, 87);
        mappings.put(86, 86);
        mappings.put(85, 85);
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
        mappings.put(229, 2041);
        mappings.put(258, 2042);
        mappings.put(178, 2043);
        mappings.put(174, 2046);
        mappings.put(284, 2047);
        mappings.put(64, 2050);
        mappings.put(222, 2051);
        mappings.put(210, 2052);
        mappings.put(65, 2053);
        mappings.put(209, 2054);
    }
}
