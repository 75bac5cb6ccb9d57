/*
 * Opens Settings from MainActivity's menu and drives it only through remote keys, dialogs and text
 * fields. It then reads back from the managers what the middleware now holds. The helpers share
 * the activity in main. press idles the main looper and sends the key to the window in front.
 * settle then waits until the full-screen progress overlay is gone. focusedEntry climbs from the
 * focused view to its menu row, and content gives the page shown beside the menu. Most middleware
 * checks first clear a cache group or re-read a profile through background, so the value compared
 * comes from the middleware.
 */
package tv.fenlebex.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tv.fasternet.stb.start.Start;
import tv.fenlebex.LoggedInMain;
import tv.fenlebex.MainActivity;
import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.mainMenu.AbstractContentMenuItemView;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.content.SettingAutologinContentView;
import tv.fenlebex.settings.views.content.SettingChannelCategoriesView;
import tv.fenlebex.settings.views.content.SettingChangePinContentView;
import tv.fenlebex.settings.views.content.SettingCreateUserContentView;
import tv.fenlebex.settings.views.content.SettingInfoContentView;
import tv.fenlebex.settings.views.content.SettingManageDevicesView;
import tv.fenlebex.settings.views.content.SettingMyAuthPinContentView;
import tv.fenlebex.settings.views.content.SettingUpdateUserContentView;
import tv.fenlebex.settings.views.content.SettingUserDefaultsContentView;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;
import tv.fasternet.stb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenlebex.Flows.background;
import static tv.fenlebex.Flows.runUntil;
import static tv.fenlebex.Flows.shows;

/** Settings as MainActivity opens it from the menu, driven by the remote's keys against the stand-in middleware. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsTest {

    /**
     * openSettings calls app.start() to get the MainActivity it stores in main.
     */
    @Rule
    public final LoggedInMain app = new LoggedInMain(true);
    /**
     * Only openSettings sets this, so every helper that reads main assumes Settings was opened
     * first, directly or through openKimsPage.
     */
    private MainActivity main;

    /** Issue 14, 1-3 and Defaults: the rows take focus by keys, LEFT goes back to the menu, and the reminder chosen reaches the middleware once Settings is left. */
    @Test
    public void rowsTakeFocusAndDefaultsReachTheMiddleware() throws Exception {
        openSettings();
        // The first DOWN from the freshly opened Settings lands on About me, the first entry.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SettingsType.ABOUT_ME, focusedEntry());
        // The row's parent_layout must hold the focus and have a nonzero height, so the focused
        // row is really laid out.
        assertTrue(focus().findViewById(R.id.parent_layout).isFocused());
        assertTrue(focus().findViewById(R.id.parent_layout).getHeight() > 0);

        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // A second DOWN reaches Defaults, and CENTER opens its page.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the defaults", () -> content() instanceof SettingUserDefaultsContentView);
        // RIGHT moves the focus into the page; LEFT must hand it back to the Defaults row in the
        // menu.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(content().hasFocus());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(SettingsType.DEFAULTS, focusedEntry());

        // all collects spinners depth-first, so index 1 is the reminder and index 0 is the
        // language, as the Persian test uses.
        Spinner reminder = all(content(), Spinner.class).get(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Position 7 is chosen, and the middleware check below expects a reminder time of 7, so in
        // this list the position and the value coincide.
        reminder.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder reaches the middleware only once Settings is left, so it is checked after
        // leaveSettings.
        leaveSettings();
        runUntil("the reminder at the middleware", () -> fromMiddleware().getAutoReminderTime() == 7);
    }

    /** UI language: Persian switches the texts and the layout to right-to-left, and the middleware keeps it. */
    @Test
    public void persianSwitchesTextsAndDirection() throws Exception {
        // The finally block restores English, left-to-right layout and a null session on the
        // logged-in profile even if a step fails, so the singletons do not carry Persian into
        // later tests.
        try {
            openSettings();
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            runUntil("the defaults", () -> content() instanceof SettingUserDefaultsContentView);
            Spinner language = all(content(), Spinner.class).get(0);
            // More than one language must be listed before "fa" can be looked up among them.
            runUntil("the languages", () -> language.getAdapter() != null && language.getAdapter().getCount() > 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // position accepts the code "fa" or Persian's name in English or in Persian, whichever
            // the adapter lists.
            language.setSelection(position(language, "fa"));
            runUntil("Persian texts", () -> shows(main.getWindow().getDecorView(), "پیش‌فرض‌ها"));
            // Besides the texts, choosing Persian must flip the decor view to right-to-left.
            assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
            leaveSettings();
            runUntil("the language at the middleware", () -> "fa".equals(fromMiddleware().getLanguage()));
        } finally {
            UserProfile user = UserManager.getInstance().getLoggedInUser();
            user.setSession(null);
            user.setLanguage("en");
            main.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            main.getResources().getConfiguration().setLayoutDirection(java.util.Locale.ENGLISH);
            // After the language and directions are reset by hand, this event goes out on the
            // EventBus so that the localization refreshes.
            EventBus.getInstance().dispatch(ManagerEvent.LOCALIZATION_REFRESHED);
        }
    }

    /** Change PIN and change parental PIN: a wrong old PIN, a short one and two that differ are refused; the new PINs then work. */
    @Test
    public void pinsChangeAfterTheirErrorCases() throws Exception {
        openSettings();
        downTo(SettingsType.CHANGE_PIN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Change PIN first asks for the current system PIN in a dialog.
        Dialog pinDialog = pinDialog();
        // "9999" is refused with a toast and the dialog stays, so "0000" is typed into the same
        // window next.
        type(pinDialog.getWindow(), "9999");
        runUntil("the wrong PIN refused", () -> "Security PIN validation error".equals(ShadowToast.getTextOfLatestToast()));
        type(pinDialog.getWindow(), "0000");
        // The wait also needs a focused EditText, because type writes into Start.field.
        runUntil("the change PIN page", () -> content() instanceof SettingChangePinContentView && Start.field(main.getWindow()) instanceof EditText);

        // Each type is one entry ended by Done: "12" is refused as too short; "5678" and then
        // "5679" are refused as new PIN and repeat that differ.
        type(main.getWindow(), "12");
        assertEquals("Security change PIN length error", ShadowToast.getTextOfLatestToast());
        type(main.getWindow(), "5678");
        type(main.getWindow(), "5679");
        assertEquals("Security change PIN missmatch", ShadowToast.getTextOfLatestToast());
        // A single further "5678" completes the change, so after the mismatch the first entry is
        // kept and only the repeat is asked again.
        type(main.getWindow(), "5678");
        // 1001 is the logged-in profile's id, which the autologin and fromMiddleware helpers also
        // use; the middleware must now accept "5678" as its system PIN.
        runUntil("the new PIN at the middleware", () -> background(() -> UserManager.getInstance().verifyPinForSubUser(1001, "5678", PinType.SYSTEM)));

        // LEFT returns to the menu, where Change parental PIN sits directly below Change PIN.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SettingsType.CHANGE_PARENTAL_PIN, focusedEntry());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // "4321" is accepted here as the current parental PIN.
        type(pinDialog().getWindow(), "4321");
        runUntil("the change parental PIN page", () -> content() instanceof SettingChangePinContentView && Start.field(main.getWindow()) instanceof EditText);
        // The parental change takes the new PIN twice, with no error cases tried.
        type(main.getWindow(), "2580");
        type(main.getWindow(), "2580");
        // ParentalControl.unlock returns true once the middleware knows "2580" as the parental
        // PIN.
        runUntil("the new parental PIN unlocks", () -> background(() -> ParentalControl.unlock("2580")));
    }

    /** About me: the name typed is saved at the middleware once Settings is left. */
    @Test
    public void aboutMeNameReachesTheMiddlewareWhenSettingsIsLeft() throws Exception {
        openSettings();
        // No CENTER is pressed: after DOWN, RIGHT already lands in the About me name field, which
        // holds "Alex".
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Alex", ((EditText) Start.field(main.getWindow())).getText().toString());
        // type appends, so "a" after "Alex" gives "Alexa", the name expected at the middleware.
        type(main.getWindow(), "a");
        leaveSettings();
        runUntil("the name at the middleware", () -> "Alexa".equals(fromMiddleware().getName()));
    }

    /** Add user (issue 14, 5): an empty name is refused; a name makes the profile at the middleware and a row in the menu. */
    @Test
    public void addUserRefusesAnEmptyNameThenCreatesTheProfile() throws Exception {
        openSettings();
        downTo(SettingsType.ADD_USER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the add user page", () -> content() instanceof SettingCreateUserContentView);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT lands on the row beside the menu row; the name field is the first row
        for (int i = 0; i < 3 && !(Start.field(main.getWindow()) instanceof EditText); i++) {
            press(KeyEvent.KEYCODE_DPAD_UP);
        }
        // Appending nothing and pressing Done submits the field as it is, an empty name.
        type(main.getWindow(), "");
        runUntil("the empty name refused", () -> "Profiles add user error".equals(ShadowToast.getTextOfLatestToast()));

        type(main.getWindow(), "Lee");
        // The save's progress overlay must be gone before the menu is searched for the new row.
        settle();
        runUntil("the new profile's row", () -> shows(main.findViewById(R.id.settings_menu_layout), "Lee"));
    }

    /** Profiles: Kim's age rating chosen from the drop-down reaches the middleware. */
    @Test
    public void profileAgeRatingReachesTheMiddleware() throws Exception {
        openKimsPage();
        // From the first row of Kim's page, DOWN reaches the age rating drop-down.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        Spinner rating = all(content(), Spinner.class).get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expected rating is the item one below the current selection; the DOWN between the
        // two CENTER presses picks it in the opened list, e.g. a selection at 2 expects item 3.
        String chosen = rating.getAdapter().getItem(rating.getSelectedItemPosition() + 1).toString();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Every cache group is cleared before profile 1003 is read, so the rating compared is the
        // middleware's and not a cached one.
        runUntil("the rating at the middleware", () -> chosen.equals(String.valueOf(background(() -> {
            for (CacheKey key : CacheKey.values()) {
                CacheManagerImpl.getInstance().removeGroup(key);
            }
            return UserManager.getInstance().getSubUser(1003).getAgeRating();
        }))));
    }

    /** Profiles: Kim's delete row asks, then the profile leaves the menu and the middleware. */
    @Test
    public void profileDeleteReachesTheMiddleware() throws Exception {
        openKimsPage();
        // On Kim's page, the row that RIGHT lands on is the delete row, and CENTER on it asks for
        // confirmation.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        runUntil("Kim gone from the menu", () -> !shows(main.findViewById(R.id.settings_menu_layout), "Kim"));
        // A fresh loginWithPin("1234") through background reloads the profiles from the middleware
        // before looking for Kim.
        assertTrue(background(() -> {
            UserManager.getInstance().loginWithPin("1234");
            return UserManager.getInstance().getProfiles().stream().noneMatch(user -> "Kim".equals(user.getName()));
        }));
    }

    /** Devices: this box and Alex's phone are listed; OK on the phone, confirmed, removes it from the list and the middleware. */
    @Test
    public void anotherDeviceIsListedAndRemoved() throws Exception {
        openSettings();
        downTo(SettingsType.MANAGE_DEVICES);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the devices", () -> content() instanceof SettingManageDevicesView && shows(content(), "this device") && shows(content(), "Alex's phone"));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT enters the list and DOWN moves from this device to the phone, whose OK asks for
        // confirmation.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // In the question, DOWN and then CENTER confirm the removal.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the phone gone from the list", () -> !shows(content(), "Alex's phone") && shows(content(), "this device"));
        // The device list cache is cleared first; exactly one device, this box, must remain.
        assertEquals(1, (int) background(() -> {
            CacheManagerImpl.getInstance().removeGroup(CacheKey.DEVICE_LIST);
            // The mask is ALL with the CAST bit cleared by & ~, so cast devices are not counted.
            return DeviceManagerImpl.getInstance().getDevices(DeviceTypeMask.ALL.value() & ~DeviceTypeMask.CAST.value()).size();
        }));
    }

    /** Channel categories: OK on a channel of All channels adds it to Favourites; PROG_RED in Favourites, confirmed, removes it; the middleware's Favourites follow. */
    @Test
    public void favouritesFollowAddAndRemove() throws Exception {
        openSettings();
        downTo(SettingsType.CATEGORY_LIST);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("All channels", () -> content() instanceof SettingChannelCategoriesView && ((SettingChannelCategoriesView) content()).getCount() > 0);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The id of the channel under focus is kept, to compare with Favourites once it is added.
        String channel = ((UserChannel) ((SettingChannelCategoriesView) content()).getSelectedItem()).getChannelId();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on a channel of All channels opens a dialog of the categories it can be added to.
        runUntil("the categories to add to", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Three presses in that dialog add the channel to Favourites, which the check on
        // Favourites below confirms.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);

        // LEFT, DOWN and CENTER move from All channels to Favourites in the menu.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Favourites must list exactly one channel, the one added, both on screen and at the
        // middleware.
        runUntil("Favourites", () -> content() instanceof SettingChannelCategoriesView && ((SettingChannelCategoriesView) content()).getCount() == 1);
        assertEquals(Collections.singletonList(channel), favourites());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // PROG_RED, the red key, asks to remove the focused channel from Favourites, and CENTER
        // confirms.
        press(KeyEvent.KEYCODE_PROG_RED);
        runUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the row gone", () -> ((SettingChannelCategoriesView) content()).getCount() == 0);
        leaveSettings();
        // The removal reaches the middleware only once Settings is left, as with the reminder.
        runUntil("Favourites emptied at the middleware", () -> favourites().isEmpty());
    }

    /** Channel categories: CHANNEL_DOWN while browsing All channels, outside the reorder mode, leaves the channels in their order. */
    @Test
    public void channelKeyWhileBrowsingKeepsTheOrder() throws Exception {
        openSettings();
        downTo(SettingsType.CATEGORY_LIST);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("All channels", () -> content() instanceof SettingChannelCategoriesView && ((SettingChannelCategoriesView) content()).getCount() > 1);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        SettingChannelCategoriesView channels = (SettingChannelCategoriesView) content();
        // The item at position 0 must be equal to the same item before and after CHANNEL_DOWN.
        Object first = channels.getItemAtPosition(0);
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(first, channels.getItemAtPosition(0));
    }

    /** Autologin is switched on and off in storage. */
    @Test
    public void autologinSwitchesOnAndOff() throws Exception {
        openSettings();
        downTo(SettingsType.AUTOLOGIN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // As for My auth PIN, "0000" in the PIN dialog opens the page.
        type(pinDialog().getWindow(), "0000");
        runUntil("the autologin page", () -> content() instanceof SettingAutologinContentView);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first CENTER switches autologin on, storing profile 1001 under AUTO_LOGIN_USER.
        assertEquals(1001, autoLoginUser());
        // the saved message leaves the focus on the main menu: DOWN comes back to the entry
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Once autologin is switched off, the stored value is -1.
        assertEquals(-1, autoLoginUser());
    }

    /** My auth PIN shows the PIN the box logged in with; the info page shows the current user. */
    @Test
    public void myAuthPinAndInfoShow() throws Exception {
        openSettings();
        downTo(SettingsType.MY_AUTH_PIN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        type(pinDialog().getWindow(), "0000");
        runUntil("the auth PIN", () -> content() instanceof SettingMyAuthPinContentView && shows(content(), "1234"));

        // LEFT returns to the menu so that downTo can move on to Info.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        downTo(SettingsType.INFO);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        runUntil("the info page", () -> content() instanceof SettingInfoContentView && shows(content(), "Alex"));
    }

    /** Restart asks first; confirmed, it asks the box to reboot. */
    @Test
    public void restartAsksThenReboots() throws Exception {
        openSettings();
        downTo(SettingsType.RESTART);
        // CENTER, RIGHT and CENTER again lead from the Restart entry to its question.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait accepts either a fragment tagged with ConfirmDialogs' class name or any
        // AlertDialog, and the cast below takes the latest AlertDialog in both cases.
        runUntil("the question", () -> main.getSupportFragmentManager().findFragmentByTag(ConfirmDialogs.class.getName()) != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's PowerManager shadow counts reboot calls, and exactly one is expected after
        // confirming.
        assertEquals(1, shadowOf(main.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    /** A PIN accepted by the PIN dialog is saved with the logged-in profile, which stays among the profiles. */
    @Test
    public void pinAcceptedInTheDialogKeepsTheProfile() throws Exception {
        openSettings();
        downTo(SettingsType.MY_AUTH_PIN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        type(pinDialog().getWindow(), "0000");
        runUntil("the auth PIN", () -> content() instanceof SettingMyAuthPinContentView && shows(content(), "1234"));
        // Profile 1001 is read again through background; its login PIN must be "0000", the PIN
        // typed into the dialog.
        UserProfile saved = background(() -> UserManager.getInstance().getSubUser(1001));
        assertTrue(saved != null && "0000".equals(saved.getLoginPin()));
    }

    /** An entry chosen while the changes of an earlier choice are still being saved opens once they are saved. */
    @Test
    public void entryChosenWhileChangesAreSavedOpens() throws Exception {
        openSettings();
        // The latch holds the pending action until the test counts it down, keeping the first save
        // unfinished.
        CountDownLatch saving = new CountDownLatch(1);
        ((SettingsFragment) fragment()).addPendingAction("SLOW_SAVE", () -> {
            try {
                saving.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SettingsType.ABOUT_ME, focusedEntry());
        // Start.press is called directly rather than press, because press calls settle, which
        // would wait on the overlay while the save is still held.
        Start.press(main.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        Start.press(main.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SettingsType.DEFAULTS, focusedEntry());
        Start.press(main.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the held save finish; the Defaults page chosen meanwhile must
        // still open afterwards.
        saving.countDown();
        settle();
        runUntil("the defaults", () -> content() instanceof SettingUserDefaultsContentView);
    }

    /** Presses DOWN until the entry has the focus, as the user reads the menu. */
    private void downTo(SettingsType entry) {
        // At most 20 presses; if the entry never gets the focus, the assertion fails and shows the
        // entry that did.
        for (int i = 0; i < 20 && focusedEntry() != entry; i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(entry, focusedEntry());
    }

    /** The channels of the middleware's Favourites, as the app reads them anew. */
    private static List<String> favourites() throws Exception {
        return background(() -> {
            // Clearing USER_CATEGORIES_LIST makes getCategories read from the middleware; the
            // channel ids of the first Favourites category are returned.
            CacheManagerImpl.getInstance().removeGroup(CacheKey.USER_CATEGORIES_LIST);
            return ChannelManagerImpl.getInstance().getCategories(ChannelType.FAVORITES).get(0).getChannelIds();
        });
    }

    private static long autoLoginUser() {
        // The tests expect 1001 with autologin on and -1 with it off.
        return SharedPreferenceStore.create().getLong(PreferenceKey.AUTO_LOGIN_USER.toString(), RuntimeEnvironment.getApplication());
    }

    private void openSettings() {
        main = app.start();
        // After MENU, nine RIGHT presses cross the main menu to Settings.
        press(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 9; i++) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait also needs Favourites and the profile Sam in the settings menu, so all rows are
        // in place before downTo counts presses.
        runUntil("the settings with the loaded categories and profiles", () -> fragment() instanceof SettingsFragment
                && fragment().isResumed() && content() != null
                && shows(main.findViewById(R.id.settings_menu_layout), "Favourites")
                && shows(main.findViewById(R.id.settings_menu_layout), "Sam"));
    }

    /** Opens Kim's page under the profiles with Kim's PIN; RIGHT moves onto its rows. */
    private void openKimsPage() {
        openSettings();
        // Two DOWN presses below Add user reach Kim's entry, and "4321" is the PIN its dialog
        // accepts.
        downTo(SettingsType.ADD_USER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        type(pinDialog().getWindow(), "4321");
        runUntil("Kim's page", () -> content() instanceof SettingUpdateUserContentView && ((SettingUpdateUserContentView) content()).getListView() != null);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /** Leaves Settings for Home, as the menu does. */
    private void leaveSettings() {
        // The first item of main_menu_items is the one clicked to reach Home.
        ViewGroup items = main.findViewById(R.id.main_menu_items);
        ((AbstractContentMenuItemView) items.getChildAt(0)).performClick();
        runUntil("Home", () -> fragment() instanceof DashboardFragment);
    }

    /** The profile as the middleware now has it, as a new login reads it. */
    private static UserProfile fromMiddleware() throws Exception {
        return background(() -> {
            // setSubUserActive(1001, true) makes profile 1001 active again, and the logged-in user
            // read next reflects the middleware's copy.
            UserManager.getInstance().setSubUserActive(1001, true);
            return UserManager.getInstance().getLoggedInUser();
        });
    }

    private void press(int keyCode) {
        // the screen is laid out on the next frames, as on the box
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // to the window in front, as the start does: a showing dialog's, else the activity's
        Dialog dialog = Start.topDialog();
        Start.press(dialog != null ? dialog.getWindow() : main.getWindow(), keyCode);
        // Settling after every key means the next press meets a screen whose progress overlay is
        // gone.
        settle();
    }

    /** Lets the clock run until the settings' progress and messages are gone, as on the box. */
    private void settle() {
        runUntil("the screen settled", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Settled also counts when Settings is no longer the dashboard fragment, as after
            // leaveSettings, where the overlay is not checked.
            return !(fragment() instanceof SettingsFragment)
                    || main.findViewById(R.id.full_screen_progress_overlay).getVisibility() != View.VISIBLE;
        });
    }

    /** Types into the focused field at its end, then the keyboard's Done, as the start's text: and ime do. */
    private static void type(Window window, String text) {
        EditText field = (EditText) Start.field(window);
        // append, not setText, so the text goes after what the field holds, e.g. "Alex" plus "a".
        field.append(text);
        // Done goes through onEditorAction, so whatever handles IME_ACTION_DONE on the field
        // receives the entry.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog pinDialog() {
        // The dialog counts as ready only when the fragment, its dialog and a focused EditText
        // inside it all exist.
        runUntil("the PIN dialog with its field focused", () -> {
            Fragment pin = main.getSupportFragmentManager().findFragmentByTag(PinDialogFragment.TAG);
            return pin != null && ((DialogFragment) pin).getDialog() != null
                    && ((DialogFragment) pin).getDialog().getCurrentFocus() instanceof EditText;
        });
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PinDialogFragment.TAG)).getDialog();
    }

    private SettingsType focusedEntry() {
        View view = focus();
        // Climbs the parents until a SettingsMenuSubcategoryLayout; it yields null when the focus
        // is on a page, in a dialog or nowhere.
        while (view != null && !(view instanceof SettingsMenuSubcategoryLayout)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // The row model's callback is the SettingsType the tests compare against.
        return view == null ? null : ((SettingsMenuSubcategoryLayout) view).getSubcategoryModel().getCallback();
    }

    /** The focused view of the screen, as the start prints it. */
    private View focus() {
        return main.getWindow().getCurrentFocus();
    }

    private Fragment fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.dashboard_content);
    }

    private View content() {
        ViewGroup layout = main.findViewById(R.id.settings_content_layout);
        // Gives null when the content layout is missing or empty, as before a page is shown.
        return layout == null || layout.getChildCount() == 0 ? null : layout.getChildAt(0);
    }

    private static int position(Spinner spinner, String code) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            String name = spinner.getAdapter().getItem(i).toString();
            // The code is matched ignoring case, but the two name checks match Persian whatever
            // code is passed.
            if (name.equalsIgnoreCase(code) || name.equals("Persian") || name.equals("فارسی")) {
                return i;
            }
        }
        // The test fails with the code sought and the number of languages listed.
        throw new AssertionError("no " + code + " in " + spinner.getAdapter().getCount() + " languages");
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Searches depth-first, children in index order; the children of a matching view are not
        // searched.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
