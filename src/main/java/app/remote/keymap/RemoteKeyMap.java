/*
 * Translates remote key codes through one KeyMap that is built on first use, kept in a static
 * field and shared by every caller, and offers the reverse lookup to a scan code. Whichever of
 * translateKey or getScanCode runs first builds the map through KeyMapFactory, and the map is then
 * kept for the life of the class. When a ShortcutListener is set, translateKey also hands some
 * translated codes to it.
 */
package app.remote.keymap;

import android.view.KeyEvent;

import tv.fenlebex.library.messages.Logger;

public class RemoteKeyMap {

    private static KeyMap keyMap;
    private static ShortcutListener listener;

    public static void setListener(ShortcutListener listener) {
        RemoteKeyMap.listener = listener;
    }


    public static int translateKey(int keyCode) {

        if (null == keyMap) {
            keyMap = (new KeyMapFactory()).createKeyMap();
        }

        // Codes with no mapping come back unchanged, so the switch below sees raw codes as well as
        // mapped ones.
        int translated = keyMap.translate(keyCode);

        if (null != listener) {
            // shortcut keys are handed to the listener and consumed
            switch (translated) {

                case KeyEvent.KEYCODE_GUIDE:
                case 2040:
                case 2041:
                case 2042:
                case 2043:
                case 2046:
                case 2047:
                case 2054:
                case 2055:
                case 2056:
                    // The listener's boolean result is not used. Every code in this group is
                    // consumed, and the method returns 0 after the switch.
                    listener.accept(translated);
                    break;

                // Codes 2050 to 2053 are only logged and returned unchanged, so they reach the
                // caller and never reach the listener.
                case 2050:
                    Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since STB should open app by itself");
                    return translated;

                case 2051:
                    Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since YOUTUBE should open app by itself");
                    return translated;

                case 2052:
                    Logger.warn("RemoteKeyMap", "Discarding shortcut FACEBOOK since STB should open app by itself");
                    return translated;

                case 2053:
                    Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since GMAIL should open app by itself");
                    return translated;

                default:
                    return translated;
            }

            return 0;
        } else {
            return translated;
        }

    }

    public static int getScanCode(int keyCode) {
        if (null == keyMap) {
            keyMap = (new KeyMapFactory()).createKeyMap();
        }

        return keyMap.findScanCode(keyCode);
    }

    /**
     * Returns 0 to 9 for the digit key codes and null for every other code, so callers must check
     * for null before unboxing to int.
     */
    public static Integer indexForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 0;
            case KeyEvent.KEYCODE_1:
                return 1;
            case KeyEvent.KEYCODE_2:
                return 2;
            case KeyEvent.KEYCODE_3:
                return 3;
            case KeyEvent.KEYCODE_4:
                return 4;
            case KeyEvent.KEYCODE_5:
                return 5;
            case KeyEvent.KEYCODE_6:
                return 6;
            case KeyEvent.KEYCODE_7:
                return 7;
            case KeyEvent.KEYCODE_8:
                return 8;
            case KeyEvent.KEYCODE_9:
                return 9;
        }
        return null;
    }

    public interface ShortcutListener {
        boolean accept(int keyCode);
    }

}
