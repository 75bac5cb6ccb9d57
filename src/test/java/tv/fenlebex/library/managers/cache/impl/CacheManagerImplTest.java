/*
 * Checks CacheManagerImpl after Core.start(). An entry put under a key group and an id is read
 * back with a remaining lifetime close to 3600. An entry written with a negative expiry is hidden
 * from get but still returned by getAllowExpired. A forced clearCache drops the MW_EPG group and
 * keeps the CHANNEL_LIST one.
 */
package tv.fenlebex.library.managers.cache.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.cache.api.CacheApi;
import tv.fenlebex.library.messages.CacheKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheManagerImplTest {

    @Test
    public void entriesLiveForTheirConfiguredTime() throws Exception {
        Core.start();
        CacheApi cache = CacheManagerImpl.getInstance();

        cache.put(CacheKey.USER_LICENSES, "42", "licences");
        assertEquals("licences", cache.get(CacheKey.USER_LICENSES, "42", String.class));
        int ttl = cache.getRemainingTtl(CacheKey.USER_LICENSES, "42");
        // The bounds accept 3591 to 3600, which leaves ten units of slack between the put and the
        // read. The message carries the actual value if the check fails.
        assertTrue("ttl " + ttl, ttl > 3590 && ttl <= 3600);

        // With an expiry of -1 the entry is already past its end, so get returns null, while
        // getAllowExpired with true still hands back "old".
        cache.putWithExpiry(CacheKey.PROMOTIONS, "42", "old", -1);
        assertNull(cache.get(CacheKey.PROMOTIONS, "42", String.class));
        assertEquals("old", cache.getAllowExpired(CacheKey.PROMOTIONS, "42", String.class, true));
    }

    @Test
    public void aForcedClearDropsTheEpgGroups() throws Exception {
        Core.start();
        CacheApi cache = CacheManagerImpl.getInstance();
        cache.put(CacheKey.MW_EPG, "7", "programmes");
        cache.put(CacheKey.CHANNEL_LIST, "7", "channels");

        // With true, the clear removes the EPG entry under id 7 and leaves the channel list entry
        // under the same id, as the two asserts check.
        cache.clearCache(true);

        assertNull(cache.get(CacheKey.MW_EPG, "7", String.class));
        assertEquals("channels", cache.get(CacheKey.CHANNEL_LIST, "7", String.class));
    }
}
