package tv.fenlebex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.channelsModule.ChannelsMenuFragment;
import tv.fenlebex.epg.EpgBaseFragment;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.feature.epg.view.EPGFragment;
import tv.fenlebex.feature.epg.viewModel.EpgViewModel;
import tv.fenlebex.feature.epg.viewModel.ProgramPosition;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.home.layouts.CurrentNextShowRecyclerView;
import tv.fenlebex.epg.layouts.horizontal.ProgramsRecyclerView;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.epg.vertical.VerticalEpgPageFragment;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.PlayerProgressChangedEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.advertising.impl.AdvertisementManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.user.StandInSession;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.mytv.MyTvFragment;
import tv.fenlebex.mainMenu.AbstractContentMenuItemView;
import tv.fenlebex.mainMenu.EpgMenuItemView;
import tv.fenlebex.mainMenu.MyContentMenuItemView;
import tv.fenlebex.mainMenu.VodBrowseMenuItemView;
import tv.fenlebex.mycontent.MyContentFragment;
import tv.fenlebex.mycontent.v2.tabs.BrowseFragment;
import tv.fenlebex.parentallock.ParentalLockDialog;
import tv.fenlebex.promotions.PromotionsFragment;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.settings.SettingsFragment;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.video.LiveInfoOverlayFragment;
import tv.fenlebex.video.MosaicInfoOverlay;
import tv.fenlebex.video.VideoFragment;
import tv.fenlebex.vod.VodBrowseFragment;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.executor.impl.DefaultExecutorProvider;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.options.ProgramDetailFragment;
import tv.fenlebex.video.options.SeriesRecordingFragment;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;
import tv.fasternet.stb.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.find;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.Flows.shows;
import static tv.fenlebex.LoggedInMain.action;
import static tv.fenlebex.LoggedInMain.choose;
import static tv.fenlebex.LoggedInMain.details;
import static tv.fenlebex.LoggedInMain.film;

/** MainActivity after login: the menu and its screens, the keys, and the events it answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final LoggedInMain app = new LoggedInMain();

    @Before
    public void players() throws Exception {
        // the host's player knows every stream as a one-minute clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Start.installProviders();
    }

    /** Job 10: after login the menu shows Home first, and each item opens its screen. */
    @Test
    public void menuOpensHomeFirstThenEachItemsScreen() {
        MainActivity main = app.start();
        ViewGroup items = main.findViewById(R.id.main_menu_items);
        assertEquals(DashboardFragment.class, ((AbstractContentMenuItemView) items.getChildAt(0)).getMainContentFragmentClass());
        for (int i = 1; i < items.getChildCount(); i++) {
            AbstractContentMenuItemView item = (AbstractContentMenuItemView) items.getChildAt(i);
            item.performClick();
            runUntil(item.getMainContentFragmentClass().getSimpleName(),
                    () -> item.getMainContentFragmentClass().isInstance(content(main)) && content(main).isResumed());
            if (item.getMainContentFragmentClass() == ChannelsMenuFragment.class) {
                runUntil("the channels", () -> shows(content(main).getView(), "Loop One"));
            } else if (item.getMainContentFragmentClass() == VodBrowseFragment.class) {
                runUntil("the films", () -> shows(content(main).getView(), "New") && listsItems(content(main).getView()));
            } else if (item.getMainContentFragmentClass() == PromotionsFragment.class) {
                runUntil("the promotions", () -> shows(content(main).getView(), "Paper Fox"));
            }
        }
    }

    /** VOD right to left: DOWN from the menu focuses the shown page's tab, and RIGHT and OK on the tab beside it open the drop-down (LEFT and OK left to right). */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void vodTabsRightToLeftFocusTheShownPage() throws Exception {
        UserManager.getInstance().getLoggedInUser().setLanguage("fa");
        MainActivity main = app.start();
        try {
            Start.leaveTouchMode(main.getWindow().getDecorView());
            View vod = find(main.findViewById(R.id.main_menu_items), VodBrowseMenuItemView.class);
            vod.requestFocus();
            vod.performClick();
            runUntil("the films", () -> content(main) instanceof VodBrowseFragment && listsItems(content(main).getView()));
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
                Flows.press(main, key);
            }
            runUntil("the drop-down", () -> content(main).getView().findViewById(R.id.vod_categories_pager).isShown());
        } finally {
            UserManager.getInstance().getLoggedInUser().setLanguage("en");
            LocaleHelper.applyLayoutDirection("en", main, false);
        }
    }

    /** Video jobs 1, 4 and 6: the current channel plays behind the dashboard; hidden, its live info bar shows, CH+ plays the next channel and BACK the last one. */
    @Test
    public void currentChannelPlaysBehindTheDashboardThenChannelUpSwitches() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("playback", () -> player.getState() == PlaybackState.PLAYING);
        assertTrue(player.getMediaUrl().contains("/live/101/"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the dashboard hidden", () -> !main.isDashboardVisible());
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        runUntil("the next channel in the bar", () -> shows(overlay(main).getView(), "2. Loop Two"));
        // the switch waits for 500 ms without another press
        runUntil("the next channel", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return player.getMediaUrl().contains("/live/102/");
        });

        // video job 6: once the bar has hidden itself, BACK plays the last channel again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the last channel", () -> player.getMediaUrl().contains("/live/101/"));
    }

    /** Video job 9: the record key on the live info bar stops at the recordings licence: an error shows, nothing is recorded. */
    @Test
    public void recordKeyStopsAtTheLicence() throws Exception {
        MainActivity main = startMainPlaying();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_RECORD));
        runUntil("the error", () -> ShadowToast.getLatestToast() != null && ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.action_overlay_text)).getText().toString().contains("ecord error"));
        // only the recordings made before the start, all ended, are there
        for (RecordingItem recording : background(() -> ContentManager.getInstance().getRecordings())) {
            assertTrue(recording.getEnd().before(new Date()));
        }
    }

    /** Video job 7: up on the live bar that OK opened lists the channels; choosing one plays it. */
    @Test
    public void channelListOfTheLiveBarPlaysTheChosenChannel() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        runUntil("the channel list", () -> channelRow(overlay(main).getView(), "103") >= 0);
        AdapterView<?> list = channelList(overlay(main).getView());
        int row = channelRow(overlay(main).getView(), "103");
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        runUntil("the chosen channel", () -> player.getMediaUrl().contains("/live/103/"));
    }

    /** The shown list of the channel list panel. */
    private static AdapterView<?> channelList(View view) {
        if (view instanceof AdapterView && view.isShown() && ((AdapterView<?>) view).getAdapter() != null
                && ((AdapterView<?>) view).getAdapter().getCount() > 0
                && ((AdapterView<?>) view).getAdapter().getItem(0) instanceof UserChannel) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = channelList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int channelRow(View view, String channelId) {
        AdapterView<?> list = channelList(view);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (channelId.equals(((UserChannel) list.getAdapter().getItem(i)).getChannelId())) {
                return i;
            }
        }
        return -1;
    }

    /** Video job 2: a channel outside the subscriber's packages does not play; the panel names the package that holds it. */
    @Test
    public void channelOutsideTheSubscriptionNamesItsPackage() {
        MainActivity main = app.start();
        runUntil("the package named", () -> shows(fragment(main, VideoFragment.class).getView(), "Basic TV"));
        assertFalse(MediaPlayerManager.getInstance().getState() == PlaybackState.PLAYING);
    }

    /** Home job: the current/next widget shows what the first channel airs now and what it airs next. */
    @Test
    public void homeShowsWhatTheFirstChannelAirsNowAndNext() throws Exception {
        MainActivity main = app.start();
        String airing = background(() -> EpgManager.getInstance().getNextProgram("101").getTitle());
        runUntil("the current show", () -> shows(content(main).getView(), airing));
        String next = background(() -> {
            try {
                return EpgManager.getInstance().getLatestProgram("101").getTitle();
            } catch (ProgramNotFoundException lastOfTheDay) {
                return null;
            }
        });
        if (next != null) {
            runUntil("the next show", () -> next.contentEquals(((TextView) content(main).getView().findViewById(R.id.next_show_name)).getText()));
        }
    }

    /** Home job: down from the menu reaches the current/next widget, where INFO opens the airing programme's details once: one BACK leaves them. */
    @Test
    public void homeInfoOpensTheDetailsOnce() {
        MainActivity main = app.start();
        runUntil("Home's channels", () -> find(content(main).getView(), CurrentNextShowRecyclerView.class).getChildCount() > 0);
        Flows.press(main, KeyEvent.KEYCODE_MENU);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(find(content(main).getView(), CurrentNextShowRecyclerView.class).hasFocus());
        Flows.press(main, KeyEvent.KEYCODE_INFO);
        runUntil("the details", () -> fragment(main, ProgramDetailFragment.class) != null);
        runUntil("the key's work done", () -> DefaultExecutorProvider.getInstance().getExecutor().getActiveCount() == 0);
        Flows.press(main, KeyEvent.KEYCODE_BACK);
        assertNull(fragment(main, ProgramDetailFragment.class));
    }

    /** Job 11: the guide key opens the EPG from the menu; the programme airing on the first channel plays it; the key again hides the dashboard. */
    @Test
    public void guideKeyOpensEpgWhoseAiringProgrammePlaysItsChannel() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        runUntil("the EPG", () -> content(main) instanceof EpgFragment);
        assertTrue(main.isDashboardVisible());
        runUntil("the first channel's programmes", () -> airingOnFirstRow(content(main).getView()) != null);
        airingOnFirstRow(content(main).getView()).performClick();
        runUntil("the channel played in front", () -> !main.isDashboardVisible() && player.getMediaUrl().contains("/live/101/"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        runUntil("the EPG again", main::isDashboardVisible);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertFalse(main.isDashboardVisible());
    }

    /** EPG job 1: the guide focuses the programme airing on the current channel; right moves to the next one, INFO opens its details; left on the day's first programme shows the day before. */
    @Test
    public void remoteMovesThroughEpgProgrammesAndDays() throws Exception {
        MainActivity main = app.start();
        Flows.press(main, KeyEvent.KEYCODE_GUIDE);
        runUntil("the airing programme focused", () -> content(main) instanceof EpgFragment
                && focus(main) != null && focus(main) == airingOnFirstRow(content(main).getView()));
        Date end = focus(main).getEndTime();

        Flows.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(end, focus(main).getStartTime());
        Program next = background(() -> {
            for (Program program : EpgManager.getInstance().getProgramsForChannel("101", DateUtils3.today())) {
                if (program.getStartDate().equals(end)) {
                    return program;
                }
            }
            return null;
        });
        Flows.press(main, KeyEvent.KEYCODE_INFO);
        runUntil("its details", () -> fragment(main, ProgramDetailFragment.class) != null
                && shows(fragment(main, ProgramDetailFragment.class).getView(), next.getTitle()));
        ((ProgramDetailFragment) fragment(main, ProgramDetailFragment.class)).dismiss();

        EpgFragment epg = (EpgFragment) content(main);
        // as many presses as the day has programmes before this one, at any time of day, while the day before loads
        runUntil("the day before", () -> {
            Flows.press(main, KeyEvent.KEYCODE_DPAD_LEFT);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return epg.getSelectedDate().before(DateUtils3.today());
        });
    }

    /** EPG job 2: a channel number typed in the guide moves the focus to that channel's row. */
    @Test
    public void channelNumberJumpsToItsRowInTheGuide() {
        MainActivity main = app.start();
        Flows.press(main, KeyEvent.KEYCODE_GUIDE);
        runUntil("the guide focused", () -> content(main) instanceof EpgFragment && focus(main) != null);

        Flows.press(main, KeyEvent.KEYCODE_9);
        runUntil("the ninth channel's row", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ProgramsRecyclerView rows = find(content(main).getView(), ProgramsRecyclerView.class);
            return focus(main) != null && rows.getChildAdapterPosition((View) focus(main).getParent()) == 8;
        });
    }

    /** EPG job 5: down goes to the next channel's row, each time to its programme airing when the guide opened, where it has one; up to the row before. */
    @Test
    public void downAndUpMoveOneChannelAtTheOpeningTime() {
        MainActivity main = app.start();
        long opened = System.currentTimeMillis();
        Flows.press(main, KeyEvent.KEYCODE_GUIDE);
        runUntil("the guide focused", () -> content(main) instanceof EpgFragment && focus(main) != null);
        ProgramsRecyclerView rows = find(content(main).getView(), ProgramsRecyclerView.class);
        int count = rows.getAdapter().getItemCount();
        for (int row = 1; row <= count; row++) {
            Flows.press(main, row < count ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
            HorizontalProgramItem focus = focus(main);
            ViewGroup line = (ViewGroup) focus.getParent();
            assertEquals(row < count ? row : count - 2, rows.getChildAdapterPosition(line));
            long now = System.currentTimeMillis();
            boolean airs = false;
            for (int i = 0; i < line.getChildCount(); i++) {
                HorizontalProgramItem item = (HorizontalProgramItem) line.getChildAt(i);
                airs |= item.isFocusable() && item.getStartTime().getTime() <= now && item.getEndTime().getTime() > opened;
            }
            assertTrue(!airs || focus.getStartTime().getTime() <= now && focus.getEndTime().getTime() > opened);
        }
    }

    /** EPG job 3: where the theme allows both layouts, the red key switches the guide to the vertical one and back. */
    @Test
    public void redKeySwitchesTheGuideToVerticalAndBack() throws Exception {
        ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", app.session.middleware.base() + "/files/theme/");
        try {
            background(() -> ThemeManager.getInstance().loadProfileTheme(UserManager.getInstance().getLoggedInUser()));
            MainActivity main = app.start();
            Flows.press(main, KeyEvent.KEYCODE_GUIDE);
            runUntil("the guide focused", () -> content(main) instanceof EpgFragment && focus(main) != null);

            Flows.press(main, KeyEvent.KEYCODE_PROG_RED);
            runUntil("the vertical guide's channels", () -> {
                Fragment page = content(main).getChildFragmentManager().findFragmentByTag(VerticalEpgPageFragment.class.getName());
                return page != null && page.getView() != null && page.getView().isShown() && find(page.getView(), VerticalProgramItem.class) != null;
            });
            Flows.press(main, KeyEvent.KEYCODE_PROG_RED);
            runUntil("the horizontal guide", () -> airingOnFirstRow(content(main).getView()) != null);
        } finally {
            ConfigurationManagerImpl.getInstance().put("local.THEME_PACKAGE_LOCATION", "");
        }
    }

    /** EPG job 4: a programme cell of the guide draws its title band within its own bounds when the whole screen is drawn. */
    @Test
    public void guideCellDrawsItsTitleBandWithinItself() {
        MainActivity main = app.start();
        Flows.press(main, KeyEvent.KEYCODE_GUIDE);
        runUntil("the guide focused", () -> content(main) instanceof EpgFragment && focus(main) != null);
        ViewGroup secondRow = (ViewGroup) find(content(main).getView(), ProgramsRecyclerView.class).getChildAt(1);
        HorizontalProgramItem cell = (HorizontalProgramItem) secondRow.getChildAt(secondRow.getChildAt(0).isFocusable() ? 0 : 1);

        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(screen));
        assertTrue(Color.alpha(screen.getPixel(cell.getWidth() / 2, cell.getHeight() - 2)) > 0);
    }

    /** My TV job: down from the menu reaches the tabs, down again the grid; INFO opens the selected programme's details, whose play action plays it. */
    @Test
    public void myTvGridOpensDetailsThatPlayByKeys() {
        MainActivity main = startMainPlaying();
        for (int key : new int[]{KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            Flows.press(main, key);
        }
        runUntil("My TV's grid", () -> content(main) instanceof MyTvFragment && listsItems(content(main).getView()));
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_INFO}) {
            Flows.press(main, key);
        }
        runUntil("the second channel's programme in the details", () -> fragment(main, ProgramDetailFragment.class) != null
                && shows(fragment(main, ProgramDetailFragment.class).getView(), "Loop Two"));
        ContentOptionsActionsLayout actions = fragment(main, ProgramDetailFragment.class).getView().findViewById(R.id.actions_container);
        runUntil("the actions", () -> actions.getCount() > 0 && actions.getChildCount() == actions.getCount());
        int row = 0;
        while (!EnumSet.of(ContentAction.WATCH_LIVE, ContentAction.SWITCH_TO_CHANNEL, ContentAction.PLAY)
                .contains(((ClickAction) actions.getItemAtPosition(row)).getItem())) {
            row++;
        }
        // the first key moves from the list onto its first button
        for (int i = 0; i <= row; i++) {
            Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the second channel played", () -> MediaPlayerManager.getInstance().getMediaUrl().contains("/live/102/"));
    }

    private static HorizontalProgramItem focus(MainActivity main) {
        View focus = main.getWindow().getDecorView().findFocus();
        return focus instanceof HorizontalProgramItem ? (HorizontalProgramItem) focus : null;
    }

    /** EPG V2: opened from the menu the grid takes the focus; right selects the next programme, a number its channel, OK opens the programme's options. */
    @Test
    public void epgV2TakesTheFocusAndAnswersTheKeys() {
        ConfigurationManagerImpl.getInstance().put("local.client.epg.V2_ENABLED", true);
        try {
            MainActivity main = app.start();
            openFromMenu(main, EpgMenuItemView.class);
            runUntil("the guide focused", () -> guideV2(main) != null && guideV2(main).getView() != null && guideV2(main).getView().hasFocus());
            EpgViewModel model = guideV2(main).getEpgViewModel();
            ProgramPosition start = model.getSelectedProgramPosition();

            press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(start.getProgramIndex() + 1, model.getSelectedProgramPosition().getProgramIndex());

            press(main, KeyEvent.KEYCODE_5);
            runUntil("channel 5", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return model.getSelectedProgramPosition().getChannelIndex() == model.getChannelIndex(5);
            });

            press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            runUntil("the programme's options", () -> fragment(main, ProgramDetailFragment.class) != null);
        } finally {
            ConfigurationManagerImpl.getInstance().put("local.client.epg.V2_ENABLED", false);
        }
    }

    /** My Content v2: the recordings made earlier show as cards, which take the focus; UP reaches the tabs and DOWN the cards again; OK opens the series' details, where OK plays its episode. */
    @Test
    public void myContentV2OpensARecordingsDetailsFromTheTabsAndPlaysIt() {
        ConfigurationManagerImpl.getInstance().put("local.client.recordings.V2_ENABLED", true);
        try {
            MainActivity main = startMainPlaying();
            // the remote's keys to the menu have taken the screen out of touch mode
            Start.leaveTouchMode(main.getWindow().getDecorView());
            openFromMenu(main, MyContentMenuItemView.class);
            runUntil("the cards focused", () -> browse(main) != null && browse(main).getView().hasFocus());

            Flows.press(main, KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(content(main).getView().findViewById(R.id.my_content_tabIndicator).hasFocus());
            Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(browse(main).getView().hasFocus());

            Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            runUntil("the series' details", () -> ShadowDialog.getLatestDialog() != null
                    && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Talk of the Town"));
            Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            runUntil("the episode played", () -> MediaPlayerManager.getInstance().getMediaUrl() != null
                    && MediaPlayerManager.getInstance().getMediaUrl().contains("/recording/"));
        } finally {
            ConfigurationManagerImpl.getInstance().put("local.client.recordings.V2_ENABLED", false);
        }
    }

    /** My Content v2: from the cards to the VOD tab, the Reminders tab and back to My content, whose cards show again. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi") // the box's screen, as in the start: UP from the cards reaches the VOD tab
    public void myContentV2ShowsItsCardsAgainBackOnTheFirstTab() {
        ConfigurationManagerImpl.getInstance().put("local.client.recordings.V2_ENABLED", true);
        try {
            MainActivity main = startMainPlaying();
            Start.leaveTouchMode(main.getWindow().getDecorView());
            openFromMenu(main, MyContentMenuItemView.class);
            runUntil("the cards focused", () -> browse(main) != null && browse(main).getView().hasFocus());
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER}) {
                Flows.press(main, key);
            }
            runUntil("the first tab's cards", () -> browse(main) != null && shows(browse(main).getView(), "Talk of the Town"));
        } finally {
            ConfigurationManagerImpl.getInstance().put("local.client.recordings.V2_ENABLED", false);
        }
    }

    /** Old My Content: DOWN from the menu reaches the tabs, DOWN the series' episodes, OK an episode's options, whose Play from start plays the recording. */
    @Test
    public void myContentEpisodePlaysFromItsOptions() {
        MainActivity main = startMainPlaying();
        openEpisodeOptions(main);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the episode played", () -> MediaPlayerManager.getInstance().getMediaUrl() != null
                && MediaPlayerManager.getInstance().getMediaUrl().contains("/recording/"));
    }

    /** Old My Content: Delete series recording in an episode's options closes them and the middleware records the series no more. */
    @Test
    public void myContentDeletesTheSeriesRecordingFromAnEpisodesOptions() throws Exception {
        MainActivity main = app.start();
        openEpisodeOptions(main);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the options closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return fragment(main, SeriesRecordingFragment.class) == null;
        });
        CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_SERIES_RECORDINGS);
        assertTrue(background(() -> ContentManager.getInstance().getRecordingInfos()).isEmpty());
    }

    /** Opens old My Content from the menu and, by keys, the options of the series' first episode. */
    private static void openEpisodeOptions(MainActivity main) {
        openFromMenu(main, MyContentMenuItemView.class);
        runUntil("the episodes", () -> content(main) instanceof MyContentFragment && shows(content(main).getView(), "Talk of the Town"));
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the episode's options", () -> fragment(main, SeriesRecordingFragment.class) != null
                && shows(fragment(main, SeriesRecordingFragment.class).getView(), "Delete series recording"));
    }

    private static Fragment browse(MainActivity main) {
        for (Fragment page : content(main).getChildFragmentManager().getFragments()) {
            if (page instanceof BrowseFragment && page.getView() != null) {
                return page;
            }
        }
        return null;
    }

    /** Video job 21: the details of a coming programme show its title and set a reminder for it. */
    @Test
    public void programmeDetailsSetAReminder() throws Exception {
        MainActivity main = startMainPlaying();
        Program coming = background(() -> {
            Date tomorrow = DateUtils3.add(DateUtils3.today(), Calendar.DAY_OF_MONTH, 1);
            for (Program program : EpgManager.getInstance().getProgramsForChannel("101", tomorrow)) {
                if (program.getStartMillis() > DateUtils3.currentTimeMillis() && program.getSource() != ContentSource.NO_PROGRAM) {
                    return program;
                }
            }
            return null;
        });
        PlayerDialogs.showEpgDialog(coming, main);
        runUntil("the details", () -> fragment(main, ProgramDetailFragment.class) != null
                && shows(fragment(main, ProgramDetailFragment.class).getView(), coming.getTitle()));
        ContentOptionsActionsLayout actions = fragment(main, ProgramDetailFragment.class).getView().findViewById(R.id.actions_container);
        choose(actions, ContentAction.SET_REMINDER);
        runUntil("the reminder set", () -> action(actions, ContentAction.UNSET_REMINDER) != null);
    }

    /** Job 5: the mosaic channel (number 11) opens its tiles; right and OK play the chosen tile's channel. */
    @Test
    public void mosaicChannelOpensItsTilesAndAChosenTilePlays() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // the number is taken once no further digit comes
        runUntil("the mosaic's tiles", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return player.getMediaUrl().contains("/live/900/") && overlay(main) instanceof MosaicInfoOverlay
                    && ((ViewGroup) overlay(main).getView().findViewById(R.id.live_info_mosaic_layout)).getChildCount() > 0;
        });

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        runUntil("the chosen tile's channel", () -> player.getMediaUrl().contains("/live/108/"));
    }

    /** Job 6: as Sam (age limit 12), a channel rated 16 is masked in Home's list and locked in the player; GREEN opens the unlock, the parental PIN unlocks and the channel plays. */
    @Test
    public void channelAboveSamsAgeLimitIsLockedUntilTheParentalPin() throws Exception {
        background(() -> {
            // as the profile choice does: the profiles fetched, Sam's authorized with his PIN, then made active
            UserManager.getInstance().setSubUserActive(UserManager.getInstance().getLoggedInUser().getProfileId(), true);
            UserManager.getInstance().getSubUser(1002L).connectToProfile("2468");
            UserManager.getInstance().setSubUserActive(1002L, true);
            return null;
        });
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        runUntil("the masked title", () -> shows(content(main).getView(), "Parental lock channel title"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        View unlock = fragment(main, VideoFragment.class).getView().findViewById(R.id.stream_unlock_holder);
        runUntil("the lock", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return unlock.isShown();
        });
        assertFalse(player.getMediaUrl().contains("/live/105/"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
        runUntil("the PIN dialog", () -> fragment(main, ParentalLockDialog.class) != null);
        View dialog = fragment(main, ParentalLockDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.parental_lock_pin_input)).setText("4321");
        dialog.findViewById(R.id.parental_unlock_button).performClick();
        runUntil("the channel playing", () -> player.getMediaUrl().contains("/live/105/"));
        // the unlocked message stays a second, then the dialog closes
        runUntil("the PIN dialog closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return fragment(main, ParentalLockDialog.class) == null;
        });
        ParentalControl.lock(tv.fenlebex.library.managers.events.ParentalLockEvent.LockType.HARD);
    }

    /** Job 3: SEARCH opens the search; a query that finds programmes lists them and a chosen one opens its details; one that finds nothing says so. */
    @Test
    public void searchFindsProgrammesAndOpensOne() {
        MainActivity main = app.start();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        runUntil("the search", () -> fragment(main, SearchDialogFragment.class) != null);
        SearchDialogFragment search = (SearchDialogFragment) fragment(main, SearchDialogFragment.class);

        EditText query = search.getView().findViewById(R.id.search_input_edittext);
        assertTrue(query.isFocused());
        query.setText("Football");
        search.getView().findViewById(R.id.search_ok_button).performClick();
        runUntil("the programmes found", () -> shows(search.getView(), "Football Tonight"));
        GridView results = find(search.getView(), GridView.class);
        results.performItemClick(results.getChildAt(0), 0, 0);
        runUntil("the details", () -> fragment(main, ProgramDetailFragment.class) != null
                && shows(fragment(main, ProgramDetailFragment.class).getView(), "Football Tonight"));

        query.setText("Xyzzy");
        search.getView().findViewById(R.id.search_ok_button).performClick();
        runUntil("nothing found", () -> shows(search.getView(), "No results"));
    }

    /** Issue 12.4: the next programme's details, opened from the live bar, set a reminder by keys; the bar's notifications panel shows it when due. */
    @Test
    public void reminderSetByKeysFromTheLiveBarShowsWhenDue() throws Exception {
        // the channel plays on while the clock moves to the reminder
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        MainActivity main = startMainPlaying();
        String airing = background(() -> EpgManager.getInstance().getNextProgram("101").getTitle());
        String coming = background(() -> EpgManager.getInstance().getLatestProgram("101").getTitle());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One")
                && shows(overlay(main).getView(), airing));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runUntil("the next programme on the bar", () -> shows(overlay(main).getView(), coming));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        runUntil("the details", () -> fragment(main, ProgramDetailFragment.class) != null && fragment(main, ProgramDetailFragment.class).getView() != null);
        ProgramDetailFragment details = (ProgramDetailFragment) fragment(main, ProgramDetailFragment.class);
        ContentOptionsActionsLayout actions = details.getView().findViewById(R.id.actions_container);
        runUntil("the reminder button", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return action(actions, ContentAction.SET_REMINDER) != null && actions.getChildCount() == actions.getCount();
        });

        int row = 0;
        while (((ClickAction) actions.getItemAtPosition(row)).getItem() != ContentAction.SET_REMINDER) {
            row++;
        }
        // the first key moves from the list onto its first button
        for (int i = 0; i <= row; i++) {
            Flows.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        Flows.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the reminder set", () -> action(actions, ContentAction.UNSET_REMINDER) != null);
        Flows.press(main, KeyEvent.KEYCODE_BACK);

        Program reminded = background(() -> EpgManager.getInstance().getProgram(EpgManager.getInstance().getReminders().get(0).getProgramId()));
        long due = reminded.getStartMillis() - UserManager.getInstance().getLoggedInUser().getAutoReminderTime() * 60000L - DateUtils3.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due) + 1000));
        // the panel is up with the reminder; it shows with the bar
        View panel = overlay(main).getView().findViewById(R.id.custom_notification_layout);
        AdapterView<?> reminders = panel.findViewById(R.id.custom_notification_listview);
        runUntil("the reminder in the panel", () -> panel.getVisibility() == View.VISIBLE && reminders.getCount() == 1);
    }

    /** Issue 12.1: the live info bar hides on its timer and OK shows it again. */
    @Test
    public void liveInfoBarHidesThenOkShowsItAgain() {
        MainActivity main = startMainPlaying();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));
        View bar = overlay(main).getView().findViewById(R.id.cib_bottom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(bar.isShown());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        runUntil("the bar again", bar::isShown);
    }

    /** Issue 12.2: on the XS box the radio key (raw 258) plays the radio channel and lists the radio category. */
    @Test
    public void radioKeyPlaysTheRadioChannelAndListsTheRadios() throws Exception {
        ShadowBuild.setModel("XS");
        StandInSession.forget(RemoteKeyMap.class, "keyMap");
        try {
            MainActivity main = startMainPlaying();
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_TIMER_PROGRAMMING));
            // the list opens 500 ms after the bar
            runUntil("the radio list", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return channelRow(overlay(main).getView(), "110") >= 0;
            });
            AdapterView<?> list = channelList(overlay(main).getView());
            int row = channelRow(overlay(main).getView(), "109");
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
            runUntil("the radio channel", () -> MediaPlayerManager.getInstance().getMediaUrl().contains("/live/109/"));
        } finally {
            // the next tests build the key map of their own model
            StandInSession.forget(RemoteKeyMap.class, "keyMap");
        }
    }

    /** Issue 12.7: advertising waits behind the TARGETADVERT licence, which the stand-in refuses: a film starts at once, with no ad. */
    @Test
    public void filmStartsWithoutAdsWhileTheAdvertisingLicenceIsRefused() throws Exception {
        MainActivity main = startMainPlaying();
        List<Event> events = new ArrayList<>();
        EventListener listener = (event, data) -> events.add(data);
        EventBus.getInstance().register(listener, ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED, ManagerEvent.PLAYER_STATUS_CHANGED);
        try {
            choose(details(main, film("c2")), ContentAction.PLAY);
            runUntil("the film started", () -> new ArrayList<>(events).stream().anyMatch(e -> e instanceof PlayerStatusChangedEvent
                    && ((PlayerStatusChangedEvent) e).getContentType() == MediaType2.MOVIE
                    && ((PlayerStatusChangedEvent) e).getStatus() == PlaybackState.PLAY));
            assertFalse(AdvertisementManager.getInstance().isAdvertisingEnabled());
            assertFalse(new ArrayList<>(events).stream().anyMatch(e -> e instanceof PlayerProgressChangedEvent));
        } finally {
            EventBus.getInstance().unregister(listener, ManagerEvent.ADVERTISEMENT_PROGRESS_CHANGED, ManagerEvent.PLAYER_STATUS_CHANGED);
        }
    }

    /** Issue 12.8: a typed channel digit shows large on the live bar; the player's error covers its loading spinner. */
    @Test
    public void typedDigitAndPlayerErrorReadPlainly() {
        MainActivity main = app.start();
        View video = fragment(main, VideoFragment.class).getView();
        runUntil("the package named", () -> shows(video, "Basic TV"));
        View error = video.findViewById(R.id.video_error_display);
        View spinner = video.findViewById(R.id.loading_spinner);
        assertTrue(error.getLeft() <= spinner.getLeft() && error.getTop() <= spinner.getTop()
                && error.getRight() >= spinner.getRight() && error.getBottom() >= spinner.getBottom());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        TextView digits = overlay(main).getView().findViewById(R.id.number);
        runUntil("the digit", () -> shows(digits, "3"));
        assertTrue(digits.getTextSize() >= main.getResources().getDimension(R.dimen.font_size_xxl));
    }

    /** Job 14: a live emergency alert pushed by the middleware pops up until its stop message. */
    @Test
    public void pushedEmergencyAlertShowsUntilStopped() {
        MainActivity main = app.start();
        String device = DeviceManagerImpl.getInstance().getDeviceUid();
        runUntil("the alert", () -> {
            app.session.middleware.postMessage(device, "{\"type\":\"EAS_MESSAGE\",\"senderId\":\"middleware\",\"id\":\"e1\","
                    + "\"body\":{\"alertEventType\":\"START LIVE\",\"alertId\":7,\"description\":\"Flood warning\"}}");
            return waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("EasMessagePopupFragment7") != null, 1000);
        });

        app.session.middleware.postMessage(device, "{\"type\":\"EAS_MESSAGE\",\"senderId\":\"middleware\",\"id\":\"e2\","
                + "\"body\":{\"alertEventType\":\"STOP LIVE\",\"alertId\":7}}");
        runUntil("the alert closed", () -> main.getSupportFragmentManager().findFragmentByTag("EasMessagePopupFragment7") == null);
    }

    /** Job 13: a channel change pushed from another device plays that channel. */
    @Test
    public void pushedChannelChangePlaysTheChannel() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        String device = DeviceManagerImpl.getInstance().getDeviceUid();
        runUntil("the pushed channel", () -> {
            app.session.middleware.postMessage(device, "{\"type\":\"COMMAND_INVOKE\",\"senderId\":\"phone\",\"id\":\"c1\","
                    + "\"body\":{\"command\":\"live-channel-change\",\"arguments\":[\"102\"]}}");
            return waitFor(() -> player.getMediaUrl().contains("/live/102/"), 1000);
        });
        assertFalse(main.isDashboardVisible());
    }

    /** Job 13: a channel asked for by an intent plays once; after the viewer switched, a resume keeps the viewer's channel. */
    @Test
    public void channelOfAnIntentIsNotPlayedAgainOnResume() {
        MainActivity main = startMainPlaying();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        app.controller().pause().newIntent(new Intent(main, MainActivity.class).putExtra("START_CHANNEL_PLAYOUT_CHANNEL_ID", "103")).resume();
        runUntil("the intent's channel", () -> String.valueOf(player.getMediaUrl()).contains("/live/103/"));
        main.playChannelById("102", PlayConfig.StartMode.NORMAL);
        runUntil("the viewer's channel", () -> String.valueOf(player.getMediaUrl()).contains("/live/102/"));

        app.controller().pause().resume();
        runUntil("the viewer's channel once the resume's work is done", () -> {
            boolean quiet = quiet();
            shadowOf(Looper.getMainLooper()).idle();
            return quiet && quiet() && String.valueOf(player.getMediaUrl()).contains("/live/102/");
        });
    }

    /** No background task of the app queued or running. */
    private static boolean quiet() {
        for (ThreadPoolExecutor executor : new ThreadPoolExecutor[] {DefaultExecutorProvider.getInstance().getExecutor(),
                (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR}) {
            if (!executor.getQueue().isEmpty() || executor.getActiveCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /** Job 13: after the middleware pushes that the channels changed, the next read of the list brings a renamed channel's new name to the bar. */
    @Test
    public void pushedChannelListChangeShowsTheRenamedChannel() {
        MainActivity main = startMainPlaying();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runUntil("the live info bar", () -> overlay(main) instanceof LiveInfoOverlayFragment && shows(overlay(main).getView(), "1. Loop One"));

        app.session.middleware.renameChannel("102", "Second Loop");
        String device = DeviceManagerImpl.getInstance().getDeviceUid();
        runUntil("the new name read", () -> {
            app.session.middleware.postMessage(device, "{\"type\":\"RESOURCE_CHANGED\",\"senderId\":\"middleware\",\"id\":\"r1\","
                    + "\"body\":{\"resource\":\"CHANNELS\"}}");
            return waitFor(() -> "Second Loop".equals(background(() -> ChannelManagerImpl.getInstance().getChannel("102")).getChannelName()), 1000);
        });
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        runUntil("the new name in the bar", () -> shows(overlay(main).getView(), "2. Second Loop"));
    }

    /** Job 15: losing the authorization finishes the main screen and opens login. */
    @Test
    public void authorizationRemovedOpensLogin() throws Exception {
        MainActivity main = app.start();
        background(() -> {
            UserManager.getInstance().updateProfile(UserManager.getInstance().getLoggedInUser());
            return null;
        });
        runUntil("login", main::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Job 16: the nightly alarm falls in 23:30-23:50; when it fires the next one is set for the next night. */
    @Test
    public void epgPrefetchAlarmReschedulesForNextNight() throws Exception {
        MainActivity main = app.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tonight = alarms.peekNextScheduledAlarm();
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(tonight.triggerAtTime);
        assertEquals(23, first.get(Calendar.HOUR_OF_DAY));
        assertTrue(first.get(Calendar.MINUTE) >= 30 && first.get(Calendar.MINUTE) < 50);

        alarms.fireAlarm(tonight);
        runUntil("the next alarm", () -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().triggerAtTime > tonight.triggerAtTime + 20 * 3600 * 1000L);
    }

    /** Job 17: screen off locks parental content, hides the dashboard and keeps Home. */
    @Test
    public void screenOffLocksAndHidesDashboard() throws Exception {
        MainActivity main = app.start();
        background(() -> ParentalControl.unlock("4321"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil("the dashboard hidden", () -> !main.isDashboardVisible());
        assertTrue(ParentalControl.isEnabled());
        runUntil("Home", () -> content(main) instanceof DashboardFragment);
    }

    /** Job 18: with tooltips on, the first start runs the menu's help sequence; BACK closes it. */
    @Test
    public void firstStartShowsHelpSequence() {
        ConfigurationManagerImpl.getInstance().put("local.TOOLTIPS_ENABLED", true);
        try {
            MainActivity main = app.start();
            runUntil("the help", main::isHelpScreenShown);

            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(main.isHelpScreenShown());
        } finally {
            // the configuration outlives the test: the next tests start without tooltips, as shipped
            ConfigurationManagerImpl.getInstance().put("local.TOOLTIPS_ENABLED", false);
        }
    }

    /** Job 19: a DVB scan request asks first, then opens the scan in settings. */
    @Test
    public void dvbScanRequestOpensSettings() {
        MainActivity main = app.start();
        EventBus.getInstance().dispatch(ManagerEvent.SHOW_DVB_SCAN);
        runUntil("the question", () -> fragment(main, ConfirmDialogs.class) != null);

        AlertDialog question = (AlertDialog) ((ConfirmDialogs) fragment(main, ConfirmDialogs.class)).getDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil("the settings", () -> content(main) instanceof SettingsFragment);
        assertTrue(content(main).getArguments().getBoolean("SELECT_DVB_SCAN_SETTING"));
    }

    /** Job 25: the parental PIN is checked by the middleware and unlocks. */
    @Test
    public void parentalPinUnlocks() {
        MainActivity main = app.start();
        ParentalControl.lock(tv.fenlebex.library.managers.events.ParentalLockEvent.LockType.HARD);
        final boolean[] unlocked = new boolean[1];
        ParentalLockDialog.show(new ParentalLockDialog.ParentalLockListener() {
            @Override
            public void onUnlocked() {
                unlocked[0] = true;
            }

            @Override
            public void onCancelled() {
            }
        }, main);
        runUntil("the PIN dialog", () -> fragment(main, ParentalLockDialog.class) != null);

        View dialog = fragment(main, ParentalLockDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.parental_lock_pin_input)).setText("4321");
        dialog.findViewById(R.id.parental_unlock_button).performClick();
        runUntil("the unlock", () -> unlocked[0]);
        assertFalse(ParentalControl.isEnabled());
    }

    /** A wrong parental PIN keeps the lock and the dialog. */
    @Test
    public void wrongParentalPinKeepsLock() {
        MainActivity main = app.start();
        ParentalControl.lock(tv.fenlebex.library.managers.events.ParentalLockEvent.LockType.HARD);
        ParentalLockDialog.show(null, main);
        runUntil("the PIN dialog", () -> fragment(main, ParentalLockDialog.class) != null);

        View dialog = fragment(main, ParentalLockDialog.class).getView();
        EditText pin = dialog.findViewById(R.id.parental_lock_pin_input);
        pin.setText("9999");
        dialog.findViewById(R.id.parental_unlock_button).performClick();
        runUntil("the refusal", () -> pin.getText().length() == 0);
        assertTrue(ParentalControl.isEnabled());
        assertNotNull(fragment(main, ParentalLockDialog.class));
    }

    /** MainActivity of a subscriber to the basic package, the current channel playing behind the dashboard. */
    private MainActivity startMainPlaying() {
        app.session.middleware.setSubscribed("basic");
        MainActivity main = app.start();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // the player left by an earlier test was stopped when its screen paused
        runUntil("the channel behind the dashboard", () -> player.getState() != PlaybackState.STOPPED
                && player.getMediaUrl() != null && player.getMediaUrl().contains("/live/101/"));
        NativeSurfaceView surface = (NativeSurfaceView) player.getPlayerSurface();
        surface.surfaceCreated(surface.getHolder());
        return main;
    }

    /** Chooses the menu's item, as OK on it does. */
    private static void openFromMenu(MainActivity main, Class<? extends View> item) {
        ViewGroup items = main.findViewById(R.id.main_menu_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.isInstance(items.getChildAt(i))) {
                items.getChildAt(i).performClick();
            }
        }
    }

    private static void press(MainActivity main, int key) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private static EPGFragment guideV2(MainActivity main) {
        return content(main) instanceof EpgBaseFragment
                ? (EPGFragment) content(main).getChildFragmentManager().findFragmentByTag(EPGFragment.class.getName()) : null;
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
    }

    /** Whether a list or grid under the view holds items. */
    private static boolean listsItems(View view) {
        if (view instanceof AdapterView) {
            return ((AdapterView<?>) view).getAdapter() != null && ((AdapterView<?>) view).getAdapter().getCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listsItems(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The EPG grid's item on the first channel's row that airs now. */
    private static HorizontalProgramItem airingOnFirstRow(View epg) {
        ViewGroup rows = find(epg, ProgramsRecyclerView.class);
        if (rows == null || rows.getChildCount() == 0) {
            return null;
        }
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        Date now = new Date();
        for (int i = 0; i < row.getChildCount(); i++) {
            HorizontalProgramItem item = (HorizontalProgramItem) row.getChildAt(i);
            if (item.getStartTime() != null && !item.getStartTime().after(now) && item.getEndTime().after(now)) {
                return item;
            }
        }
        return null;
    }

    private static Fragment overlay(MainActivity main) {
        return fragment(main, VideoFragment.class).getChildFragmentManager().findFragmentById(R.id.video_info_overlay_fragment);
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the time is up; true if it holds. */
    private static boolean waitFor(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
