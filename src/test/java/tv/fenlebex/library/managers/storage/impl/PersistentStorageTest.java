/*
 * Covers PersistentStorage and SharedPreferenceStore after Core.start: an object saved and loaded
 * by file name, a setting overwritten under one key, and a preference string. A second test checks
 * that cleanup deletes an image file older than its cache time and keeps a new one.
 */
package tv.fenlebex.library.managers.storage.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.api.StorageApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PersistentStorageTest {

    @Test
    public void objectsSettingsAndPreferencesAreKept() throws Exception {
        Core.start();
        StorageApi storage = PersistentStorage.getInstance();

        // The list is an ArrayList, and loading by the same name gives back an equal list.
        storage.saveObject(new ArrayList<>(Arrays.asList("a", "b")), "test.data");
        assertEquals(Arrays.asList("a", "b"), storage.loadObject("test.data"));

        // Two writes to one key run in the background, and the load must return the later value,
        // "two".
        assertEquals("two", Core.background(() -> {
            storage.storeSetting("FAVORITE_APPS_1", "one");
            storage.storeSetting("FAVORITE_APPS_1", "two");
            return storage.loadSetting("FAVORITE_APPS_1");
        }));

        // putString takes the value first and the key second, the reverse of the argument order of
        // getString.
        SharedPreferenceStore.create().putString("v", "KEY", RuntimeEnvironment.getApplication());
        assertEquals("v", SharedPreferenceStore.create().getString("KEY", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void imagesOlderThanTheirCacheTimeAreCleanedUp() throws Exception {
        Core.start();
        // Robolectric's MimeTypeMap starts with no mappings, so "png" is registered for the files
        // below to count as images.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File dir = InitializationManager.getInstance().getFilesDir();
        File old = new File(dir, "old-poster.png");
        File fresh = new File(dir, "new-poster.png");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, so the old file is dated eight days back while
        // the other keeps its creation time.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);

        ((PersistentStorage) PersistentStorage.getInstance()).runCleanup();

        // Deletion is awaited by polling, and the fresh file must still be there afterwards.
        Core.waitFor(() -> !old.exists());
        assertTrue(fresh.exists());
    }
}
