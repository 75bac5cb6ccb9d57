package app.remote.keymap;

import static org.junit.Assert.assertEquals;

import app.remote.keymap.device.ReferenceKeyMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until FenlebexApplication is in the build
public class KeyMapTest {

    @Test
    public void remoteKeysAreTranslatedAndUnknownKeysPassThrough() {
        KeyMap map = new ReferenceKeyMap();
        assertEquals(66, map.translate(23));     // DPAD_CENTER acts as ENTER
        assertEquals(2030, map.translate(82));   // MENU
        assertEquals(88, map.translate(89));     // the later entry replaces the earlier one
        assertEquals(7, map.translate(7));       // unmapped
        assertEquals(23, map.findScanCode(66));
    }
}
