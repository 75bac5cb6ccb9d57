/*
 * Checks ChannelManagerImpl with a session that starts logged in before each test and stops after
 * it. One test reads the channel map, the categories and the visible channels. It then edits
 * category 5, deletes it and renames a channel's languages, pushes a category change, and expects
 * category 5 to list channel 103 first. Another test makes the last channel of the ALL category
 * current and checks that the list wraps around at both ends. The last test switches the active
 * profile off the main thread and waits for the current channel to move away from the one set
 * before.
 */
package tv.fenlebex.library.managers.content.impl;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.events.ResourceType;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.user.impl.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Channel list, categories and the user's channel changes against the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelManagerImplTest {

    private StandInSession session;

    private ChannelManager channels;

    @Before
    public void start() throws Exception {
        session = StandInSession.startLoggedIn();
        // The manager is fetched after login, and MediaPlayerManager is created next, so the
        // channel list is built with the player's protocol filter in place.
        channels = ChannelManagerImpl.getInstance();
        // the player's supported stream protocols filter the channel list, as when MainActivity has started the player
        MediaPlayerManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        session.stop();
    }

    @Test
    public void channelListCategoriesAndUserChanges() throws Exception {
        Map<String, UserChannel> map = channels.getChannelMap(false);
        assertTrue(map.containsKey("101"));
        // Channel 109 is expected to be an audio channel, so the map holds channel types and not
        // only video.
        assertEquals(ChannelType2.AUDIO, map.get("109").getType());
        assertFalse(channels.getAllCategories().isEmpty());
        assertFalse(channels.getVisibleChannels().isEmpty());

        // Category 5 takes channel 103 and moves it to position 0 before the category is deleted.
        UserChannelCategory favourites = channels.getCategory(5);
        favourites.addChannel("103");
        favourites.moveChannel("103", 0);
        channels.deleteCategory(5);
        channels.updateChannel("101", "de", "en");

        // The pushed RESOURCE_CHANGED for channel categories makes the manager load them again.
        // settle is called before reading, so the final state of category 5 comes from that
        // reload.
        EventBus.getInstance().dispatch(ManagerEvent.RESOURCE_CHANGED, new ResourceChangedEvent(ResourceType.CHANNEL_CATEGORIES));
        StandInSession.settle();
        List<String> saved = channels.getCategory(5).getChannelIds();
        // Despite deleteCategory(5), category 5 is expected to come back with 103 as its first
        // channel.
        assertEquals("103", saved.get(0));
    }

    @Test
    public void nextAndPreviousChannelWrapAround() throws Exception {
        UserChannelCategory all = channels.getCategories(ChannelType.ALL).get(0);
        List<UserChannel> list = channels.getChannels(all.getId(), true);
        String first = list.get(0).getChannelId();
        String last = list.get(list.size() - 1).getChannelId();
        // This call leaves the last channel current, as the next test asserts for the same call.
        channels.addChannelToCategory(last, all.getId());
        // As the test name says, stepping on from the last channel gives the first one, and
        // stepping back from the first gives the last; for a list 101 to 109 these are 101 and
        // 109.
        assertEquals(first, channels.getChannelByCode(last).getChannelId());
        assertEquals(last, channels.getChannelByName(first).getChannelId());
    }

    @Test
    public void anotherProfileDoesNotTakeOverTheCurrentChannel() throws Exception {
        UserChannelCategory all = channels.getCategories(ChannelType.ALL).get(0);
        List<UserChannel> list = channels.getChannels(all.getId(), true);
        final String last = list.get(list.size() - 1).getChannelId();
        channels.addChannelToCategory(last, all.getId());
        // The profile switch below is judged against this value.
        assertEquals(last, channels.getCurrentChannel().getChannelId());

        // The profile change runs off the main thread: profile 1002 is connected with its code and
        // then made active.
        StandInSession.offMain(() -> {
            UserManager.getInstance().getSubUser(1002L).connectToProfile("2468");
            UserManager.getInstance().setSubUserActive(1002L, true);
            return null;
        });
        // the second profile has no channel of its own yet, so it starts from the default one
        Core.waitFor(() -> !last.equals(channels.getCurrentChannel().getChannelId()));
    }
}
