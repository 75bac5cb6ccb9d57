package tv.fenlebex.utils.keys;

import android.view.KeyEvent;

/**
 * Second step after RemoteKeyMap.translateKey: the keys that mean OK on remotes and keyboards
 * (D-pad centre, numeric-pad enter) become KEYCODE_ENTER, so screens compare against one code.
 */
public final class KeyCodeMapper {

    private KeyCodeMapper() {
    }

    public static int map(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return KeyEvent.KEYCODE_ENTER;
            default:
                return keyCode;
        }
    }
}
