/*
 * Checks that KeyMapFactory picks the key map by device model and translates keys through it, and
 * that RemoteKeyMap.translateKey passes shortcut keys to its listener, returns 0 for them and
 * passes other keys on unchanged.
 */
package app.remote.keymap;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import app.remote.keymap.device.SetTopKeyMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the key maps need no app
public class KeyMapFactoryTest {

    /** Job 8: the device's key map is picked by model, and shortcut keys go to the listener. */
    @Test
    public void modelPicksKeyMapAndShortcutsGoToListener() {
        // The model has to be set before createKeyMap for the factory to see it.
        ShadowBuild.setModel("MX Enjoy TV BOX");
        KeyMap map = new KeyMapFactory().createKeyMap();
        assertTrue(map instanceof SetTopKeyMap);
        assertEquals(2040, map.translate(170));
        assertEquals(KeyEvent.KEYCODE_ENTER, map.translate(KeyEvent.KEYCODE_DPAD_CENTER));

        final List<Integer> shortcuts = new ArrayList<>();
        // The listener records each shortcut key that translateKey swallows.
        RemoteKeyMap.setListener(keyCode -> shortcuts.add(keyCode));
        assertEquals(0, RemoteKeyMap.translateKey(KeyEvent.KEYCODE_GUIDE));
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, RemoteKeyMap.translateKey(KeyEvent.KEYCODE_DPAD_UP));
        // The listener is static, so it is cleared here to keep it out of later tests.
        RemoteKeyMap.setListener(null);
        assertEquals(KeyEvent.KEYCODE_GUIDE, (int) shortcuts.get(0));
    }
}
