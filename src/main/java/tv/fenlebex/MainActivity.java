/*
 * Runs the logged-in shell of a TV client: a dashboard of menu fragments over a video fragment,
 * with remote-key routing, playback launching and app-wide event handling. Lifecycle callbacks
 * register and remove receivers, event-bus subscriptions and a nightly EPG prefetch alarm. Each of
 * these differs between set-top boxes and handhelds, as DeviceUtils.isStb() reports. Play requests
 * mostly resolve channel or bookmark data in a BackgroundTask, then reach startPlayback, which
 * passes a PlayConfig to the video fragment unless the screen is off. Shared state includes the
 * current fragment, static screen-off and first-create flags, and a process-wide Wi-Fi lock.
 */
package tv.fenlebex;

import app.remote.keymap.RemoteKeyMap;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import tv.fenlebex.myapps.MyAppsFragment;
import tv.fenlebex.broadcast.AlarmReceiver;
import tv.fenlebex.broadcast.ScreenReceiver;
import tv.fenlebex.broadcast.TimeReceiver;
import tv.fenlebex.channelsModule.ChannelListFragment;
import tv.fenlebex.channelsModule.ChannelsMenuFragment;
import tv.fenlebex.dialogs.AutoHideDialogFragment;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.epg.EpgBaseFragment;
import tv.fenlebex.feature.epg.EpgComponent;
import tv.fenlebex.feature.epg.di.EpgSubcomponent;
import tv.fenlebex.fling.FlingContentProvider;
import tv.fenlebex.fling.FlingControlsMinimizedLayout;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.callback.ChannelListCallback;
import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.api.MobileNetworkInfo;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.CommandInvokedEvent;
import tv.fenlebex.library.managers.events.EasMessageEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.RecordingEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.messaging.model.CommandType;
import tv.fenlebex.library.managers.messaging.model.message.Command;
import tv.fenlebex.library.managers.messaging.model.message.EasMessageBody;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.CurrentFragmentProvider;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.FragmentCallback;
import tv.fenlebex.library.messages.IndexCallback;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.mainMenu.AbstractContentMenuItemView;
import tv.fenlebex.mainMenu.MainMenuFragment;
import tv.fenlebex.mycontent.MyContentFragment;
import tv.fenlebex.purchase.PurchaseDialogFragment;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.settings.views.settingitem.SettingDateItemLayout;
import tv.fenlebex.gallery.SubscriptionDetailsFragment;
import tv.fenlebex.gallery.SubscriptionsMenuFragment;
import tv.fenlebex.utils.AbstractFragmentActivity;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.FragmentFactory;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.ChannelListPanel;
import tv.fenlebex.video.VideoFragment;
import tv.fenlebex.video.options.AbstractContentOptionsAppDialogFragment;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.RecordingPlayConfig;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fenlebex.vod.VodBrowseFragment;
import tv.fasternet.stb.R;

/**
 * Main application activity, shown once the user is logged in.
 */
public class MainActivity extends AbstractFragmentActivity implements
        RemoteKeyMap.ShortcutListener, ErrorDialogFragment.Listener, EpgComponent,
        FragmentCallback, CurrentFragmentProvider, EventListener, AbstractContentMenuItemView.ContentLauncher {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Filter for timezone and clock changes, filled once in the static block and used to register
     * timeReceiver on each onStart.
     */
    private static final IntentFilter timeChangeFilter = new IntentFilter();

    /**
     * One Wi-Fi lock for the whole process, created lazily by acquireWifiLock and shared by every
     * instance of this activity.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Set in onCreate and cleared near the end of onResume, so the current channel is started
     * automatically only on the first full resume after a create; being static, each new
     * instance's onCreate sets it again.
     */
    private static boolean initialCreate;
    /**
     * True while a set-top box reports its screen off; startPlayback drops every request then. It
     * is written by the local screen-state broadcast and reset to false on each set-top-box
     * onResume.
     */
    private static boolean screenOff;

    // the main menu
    private MainMenuFragment mainMenu;
    private ImageView backgroundImage;
    private View dashboardContainer;
    private final TimeReceiver timeReceiver = new TimeReceiver();
    private ProgressBar progressBar;
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private AlarmReceiver alarmReceiver;
    private ScreenReceiver screenReceiver;
    /**
     * Fragment class whose launch was asked for while the activity was finishing; onResume
     * launches it again and launchFragment clears it after a successful replace.
     */
    private Class<? extends Fragment> pendingFragmentClass;
    private VideoFragment videoFragment;
    private FlingControlsMinimizedLayout flingMinimizedLayout;
    private FlingLayerLayout flingLayout;
    private HelpScreenLayout helpScreenLayout;
    /**
     * Overlay fragments looked up by their class name as tag in setDialogsVisible; only entries
     * extending one of the two DialogFragment types are acted on.
     */
    private static final List<Class<?>> overlayFragmentClasses = new ArrayList<Class<?>>();

    /**
     * The fragment last placed in dashboard_content by launchFragment; it receives key events,
     * dashboard visibility callbacks and fragment-change notices. It stays null until the first
     * launch.
     */
    private KeyEventHandler currentFragment;

    private Handler handler;
    /**
     * Keeps the invalid-token error dialog to at most one per activity instance.
     */
    private boolean tokenInvalidShown = false;

    /**
     * Subscription used on handhelds; unlike fullscreenEvents it lacks COMMAND_INVOKE,
     * PLAYER_STATUS_CHANGED and SHOW_DVB_SCAN, so pushed commands, player state tracking and DVB
     * scan prompts happen only on set-top boxes.
     */
    private final ManagerEvent[] backgroundEvents = new ManagerEvent[]{

        ManagerEvent.CURRENT_USER_AUTHORIZATION_REMOVED,
        ManagerEvent.USER_TOKEN_NOT_VALID,
        ManagerEvent.THEME_LOADED,
        ManagerEvent.EAS_MESSAGE,
        ManagerEvent.GEO_BLOCKED,
        ManagerEvent.RECORDING_DELETED
    };


    /**
     * Subscription used on set-top boxes, registered in onResume and removed in onPause with this
     * same array so the two calls match.
     */
    private final ManagerEvent[] fullscreenEvents = new ManagerEvent[]{
        ManagerEvent.COMMAND_INVOKE,
        ManagerEvent.CURRENT_USER_AUTHORIZATION_REMOVED,
        ManagerEvent.USER_TOKEN_NOT_VALID,
        ManagerEvent.THEME_LOADED,
        ManagerEvent
            .PLAYER_STATUS_CHANGED, ManagerEvent.EAS_MESSAGE, ManagerEvent.GEO_BLOCKED,
        ManagerEvent.SHOW_DVB_SCAN,
        ManagerEvent.RECORDING_DELETED
    };

    /**
     * Updated only by PLAYER_STATUS_CHANGED, which only set-top boxes subscribe to; on handhelds
     * these keep their initial values, so openLiveTv and playChannelSource always see a stopped
     * player there.
     */
    private PlaybackState playerState = PlaybackState.STOPPED;
    private MediaType2 playerContentType = MediaType2.CHANNEL;

    static {
        timeChangeFilter
            .addAction(
                Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter
            .addAction(Intent.ACTION_TIME_CHANGED);
        // Overlays that setDialogsVisible dismisses; each is found through its class name used as
        // fragment tag.
        overlayFragmentClasses.add(AbstractContentOptionsAppDialogFragment.class);
        overlayFragmentClasses.add(SearchDialogFragment.class);
        overlayFragmentClasses.add(SettingDateItemLayout.DatePickerFragment.class);
        overlayFragmentClasses.add(PurchaseDialogFragment.class);
        overlayFragmentClasses.add(SubscriptionDetailsFragment.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The layout direction for the configured language is applied on every start, not only on
        // create.
        LocaleHelper.applyLayoutDirection(LocalizationManager
                .getInstance().getLanguage(), this, false);
        // Registered on every start but removed only in onDestroy, which guards the call with a
        // try because the receiver may not be registered at that point.
        this.registerReceiver(this.timeReceiver, timeChangeFilter);
        EventBus.getInstance().dispatch(ManagerEvent.APPLICATION_STARTED);
        // The cast session is restored through CastManager each time the activity starts.
        CastManager.getInstance().restoreSession();
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult so
     * results of other requests are ignored.
     */
    private final int permissionRequestCode = 255;

    /**
     * Returns the permissions declared in this package's manifest that are not yet granted, in
     * manifest order, logging the state of each; a NameNotFoundException is logged and yields an
     * empty list.
     */
    private List<String> getUngrantedPermissions(Context context) {
        List<String> ungrantedPermissions = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions, which gives
            // an empty result.
            if (info.requestedPermissions != null) {
                for (String perm : info.requestedPermissions) {
                    /*
                     Checks whether the permission is granted to this application.
                     Return value:
                        PERMISSION_GRANTED if you have been allowed this permission
                        PERMISSION_DENIED if you have not been given this permission
                     */
                    int permState = ContextCompat.checkSelfPermission(MainActivity.this, perm);
                    Logger.debug(TAG, "permission " + perm + " " + (permState == PackageManager.PERMISSION_GRANTED ? "OK" : "ERR"));
                    if (permState != PackageManager.PERMISSION_GRANTED) {
                        ungrantedPermissions.add(perm);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, e);
        }
        return ungrantedPermissions;
    }

    /**
     * Logs each missing permission, then, if any are missing, shows an explanatory message first
     * and only asks the system for them when that dialog's callback runs. When everything is
     * granted nothing is shown.
     */
    private void requestMissingPermissions() {
        List<String> ungrantedPermissions = getUngrantedPermissions(this);
        for (int i = 0; i < ungrantedPermissions.size(); i++) {
            String perm = ungrantedPermissions.get(i);
            Logger.debug(TAG, "app doesnt have granted permission " + perm);
        }
        if (ungrantedPermissions.size() > 0) {

            final String[] permissionsToRequest = ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
            String info = LocalizationManager
                    .getInstance().get
                            (TextKey
                                    .BEETV_BEFORE_REQUEST_PERMISSIONS_WINDOW, String.class);
            // Captured for the lambda, which runs later from the dialog.
            final Activity activity = this;
            new MessageDialogFragment(info, () -> requestPermissionsFrom(activity, permissionsToRequest))
                    .show(this.getSupportFragmentManager(), "RequestPermissionsNotification");
        }
    }

    private void requestPermissionsFrom(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
    }


    /**
     * Results for other request codes are ignored. An empty grantResults array, which Android
     * delivers when the request is interrupted, counts as refusal, as does any single denial; both
     * show the fatal error, whose button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && allPermissionsGranted(permissions, grantResults)) {
                Logger.debug(TAG, "User granted all permissions!");
            } else {
                String errorDescription = LocalizationManager
                        .getInstance().get(TextKey.BEETV_REQUEST_PERMISSIONS_DENIED, String.class);
                showFatalError(errorDescription);
            }
        }
    }

    /**
     * ANDs every result rather than stopping at the first refusal, so each denied permission is
     * logged. With results GRANTED, DENIED, GRANTED the outcome is false and one warning names the
     * second permission.
     */
    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            boolean thisPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            granted &= thisPermissionGranted;
            if (!thisPermissionGranted) {
                Logger.warn(TAG, "User denied permission to " + permissions[i]);
            }
        }
        return granted;
    }

    /**
     * The alert cannot be cancelled by back or outside taps, so the user can leave it only through
     * its OK button, which finishes the activity.
     */
    private void showFatalError(String errorDescription) {
        final MainActivity activity = this;
        new AlertDialog.Builder(this)
                .setMessage(errorDescription)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onFatalErrorDismissed(dialog, which);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    private void onFatalErrorDismissed(DialogInterface dialogInterface, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks a fresh creation so the first resume starts the current channel in the background.
        initialCreate = true;

        // check that the application has been initialized
        try {
            // getInstance throws IllegalStateException when the application is not initialized;
            // the activity then finishes and restarts SplashActivity in a cleared task, returning
            // before any layout work.
            InitializationManager.getInstance();
        } catch (IllegalStateException ise) {
            Logger.error(TAG, "onCreate: cannot start main activity since application not initialized, pushing SplashActivity again...");
            //exit this activity
            this.finish();

            final Intent splashIntent = new Intent(this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(splashIntent);
            return;
        }

        // Hands this activity to the initialization manager; onResume repeats the call on each
        // resume.
        InitializationManager.getInstance().setActivity(this);

        setContentView(R.layout.activity_main);
        final FragmentManager fragmentManager = this.getSupportFragmentManager();

        this.progressBar = findViewById(R.id.progress_bar_main_activity);
        this.dashboardContainer = findViewById(R.id.dashboard_container);
        // Looked up by id in the inflated layout; later methods use videoFragment without a null
        // check, so this lookup has to find it.
        this.videoFragment = (VideoFragment) fragmentManager
                .findFragmentById(R.id.video_fragment);

        flingLayout = findViewById(R.id.fling_view_layout);
        helpScreenLayout = findViewById(R.id.help_view_layout);

        //hide tooltips if disabled in configuration
        this.hideTooltipsIfDisabled();

        // On DVB-capable devices, closing the help screen leads to the one-time DVB scan prompt.
        if (GenericDvbManager.isDvbSupported()) {
            setCloseHelpListener(() -> MainActivity.this.showDvbScanPrompt());
        }

        final PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);

        // Partial wake lock acquired by keepScreenOn and released by allowScreenOff, which onPause
        // calls.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "stbExampleTv:myPartialWakeLock");

        // Main-looper handler used to post the menu-focus runnable so it runs after the current
        // main-thread work.
        handler = new Handler(Looper.getMainLooper());

        this.backgroundImage = findViewById(R.id.background);

        // applyTheme needs backgroundImage, so it has to follow the lookup above.
        this.applyTheme();

        this.mainMenu = new MainMenuFragment();

        // add the main menu
        fragmentManager
                .beginTransaction()
                .replace(R.id.dashboard_menu_container, this.mainMenu,
                        MainMenuFragment.class.getName()).commit();

        // On handhelds with a network connection a one-off notice about mobile data use is shown;
        // any exception from these checks is only logged and creation continues.
        try {
            if (!DeviceUtils.isStb() && DeviceManagerImpl.getInstance().isNetworkConnected()) {
                final String text = LocalizationManager
                        .getInstance().get(
                        TextKey.BEETV_MOBILE_DATA_USAGE_NOTIFICATION_TEXT, String.class);
                new MessageDialogFragment(text)
                        .show(getSupportFragmentManager(),
                                "MobileAccessDialogFragment");
            }
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }


        if (!DeviceUtils.isStb()) {
            MobileNetworkInfo mni = DeviceManagerImpl.getInstance().getDeviceInfo();
            Logger.debug(TAG, "Mobile network info: " + mni);
        }

        Bundle extras = getIntent().getExtras();
        // Because the default is "0", which is non-empty, any non-null extras are kept here even
        // without the channel key; onResume re-reads the id without a default, plays only when it
        // is present, and then clears the extras.
        if (extras != null && org.apache.commons.lang3.StringUtils.isNotEmpty(extras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID", "0"))) {
            Logger.info(TAG, "Main activity received channel change request via intent");
            pendingChannelExtras = extras;
        }


        if (!DeviceUtils.isStb()) {

            // Handhelds get the minimized fling controls, which handle touches through their own
            // listener and on click restore local playback; set-top boxes instead route mapped
            // remote shortcuts to accept.
            this.flingMinimizedLayout = findViewById(R.id.flingMinimizedView);
            this.flingMinimizedLayout.setOnTouchListener(this.flingMinimizedLayout.getListener());
            this.flingMinimizedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingMinimizedClicked(v);
                }
            });

        } else {
            RemoteKeyMap.setListener(this);
        }

        try {
            // Only logged; a missing user does not stop creation.
            UserProfile up = UserManager.getInstance().getLoggedInUser();

            Logger.debug(TAG,
                    String.format(Locale.US, "Application started, current user id: %d, regionId: %d", up.getProfileId(), up.getRegionId()));
        } catch (NoUserLoggedInException ex) {
            Logger.debug(TAG, "Application started, but no current logged in user!");
        }

        // Runtime permissions exist from Android 6.0 (M), so older handhelds and all set-top boxes
        // skip the request.
        if (!DeviceUtils.isStb() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestMissingPermissions();
        }
        // sharing page
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A sharing-page parcel in the intent opens the matching movie or program dialog.
            SharingPageData content = getIntent().getExtras()
                    .getParcelable("SHARING_PAGE");
            if (content != null) {
                Logger.debug(TAG, "Received sharing page parameters");
                handleSharingPageContent(content.getType(), content.getPageKey());
            }
        }

        // Screen on and off broadcasts are watched only on set-top boxes; onDestroy removes this
        // receiver.
        if (DeviceUtils.isStb()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            this.screenReceiver = new ScreenReceiver();
            this.registerReceiver(this.screenReceiver, filter);
        }

        // set the default EPG category for TV
        SharedPreferenceStore.create().putInt(-1, PreferenceKey.DEFAULT_EPG_CATEGORY_INDEX.toString(), this);
    }

    /**
     * Shows the DVB scan suggestion only once until the preference is cleared: the flag is stored
     * before the dialog appears, so later calls do nothing even if the dialog is dismissed.
     */
    private void showDvbScanPrompt() {
        boolean dvbScanFirstTime = SharedPreferenceStore.create().getBoolean(PreferenceKey.DVB_SCAN_FIRST_TIME.name(), this.getBaseContext());
        if (!dvbScanFirstTime) {
            SharedPreferenceStore.create().putBoolean(true, PreferenceKey.DVB_SCAN_FIRST_TIME.name(), this.getBaseContext());
            this.showSettingsDialog(TextKey.BEETV_DVB_SCAN_POSSIBLE_TITLE, TextKey.BEETV_DVB_SCAN_POSSIBLE_MESSAGE);
        }
    }

    /**
     * Stops the player, hides the minimized controls and removes their listener, hides the
     * dashboard, then lets the video fragment restore its own playback and react to the hidden
     * dashboard.
     */
    private void onFlingMinimizedClicked(View v) {
        MediaPlayerManager.getInstance().stop();
        v.setVisibility(View.INVISIBLE);
        ((FlingControlsMinimizedLayout) v).unregisterListener();
        this.hideDashboard();
        videoFragment.restorePlayback();
        videoFragment.onDashboardHidden();

    }

    /**
     * Channel-start extras from the launching or a later intent, consumed and cleared in onResume.
     */
    private Bundle pendingChannelExtras = null;

    /**
     * Only records the request, with the same "0" default rule as onCreate; playback starts on the
     * onResume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null && org.apache.commons.lang3.StringUtils.isNotEmpty(extras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID", "0"))) {
            Logger.info(TAG, "Main activity received channel change request via NEW intent");
            pendingChannelExtras = extras;
        }

    }

    /**
     * Called from onCreate to hide tooltips if disabled in configuration.
     */
    private void hideTooltipsIfDisabled() {
        try {
            Boolean tooltipsEnabled = ConfigurationManagerImpl.getInstance().get("local.TOOLTIPS_ENABLED", Boolean.class);

            // Removing the layout from its parent makes helpScreenLayout.isShown() return false
            // from then on, so dispatchKeyEvent never routes keys to it, while the other help
            // methods still reach the detached view.
            if (!tooltipsEnabled) {
                ((ViewGroup) helpScreenLayout.getParent()).removeView(helpScreenLayout);
            }

        } catch (IllegalArgumentException e) {
            //failed to read tooltip settings, use default behavior and show tooltips.
            Logger.debug(TAG, "Tooltips preference not configured, defaulting to showing tooltips.");
        }

    }

    /**
     * Loads movie or program data off the main thread through BackgroundTask and shows a dialog on
     * success or a toast on failure; other page types are only logged.
     */
    private synchronized void handleSharingPageContent(PageSourceType type, final String pageKey) {
        Logger.debug(TAG,
                "handleSharingPageContentDisplay " + type + ", " + pageKey);
        final MainActivity activity = this;
        switch (type) {
            case MOVIE:
                new BackgroundTask<>(new Task() {
                    @Override
                    public Object run() throws Exception {
                        return loadVodContent(pageKey);
                    }
                }, new RestCallback() {

                    @Override
                    public void onSuccess(Object response) {
                        deliver((VodContentDto) response);
                    }

                    // A null VOD result is turned into a ContentNotFoundException and routed to
                    // onFailure, so both failure paths end in the same toast.
                    void deliver(VodContentDto content) {
                        if (content != null) {
                            PlayerDialogs.showVodDialog(content, activity);
                        } else {
                            this.onFailure(new ContentNotFoundException("No products found for movie " + pageKey));
                        }
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Toast.makeText(MainActivity.this.getBaseContext(), "No products found for that movie!", Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            case PROGRAM:

                new BackgroundTask<>(new Task() {
                    @Override
                    public Object run() throws Exception {
                        return loadEpgProgram(pageKey);
                    }
                }, new RestCallback() {

                    @Override
                    public void onSuccess(Object response) {
                        deliver((Program) response);
                    }

                    void deliver(Program prg) {
                        PlayerDialogs.showEpgDialog(prg, activity);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Toast.makeText(MainActivity.this.getBaseContext(), "Program with id " + pageKey + " not found!", Toast.LENGTH_SHORT).show();
                    }
                }).execute();
                break;
            default:
                Logger.warn(TAG, "handleSharingPageContentDisplay cannot do stuff, content type not supported");
                break;
        }
    }

    private static VodContentDto loadVodContent(String
                                                        contentId) throws Exception {

        return VodManagerImpl.getInstance().getContentByCiId(contentId);
    }

    private static Program loadEpgProgram(String progId) throws Exception {
        return EpgManager.getInstance().getProgram(progId);
    }

    /**
     * Creates the process-wide lock on first use and returns the same object afterwards;
     * synchronized so two callers cannot both create one. Reference counting is on, so each
     * acquire needs its own release; keepScreenOn acquires only when not held and allowScreenOff
     * releases only when held, keeping the count at zero or one.
     */
    private static synchronized WifiManager.WifiLock acquireWifiLock(Context context) {

        if (MainActivity.wifiLock == null) {
            final WifiManager wm = (WifiManager) context
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);

            MainActivity.wifiLock = wm
                    .createWifiLock(MainActivity.class.getName());
            MainActivity.wifiLock.setReferenceCounted(true);
        }

        return MainActivity.wifiLock;
    }

    /**
     * @return true if fling controls are currently shown
     */
    public boolean isFlingControlsShown() {
        // Needs a handheld: onCreate assigns flingMinimizedLayout only when the device is not a
        // set-top box, and showDeviceSelection and hideFlingControls below depend on the same
        // field.
        return this.flingMinimizedLayout.isShown();
    }

    /**
     * Shows fling controls for a certain device
     *
     * @param playbackDevice The configured fling device.
     */
    public void showDeviceSelection(tv.fenlebex.library.managers.device.api.PlaybackState playbackDevice) {
        this.flingMinimizedLayout.showFling(playbackDevice);
    }

    /**
     * Hides the fling controls
     */
    public void hideFlingControls() {
        this.flingMinimizedLayout.hide();
    }

    /**
     * Themes the background view, then sets its alpha from local.BACKGROUND_ALPHA, narrowing the
     * configured Double to float, so 0.6 becomes 0.6f.
     */
    private void applyTheme() {
        ThemeHelper.applyTheme(this.backgroundImage,
                ThemeConfig.create().setImageResId(
                        R.drawable.image_background));

        this.backgroundImage
                .setAlpha(ConfigurationManagerImpl
                        .getInstance().get(
                                "local.BACKGROUND_ALPHA",
                                Double.class).floatValue());
    }

    /**
     * Holds the partial wake lock, the shared Wi-Fi lock and the window's keep-screen-on flag;
     * allowScreenOff undoes all three.
     */
    public void keepScreenOn() {
        // Acquired on every call, unlike the Wi-Fi lock below, which is acquired only when not yet
        // held.
        this.wakeLock.acquire();

        if (!MainActivity.acquireWifiLock(this).isHeld()) {
            MainActivity.acquireWifiLock(this).acquire();
        }

        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each release is guarded by isHeld, so calling this with nothing held, as onPause may, only
     * clears the window flag.
     */
    public void allowScreenOff() {
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (MainActivity.acquireWifiLock(this).isHeld()) {
            MainActivity.acquireWifiLock(this).release();
        }
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Moves the next prefetch to tomorrow night: scheduleEpgAlarm picks a time between 23:30 and
     * 23:49 today and then adds 24 hours.
     */
    private void rescheduleEpgPrefetch() {
        Logger.debug("PREFETCH EPG", "Rescheduling alarm");
        this.scheduleEpgAlarm(24);
    }

    /**
     * Downloads tomorrow's EPG in the background; the success callback only logs and does not use
     * the returned map, and failures are logged.
     */
    private void prefetchEpg() {
        //fetch EPG
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return fetchTomorrowEpg();
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((Map) response);
            }

            void deliver(Map programsByChannel) {
                Logger.debug(TAG, "Epg downloaded successfully");

            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.debug(TAG, exception);
            }
        }).execute();
    }

    // load the EPG for tomorrow
    private static Map fetchTomorrowEpg() throws Exception {

        // Tomorrow at the current time of day; on the last day of a month the calendar rolls over
        // to the first day of the next month.
        final GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(GregorianCalendar.DAY_OF_MONTH, 1);
        return EpgManager.getInstance().getProgramsGroupedByChannel(tomorrow.getTime());
    }

    // ----------------------------------------------------------------
    // Activity overriden methods
    // ---------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        // Retries a launch that launchFragment deferred because the activity was finishing.
        if (this.pendingFragmentClass != null) {
            this.launchFragment(this.pendingFragmentClass, null);
        }

        // Set-top boxes hide the dashboard when isFirstStart reports true and otherwise load the
        // set-top-box help sequence and call markFirstStart; handhelds always get the three-item
        // sequence.
        if (DeviceUtils.isStb()) {
            if (DeviceUtils.isFirstStart(getApplicationContext())) {
                hideDashboard();
            } else {
                showMenuItems(true);
                DeviceUtils.markFirstStart(getApplicationContext());
            }
        } else {
            showMenuItems(false);
        }

        // Registers alarmReceiver and schedules tonight's prefetch; onPause unregisters it and
        // cancels the alarm, so the alarm exists only while resumed.
        this.registerEpgAlarm();

        // Local broadcasts: screen state on set-top boxes, the noisy-audio action on handhelds,
        // and the prefetch action on both; onPause removes this receiver.
        IntentFilter intf = new IntentFilter();
        if (DeviceUtils.isStb()) {
            screenOff = false;
            intf.addAction(ScreenReceiver.ACTION_SCREEN_STATE);
            // Subscribes with the device-specific event list, which onPause unregisters with the
            // same array.
            EventBus.getInstance().register(this, true, fullscreenEvents);
        } else {
            intf.addAction("AudioBecomingNoisyReceiver");
            EventBus.getInstance().register(this, true, backgroundEvents);
        }
        intf.addAction("PREFETCH_EPG_INTENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver,
                intf);

        EventBus.getInstance().dispatch(ManagerEvent.APPLICATION_RESUMED);

        try {
            UserProfile up = UserManager.getInstance().getLoggedInUser();

            Logger.debug(TAG,
                    String.format(Locale.US, "Application started, current user id: %d, regionId: %d", up.getProfileId(), up.getRegionId()));
        } catch (NoUserLoggedInException ex) {
            Logger.debug(TAG, "Application started, but no current logged in user!");
        }


        // Returning here skips the background autoplay, the initialCreate reset, the pending
        // channel request and the setActivity call below, which all wait for a later resume.
        if (videoFragment.shouldSkipResume()) {
            return;
        }

        // Parsed as (set-top box and SHOW_VIDEO_IN_BACKGROUND) or player dashboard shown, so on
        // handhelds only the player dashboard enters this block.
        if (DeviceUtils.isStb() && ConfigurationManagerImpl.getInstance().get("local.SHOW_VIDEO_IN_BACKGROUND", Boolean.class)
            || videoFragment.isPlayerDashboard()) {

            // A stored share press is consumed once and keeps the overlays open; without it the
            // overlay dialogs are dismissed.
            if (SharedPreferenceStore.create().getBoolean(PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), this.getBaseContext())) {
                SharedPreferenceStore.create().putBoolean(false, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), this.getBaseContext());
            } else {
                this.setDialogsVisible(false);
            }

            // Only the first pass after onCreate starts the current selection, in STB_BACKGROUND
            // mode, using the selection's category id as the channel number.
            if (initialCreate) {
                new BackgroundTask<>(new Task() {
                    @Override
                    public Object run() throws Exception {
                        return fetchCurrentChannel();
                    }
                }, new RestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        deliver((UserChannelBundle) response);
                    }

                    void deliver(UserChannelBundle channel) {
                        String contentId = channel.getUserChannel().getChannelId();

                        Long channelNumber = channel.getUserChannelCategory().getId();

                        startPlayback(new ChannelPlayConfig(contentId,
                                channel.getUserChannel().getChannelName(), channelNumber,
                                null, PlayConfig.StartMode.STB_BACKGROUND));
                    }
                }).execute();
            }
        }
        initialCreate = false;

        // A channel requested by intent starts in NORMAL mode, then the request is cleared so it
        // runs only once.
        if (pendingChannelExtras != null) {
            String channelId = pendingChannelExtras.getString("START_CHANNEL_PLAYOUT_CHANNEL_ID");
            if (channelId != null) {
                Logger.info(TAG, "Issuing channel change request via intent");
                String channelType = pendingChannelExtras.getString("START_CHANNEL_PLAYOUT_CHANNEL_TYPE");
                playChannelById(channelId, PlayConfig.StartMode.NORMAL);
            }
            pendingChannelExtras = null;
        }

        // Repeated on every resume that gets this far.
        InitializationManager.getInstance().setActivity(this);
    }

    private static UserChannelBundle fetchCurrentChannel() throws Exception {
        return ChannelManagerImpl.getInstance().getCurrentSelection();
    }

    /**
     * Builds the help-screen order from fixed help ids: five for the set-top-box sequence, three
     * otherwise, passed to setHelpSequence in the listed order.
     */
    private void showMenuItems(boolean stbSequence) {
        List<Integer> activeMenuItems = new ArrayList<Integer>();
        if (stbSequence) {
            activeMenuItems.add(103);
            activeMenuItems.add(104);
            activeMenuItems.add(107);
            activeMenuItems.add(106);
            activeMenuItems.add(105);
        } else {
            activeMenuItems.add(100);
            activeMenuItems.add(101);
            activeMenuItems.add(102);
        }
        setHelpSequence(activeMenuItems);
    }

    /**
     * A new AlarmReceiver is registered for the system broadcast on each resume; onPause
     * unregisters it and clears the field.
     */
    private void registerEpgAlarm() {
        IntentFilter intf = new IntentFilter("PREFETCH_EPG_INTENT");
        this.alarmReceiver = new AlarmReceiver();
        this.registerReceiver
                (this.alarmReceiver,
                        intf);
        scheduleEpgAlarm(0);
    }

    /**
     * Schedules one exact alarm at 23 hours local time with a random minute from 30 to 49, random
     * seconds and milliseconds, plus offset hours. A minute draw of 0.4 gives 30 + 8 = 38; offset
     * 24 moves the alarm to tomorrow. The Random is seeded from the clock. Each call builds an
     * equal PendingIntent, so the new alarm replaces the one set before.
     */
    private void scheduleEpgAlarm(int offset) {
        Random rand = new Random(System.currentTimeMillis());
        int minutes = (int) (rand.nextFloat() * 20);
        int seconds = (int) (rand.nextFloat() * 60);
        int milliseconds = (int) (rand.nextFloat() * 1000);
        // Set the alarm here.
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("PREFETCH_EPG_INTENT");
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        final Calendar currentTime = Calendar.getInstance();

        currentTime.setTimeInMillis(System.currentTimeMillis());
        currentTime.set(Calendar.HOUR_OF_DAY, 23);
        currentTime.set(Calendar.MINUTE, minutes + 30);
        currentTime.set(Calendar.SECOND, seconds);
        currentTime.set(Calendar.MILLISECOND, milliseconds);
        currentTime.add(Calendar.HOUR_OF_DAY, offset);
        // AlarmManager.RTC does not wake a sleeping device; the broadcast is delivered once it is
        // awake.
        alarmManager.setExact(AlarmManager.RTC, currentTime.getTimeInMillis(), alarmIntent);

        Logger.debug("PREFETCH EPG", "Set new EPG prefetch time: " + currentTime.getTime());
    }

    @Override
    protected void onDestroy() {
        // Failures from super.onDestroy are logged so the receiver cleanup and the
        // APPLICATION_DESTROYED event still run.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }

        // The time receiver may not be registered at this point, so its removal is guarded.
        try {
            this.unregisterReceiver(this.timeReceiver);
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to unregister timeReceiver", e);
        }

        if (this.screenReceiver != null) {
            this.unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }

        EventBus.getInstance().dispatch(ManagerEvent.APPLICATION_DESTROYED);
    }

    /**
     * Stops playback and drops all locks, then undoes the registrations made in onResume in the
     * same device-specific way and cancels the pending prefetch alarm before announcing the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "On pause");
        MediaPlayerManager.getInstance().stop();
        this.allowScreenOff();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);

        if (DeviceUtils.isStb()) {
            EventBus.getInstance().unregister(this, fullscreenEvents);
        } else {
            EventBus.getInstance().unregister(this, backgroundEvents);
        }

        if (this.alarmReceiver != null) {
            this.unregisterReceiver(this.alarmReceiver);
            this.alarmReceiver = null;
        }

        // alarmManager stays null until the first scheduleEpgAlarm call.
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        EventBus.getInstance().dispatch(ManagerEvent.APPLICATION_PAUSED);
    }

    /**
     * Replaces dashboard_content with a new instance from FragmentFactory and records it as the
     * current fragment. Relaunching the class already shown does nothing, except for
     * EpgBaseFragment, which is always recreated; a null from the factory also changes nothing.
     * The new fragment has to implement KeyEventHandler or the cast after the commit throws
     * ClassCastException.
     */
    @Override
    public void launchFragment(Class<? extends Fragment> fragmentClass,
                               Bundle extra) {

        // if the activity is finishing, reschedule the fragment launch..
        if (this.isFinishing()) {
            // Stored so the next onResume tries the launch again.
            this.pendingFragmentClass = fragmentClass;
            return;
        }

        if (!(this.currentFragment instanceof EpgBaseFragment)
                && (this.currentFragment != null)
                && this.currentFragment.getClass().getName()
                .equals(fragmentClass.getName())) {
            return;
        }

        final FragmentManager fm = this.getSupportFragmentManager();

        final Fragment fragment = FragmentFactory
                .createFragment(fragmentClass);

        if (fragment == null) {
            return;
        }

        if ((fragment instanceof VodBrowseFragment)
                || (fragment instanceof ChannelListFragment)
                || (fragment instanceof ChannelsMenuFragment)) {
            // The progress bar is made visible for these three fragment types only.
            this.progressBar.setVisibility(View.VISIBLE);
        }

        if (extra != null) {
            fragment.setArguments(extra);
        }

        // commitAllowingStateLoss lets the replace go through even after state has been saved,
        // where commit would throw IllegalStateException.
        fm.beginTransaction()
                .replace(R.id.dashboard_content, fragment,
                        fragmentClass
                                .getName()).commitAllowingStateLoss();
        this.currentFragment = (KeyEventHandler) fragment;
        this.pendingFragmentClass = null;

        // hide the soft keyboard
        View view = this.getCurrentFocus();
        // With nothing focused a new unattached View is used, so the call below never receives
        // null.
        view = view == null ? new View(this) : view;
        final InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // ----------------------------------------------------------------
    // ShortcutListener delegate
    // ---------------------------------------------------------------

    @Override
    public boolean accept(int key) {

        // Gets keys already mapped by RemoteKeyMap on set-top boxes. Fixed keys start live TV,
        // switch to a channel source or launch an installed app by package name; the others open
        // dashboard sections in a way that depends on whether the player dashboard is shown.
        // Returning false leaves the key unhandled.
        switch (key) {
            case 2040:
                this.openLiveTv();
                return true;
            case 2046:
                // Overlays are dismissed before switching to favorite channels, and likewise for
                // radio and current below.
                this.setDialogsVisible(false);

                this.playChannelSource(ChannelListPanel.ChannelSource.FAVORITE);
                return true;
            case 2042:
                this.setDialogsVisible(false);

                this.playChannelSource(ChannelListPanel.ChannelSource.RADIO);
                return true;
            case 2043:
                this.setDialogsVisible(false);

                this.playChannelSource(ChannelListPanel.ChannelSource.CURRENT);
                return true;
            case 2054:
                // Returns false, after a toast, when the package is not installed.
                return this.launchPackage("tv.fenlebex.beemarket");
            case 2051:
                return this.launchPackage("com.google.android.youtube");
            case 2053:
                return this.launchPackage("com.google.android.gm");
            case 2050:
                return this.launchPackage("com.android.browser");
            case 2052:
                return this.launchPackage("com.facebook.katana");
            default:
                // From the player dashboard each section key opens its section, shows the
                // dashboard and focuses the menu.
                boolean playerDashboard = this.videoFragment.isPlayerDashboard();

                if (playerDashboard) {
                    if ((key == KeyEvent.KEYCODE_GUIDE)
                            && ThemeHelper.isFeatureEnabled("tab-tv-guide")) {
                        this.openEpg(true);
                        // With the first EPG version, the attached EpgFragment is also told it is
                        // shown; with the second version no call is made.
                        final Boolean isEpgV2 = ConfigurationManagerImpl.getInstance().get("local.client.epg.V2_ENABLED", Boolean.class);
                        if (!isEpgV2) {
                            final EpgFragment epg = (EpgFragment) getSupportFragmentManager().findFragmentByTag(
                                    EpgFragment.class.getName());
                            if (epg != null) {
                                epg.onShow();
                            }
                        }
                        return true;
                    } else if ((key == 2047)
                            && ThemeHelper.isFeatureEnabled("tab-my-apps")) {
                        this.openMyApps(true);
                        return true;
                    } else if ((key == 2041)
                            && ThemeHelper.isFeatureEnabled("tab-video")) {
                        this.openVod(true);
                        return true;
                    } else if (key == 2055) {
                        this.openSubscriptions(true);
                        return true;
                    } else if (key == 2056) {
                        this.openMyContent(true);
                        return true;
                    }
                    return false;
                }

                // Outside the player dashboard each section key toggles: pressing the key of the
                // section already in front hides the dashboard, any other opens that section
                // without changing dashboard visibility. A guide press with no current fragment is
                // consumed without effect.
                if ((key == KeyEvent.KEYCODE_GUIDE) && ThemeHelper.isFeatureEnabled("tab-tv-guide")) {
                    if (this.currentFragment != null) {
                        if ((this.currentFragment instanceof EpgBaseFragment)
                                || (this
                                .currentFragment instanceof EpgFragment)) {
                            this.hideDashboard();
                        } else {
                            this.openEpg(false);
                        }
                    }
                    return true;
                } else if ((key == 2047)
                        && ThemeHelper.isFeatureEnabled("tab-my-apps")) {
                    if ((this.currentFragment != null)
                            && this.currentFragment
                            .getClass()
                            .getName()
                            .equals(MyAppsFragment.class
                            .getName())) {
                        this.hideDashboard();
                    } else {
                        this.openMyApps(false);
                    }
                    return true;
                } else if ((key == 2041)
                        && ThemeHelper.isFeatureEnabled("tab-video")) {
                    if ((this.currentFragment != null)
                            && this.currentFragment
                            .getClass()
                            .getName()
                            .equals(VodBrowseFragment.class
                            .getName())) {
                        this.hideDashboard();
                    } else {
                        this.openVod(false);
                    }
                    return true;
                } else if ((key == 2055)
                        && ThemeHelper
                        .isFeatureEnabled("tab-subscriptions")) {
                    if ((this.currentFragment != null)
                            && this.currentFragment.getClass().getName()
                            .equals(SubscriptionsMenuFragment.class.getName())) {
                        this.hideDashboard();
                    } else {
                        this.openSubscriptions(false);
                    }
                    return true;
                } else if ((key == 2056)
                        && ThemeHelper
                        .isFeatureEnabled("tab-my-content")) {
                    if ((this.currentFragment != null)
                            && this.currentFragment
                            .getClass()
                            .getName()
                            .equals(MyContentFragment.class
                            .getName())) {
                        this.hideDashboard();
                    } else {
                        this.openMyContent(false);
                    }
                    return true;
                }

                return false;
        }
    }

    /**
     * Selects the menu item, then scheduleMenu shows the dashboard when called from the player
     * dashboard and posts the menu focus in both cases; the other open methods below follow the
     * same pattern.
     */
    private void openSubscriptions(boolean playerDashboard) {
        this.mainMenu.selectSubscriptionsItem();
        this.scheduleMenu(playerDashboard);
    }

    /**
     * While the help screen is shown it takes every key, down and up, and nothing else sees them;
     * next the video fragment may claim fling keys; everything left goes through normal dispatch
     * to onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        if (isHelpScreenShown()) {
            handleHelpKey(event.getKeyCode(), event);
            return true;
        }

        if (videoFragment.handleFlingKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Translates remote keys and routes them to the player, the main menu or
     * the current fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only down actions are routed; other actions go straight to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The checks below compare this translated key, but the raw keyCode is what gets
            // forwarded to the video fragment and the current fragment.
            int key = RemoteKeyMap.translateKey(keyCode);

            // a translated key of 0 is consumed without further handling
            if (key == 0) {
                return true;
            }

            // Home starts the launcher without returning, so the key still reaches the routing
            // below.
            if (key == KeyEvent.KEYCODE_HOME) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                startActivity(intent);
            } else if ((key == KeyEvent.KEYCODE_SEARCH)
                    || (key == 2035)) {
                // With search disabled the key falls through to the normal routing.
                if (ThemeHelper.isFeatureEnabled("search-layout")) {
                    SearchDialogFragment.show(this);
                    return true;
                }
            }

            boolean playerDashboard = this.videoFragment.isPlayerDashboard();
            if (playerDashboard) {
                // With the player dashboard up, every key goes to the video fragment and its
                // result is returned.
                return this.videoFragment.handleKeyDown(keyCode, event);
            } else {
                if (DeviceUtils.isStb()) {
                    // On set-top boxes back hides the dashboard rather than leaving the activity.
                    if (key == KeyEvent.KEYCODE_BACK) {
                        this.hideDashboard();
                        return true;
                    } else if (key == 2030) {
                        // This key hides the dashboard when the menu has focus and otherwise moves
                        // focus to the menu.
                        if (this.mainMenu.hasMenuFocus()) {
                            this.hideDashboard();
                        } else {
                            this.mainMenu.requestMenuFocus();
                        }
                        return true;
                    } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up is consumed while the menu has focus and does not reach the fragment.
                        if (this.mainMenu.hasMenuFocus()) {
                            return true;
                        }
                    }
                    if (this.currentFragment != null) {
                        boolean consumed = this.currentFragment.onKeyDown(keyCode, event);

                        // An up press the fragment did not consume, while its first row is active,
                        // moves focus to the main menu; otherwise, or when the fragment does not
                        // implement FirstRowAware, the fragment's result is returned.
                        if (!consumed && (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                            KeyEventHandler keyEventHandler = this.currentFragment;
                            if (keyEventHandler instanceof FirstRowAware) {
                                if (((FirstRowAware) keyEventHandler).isFirstRow()) {
                                    if (!this.mainMenu.hasMenuFocus()) {
                                        return this.mainMenu.requestMenuFocus();
                                    }
                                }
                            }
                        }
                        return consumed;
                    }
                }
            }
        }
        // Reached on handhelds outside the player dashboard, on set-top boxes with no current
        // fragment, and for non-down actions.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up goes to the current fragment whenever one exists, whether or not the dashboard or
        // the player dashboard is showing.
        if (this.currentFragment != null) {
            return this.currentFragment.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Adds the launcher category to the package's launch intent and starts it; a missing package
     * gives a short toast, an error log and false.
     */
    private boolean launchPackage(String packageName) {
        final PackageManager pm = this.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(packageName);

        if (intent == null) {
            Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT)
                    .show();
            Logger.error(TAG,
                    "Application cannot be started because it cannot be found on this system! "
                            + packageName);
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            this.startActivity(intent);
            return true;
        }
    }

    public void openEpg(boolean playerDashboard) {
        this.mainMenu.selectEpgItem();
        this.scheduleMenu(playerDashboard);
    }

    private void openMyApps(boolean playerDashboard) {
        this.mainMenu.selectMyAppsItem();
        this.scheduleMenu(playerDashboard);
    }

    private void openVod(boolean playerDashboard) {
        this.mainMenu.selectVodItem();
        this.scheduleMenu(playerDashboard);
    }

    private void openMyContent(boolean playerDashboard) {
        this.mainMenu.selectMyContentItem();
        this.scheduleMenu(playerDashboard);
    }

    /**
     * Used when the set-top-box screen turns off, so the menu is back on its home item when the
     * screen returns.
     */
    private void openHome(boolean playerDashboard) {
        this.mainMenu.selectHomeItem();
        this.scheduleMenu(playerDashboard);
    }

    /**
     * Hides the dashboard, then fetches the current radio channel for RADIO and the current
     * selection otherwise. If no channel is playing, or the player is paused or stopped, that
     * channel starts in STB_BACKGROUND mode; for every non-null result the video fragment is then
     * told which source to use. A null result does nothing.
     */
    public void playChannelSource(final ChannelListPanel.ChannelSource source) {
        this.hideDashboard();

        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return fetchChannelForSource(source);
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((UserChannelBundle) response);
            }

            void deliver(UserChannelBundle channel) {
                if (channel != null) {
                    // start the channel unless a channel is already playing
                    if ((MainActivity.this.playerContentType != MediaType2.CHANNEL)
                            || (MainActivity.this.playerState == PlaybackState.PAUSED)
                            || (MainActivity.this.playerState == PlaybackState.STOPPED)) {
                        MainActivity.this.playChannel(channel.getUserChannel().getChannelId(),
                                channel.getUserChannel().getChannelName(), channel.getUserChannelCategory()
                                        .getId(), null, PlayConfig.StartMode.STB_BACKGROUND);
                    }
                    MainActivity.this.videoFragment.play(source);
                }

            }
        }).execute();
    }

    /**
     * Only RADIO reads a different channel; favorite and current both use the current selection.
     */
    private static UserChannelBundle fetchChannelForSource(ChannelListPanel.ChannelSource source) throws Exception {
        if (source == ChannelListPanel.ChannelSource.RADIO) {
            return ChannelManagerImpl.getInstance().getCurrentRadioChannel();
        } else {
            return ChannelManagerImpl.getInstance().getCurrentSelection();
        }
    }

    /**
     * Leaves a channel that is playing as it is; otherwise stops the player and, when the current
     * selection arrives, plays it in STB_BACKGROUND mode.
     */
    public void openLiveTv() {
        Logger.debug(TAG, "On liveTV button pressed");
        this.hideDashboard();

        // start the current channel unless a channel is already playing
        if ((this.playerContentType != MediaType2.CHANNEL)
                || (this.playerState == PlaybackState.PAUSED)
                || (this.playerState == PlaybackState.STOPPED)) {
            MediaPlayerManager.getInstance().stop();
            new BackgroundTask<>(new Task() {
                @Override
                public Object run() throws Exception {
                    return fetchLiveChannel();
                }
            }, new RestCallback() {
                @Override
                public void onSuccess(Object response) {
                    deliver((UserChannelBundle) response);
                }

                void deliver(UserChannelBundle channel) {
                    MainActivity.this.playChannel(channel.getUserChannel().getChannelId(), channel
                            .getUserChannel().getChannelName(), channel.getUserChannelCategory().getId(), null, PlayConfig.StartMode.STB_BACKGROUND);
                }
            }).execute();
        }
    }

    private static UserChannelBundle fetchLiveChannel() throws Exception {
        return ChannelManagerImpl.getInstance().getCurrentSelection();
    }

    /**
     * For the player dashboard the dashboard is shown first without its own focus request, since
     * false is passed; the menu focus is then posted so it runs after the current main-thread
     * work, including the menu selection just made.
     */
    private void scheduleMenu(boolean playerDashboard) {
        if (playerDashboard) {
            this.setDashboardVisible(false);
        }

        this.handler.post(this.showMenuRunnable);
    }

    /**
     * A single shared runnable; posting it several times queues several focus requests.
     */
    private final Runnable showMenuRunnable = new Runnable() {

        @Override
        public void run() {
            MainActivity.this.mainMenu.requestMenuFocus();
        }
    };

    /**
     * STB_BACKGROUND starts keep overlay dialogs as they are. All other start modes close them.
     */
    public void playChannel(String id, String channelName, Long channelNumber, Long jumpToTime,
                            PlayConfig.StartMode startMode) {
        PlayConfig playConfig = new ChannelPlayConfig(id, channelName, channelNumber, jumpToTime, startMode);
        this.startPlayback(playConfig);
        if (startMode != PlayConfig.StartMode.STB_BACKGROUND) {
            this.setDialogsVisible(true);
        }
    }

    /**
     * Returns the id of the first category across all channel types; an empty list makes get(0)
     * throw IndexOutOfBoundsException inside the task's run.
     */
    private static Long getFirstChannelId() throws Exception {
        List<?> categories = ChannelManagerImpl.getInstance().getCategories(ChannelType.ALL);

        UserChannelCategory firstCategory = (UserChannelCategory) categories.get(0);
        return firstCategory.getId();
    }

    /**
     * Resolves the first category id off the main thread, then plays the given channel under it
     * with the given start time and mode.
     */
    public void playChannelFromFirst(final String id, final String name,
                                     final Long jumpToTime, final PlayConfig.StartMode startMode) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return getFirstChannelId();
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((Long) response);
            }

            void deliver(Long channelNumber) {
                MainActivity.this.playChannel(id, name, channelNumber, jumpToTime, startMode);
            }
        }).execute();
    }

    private static Long getDefaultChannelId() throws Exception {
        return ChannelManagerImpl.getInstance().getDefaultSelection().getUserChannelCategory().getId();
    }

    /**
     * Like playChannelFromFirst, but uses the default selection's category and never passes a
     * start time.
     */
    public void playChannelFromDefault(final String id, final String name, final PlayConfig.StartMode startMode) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return getDefaultChannelId();
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((Long) response);
            }

            void deliver(Long channelNumber) {
                MainActivity.this.playChannel(id, name, channelNumber, null, startMode);
            }
        }).execute();
    }

    /**
     * Used for intent requests, pushed live-channel commands and an offset of 0; the name is left
     * null.
     */
    public void playChannelById(String id, PlayConfig.StartMode startMode) {
        this.playChannelFromDefault(id, null, startMode);
    }

    /**
     * A failed name lookup is only logged and nothing plays.
     */
    public void playChannelAtPosition(final String id, final long position, final PlayConfig.StartMode startMode) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return fetchChannelAndOffset(id, position);
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((Pair) response);
            }


            // The "position" is the caller's channel category id (see ContentActions.handleAction),
            // so it goes in as the category and the channel starts live.
            void deliver(Pair<String, Long> pair) {
                MainActivity.this.playChannel(id, pair.first, pair.second, null, startMode);
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.debug(TAG, exception);
            }
        }).execute();
    }

    /**
     * Pairs the channel name with the position boxed unchanged, so position 7 gives (name, 7L).
     */
    private static Pair fetchChannelAndOffset(String id, long position) throws Exception {
        String name = ChannelManagerImpl.getInstance().getChannel(id)
                .getChannelName();

        Long offset = position;
        return new Pair<>(name, offset);
    }

    /**
     * An offset of 0 starts the channel live under the default category; any other value goes to
     * playChannelAtPosition.
     */
    public void playChannelAtOffset(String id,
                                    long offset, PlayConfig.StartMode startMode) {
        if (offset == 0) {
            this.playChannelById(id, startMode);
        } else {
            this.playChannelAtPosition(id, offset, startMode);
        }
    }

    /**
     * Bookmarks decide the start point unless startOffset is a non-zero value; the overlays are
     * dismissed at once, before the background load finishes.
     */
    public void playRecording(final String recordingId, final Long startOffset,
                              final PlayConfig.StartMode startMode) {
        final RecordingPlayConfig playout = new RecordingPlayConfig(recordingId, startOffset, startMode);

        this.loadBookmarksThenPlay(playout);
        this.setDialogsVisible(false);
    }

    /**
     * Starts at once without a bookmark lookup, then calls setDialogsVisible(true) like the
     * non-background channel modes.
     */
    public void playTimeshifted(final String epgId, final Long jumpToTime,
                                final PlayConfig.StartMode startMode) {
        this.startPlayback(new TimeshiftedProgramPlayConfig(epgId, jumpToTime, startMode));
        this.setDialogsVisible(true);
    }

    public void setPlayConfig(PlayConfig config) {
        videoFragment.setPlayConfig(config);
    }

    /**
     * Fetches the content's bookmarks in the background, applies them to the config and starts
     * playback; a failed fetch still plays the config unchanged.
     */
    public void loadBookmarksThenPlay(final PlayConfig config) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return loadBookmarks();
            }

            private List<Bookmark> loadBookmarks() throws Exception {
                String contentId = config.getContentId();

                // A recording that ContentManager cannot find forces the bookmark fetch even when
                // a start time is given.
                boolean missingRecording = (config instanceof RecordingPlayConfig) && (ContentManager.getInstance().getRecordingById(contentId) == null);

                // an explicit start position skips the bookmarks, unless the recording is missing
                if (!missingRecording && (config.getJumpToTime() != null) && (config.getJumpToTime() != 0)) {
                    // Null tells deliver to keep the given start time.
                    return null;
                }

                return BookmarkManagerImpl.getInstance().getBookmarksForContent(config.getContentId(), config.getContentType());
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object response) {
                deliver((List<Bookmark>) response);
            }

            void deliver(List<Bookmark> bookmarks) {
                // A non-null list becomes the playlist, and the first SYSTEM bookmark, if any,
                // overrides the start time: an offset of 125 becomes 125000.
                if (bookmarks != null) {
                    config.setPlaylist(bookmarks);
                    Bookmark sysBkm = CollectionUtils
                            .find(bookmarks, new Predicate() {
                                @Override
                                public boolean apply(Object item) {
                                    return ((Bookmark) item).getType() == BookmarkCallback.SYSTEM;
                                }
                            });

                    if (sysBkm != null) {
                        // bookmark offsets are seconds, start positions milliseconds
                        config.setJumpToTime(sysBkm.getOffset() * 1000L);
                    }
                } else if (config.getJumpToTime() != null) {
                    config.setJumpToTime(config.getJumpToTime().longValue());
                }

                MainActivity.this.startPlayback(config);
            }

            @Override
            public void onFailure(Throwable exception) {
                super.onFailure(exception);

                Logger.error("Couldn't get bookmarks for content: " + config.getContentId());
                MainActivity.this.startPlayback(config);
            }
        }).execute();

    }

    /**
     * A zero duration is taken from the first resource and divided by 1000, so 5400000 becomes
     * 5400; with duration 0 and no resources, get(0) throws IndexOutOfBoundsException. Bookmarks
     * then decide the start point.
     */
    public void playMovie(String contentId, String externalId, Long mediaId, int cid,
                          int duration, List<MediaResource> resources,
                          String title, PlayConfig.StartMode startMode) {

        final MoviePlayConfig playout = new MoviePlayConfig(MediaType2.MOVIE, contentId, externalId,
                cid, duration != 0 ? duration : (resources.get(0).getDuration() / 1000), resources, title, mediaId, startMode);

        this.loadBookmarksThenPlay(playout);
        this.setDialogsVisible(false);
    }

    /**
     * Trailers start immediately without a bookmark lookup.
     */
    public void playMovieTrailer(String contentId, String externalId, Long mediaId, int cid,
                                 int duration, List<MediaResource> resources, String title, PlayConfig.StartMode startMode) {
        videoFragment.play(new MoviePlayConfig(MediaType2.MOVIE_TRAILER, contentId, externalId,
                cid, duration, resources, title, mediaId, startMode));


        this.setDialogsVisible(false);
    }

    /**
     * Requests made while a set-top-box screen is off are dropped, not queued.
     */
    public void startPlayback(PlayConfig playConfig) {
        if (!screenOff) {
            videoFragment.play(playConfig);
        }
    }

    /**
     * Acts only when the container is VISIBLE: it hides the container and background as INVISIBLE,
     * tells an IndexCallback fragment, then the video fragment. A second call does nothing.
     */
    public void hideDashboard() {
        final boolean isDashboardShown = this.dashboardContainer
                .getVisibility() == View.VISIBLE;

        if (isDashboardShown) {
            this.dashboardContainer.setVisibility(View.INVISIBLE);
            this.backgroundImage.setVisibility(View.INVISIBLE);

            if (this.currentFragment instanceof IndexCallback) {
                ((IndexCallback) this.currentFragment).onIndexSelected(View.INVISIBLE);
            }

            this.videoFragment.onDashboardHidden();

        }
    }

    /**
     * Checks both the AndroidX and the framework DialogFragment types; only overlay classes
     * extending one of them are looked up, and a class with no instance under its tag is skipped.
     */
    private void setDialogsVisible(boolean visible) {
        for (Class<?> clazz : MainActivity.overlayFragmentClasses) {
            if (androidx.fragment.app.DialogFragment.class.isAssignableFrom(clazz)
                    || DialogFragment.class.isAssignableFrom(clazz)) {
                this.setDialogVisibleByTag(clazz.getName(), visible);
            }
        }
    }

    private void setDialogVisibleByTag(String tag, boolean visible) {
        this.setDialogVisible((androidx.fragment.app.DialogFragment) this.getSupportFragmentManager()
                .findFragmentByTag(tag), visible);
    }

    private void setDialogVisible(androidx.fragment.app.DialogFragment dialogFragment,
                                  boolean visible) {
        if (dialogFragment != null) {
            if (!visible) {

                // dismiss throws IllegalStateException after onSaveInstanceState; the error is
                // logged and the dialog stays.
                try {
                    dialogFragment.dismiss();
                } catch (IllegalStateException e) {
                    Logger.debug(
                            "Can't perform UI operations like hiding dialog fragments after onSaveInstanceState has been called without allowing state loss!");
                }
            } else {
                dialogFragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Only INVISIBLE counts as hidden here, so GONE reports as shown, whereas isDashboardVisible
     * requires VISIBLE.
     */
    public boolean isDashboardShown() {
        // check if the dashboard is visible
        return (this.dashboardContainer.getVisibility() != View.INVISIBLE);
    }

    /**
     * Passes true, so focus moves into the dashboard and then to the menu.
     */
    public void showDashboard() {
        this.setDashboardVisible(true);
    }

    /**
     * Unless a set-top box keeps video in the background, playback is stopped and the player and
     * its view reset before the dashboard appears. The parameter only decides whether focus moves
     * into the dashboard and the menu; set-top boxes also reload their help sequence each time.
     */
    private void setDashboardVisible(boolean playerDashboard) {

        if (!DeviceUtils.isStb() || !ConfigurationManagerImpl.getInstance().get("local.SHOW_VIDEO_IN_BACKGROUND", Boolean.class)) {
            MediaPlayerManager.getInstance().stop();
            videoFragment.resetPlayer();
            videoFragment.resetPlayerView();
        }

        this.dashboardContainer.setVisibility(View.VISIBLE);
        this.backgroundImage.setVisibility(View.VISIBLE);

        videoFragment.onDashboardShown();

        if (currentFragment instanceof IndexCallback) {
            ((IndexCallback) this.currentFragment).onIndexSelected(View.VISIBLE);
        }

        if (playerDashboard) {
            this.dashboardContainer.requestFocus();

            this.handler.post(showMenuRunnable);
        }
        if (DeviceUtils.isStb()) {
            showMenuItems(true);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key reaches this first; while the player dashboard is up and no help is
        // shown, its auto-hide is reset.
        if (!helpScreenLayout.isShown() && videoFragment.isPlayerDashboard()) {
            videoFragment.resetAutoHide();
        }
    }

    /**
     * The coordinates are not used; only the provider reaches the fling layer.
     */
    public void startFling(int x, int y, FlingContentProvider flingContentProvider) {
        this.flingLayout.startFling(flingContentProvider);
    }

    public boolean isPlayoutVisible() {
        return this.flingLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * While the fling layer is visible it consumes every touch; otherwise the video fragment
     * decides.
     */
    public boolean handleTouch(MotionEvent e) {

        if (this.flingLayout.getVisibility() == View.VISIBLE) {
            return true;
        }

        return this.videoFragment.dispatchTouch(e);

    }

    /**
     * Which events arrive depends on the list registered in onResume; the superclass sees each
     * event first.
     */
    @Override
    public void onEventReceived(ManagerEvent typeOfEvent, Event eventData) {
        super.onEventReceived(typeOfEvent, eventData);


        Logger.info(TAG, "onEventReceived " + typeOfEvent);

        if (typeOfEvent == ManagerEvent.COMMAND_INVOKE) {

            CommandInvokedEvent theEvent = (CommandInvokedEvent) eventData;
            // Commands without event data, without a command or without at least one argument are
            // ignored.
            if (null == theEvent) {
                return;
            }

            Command theCommand = theEvent.getCommand();
            if (null == theCommand) {
                return;
            }

            final List<String> commandArguments = theCommand.getArguments();
            if (null == commandArguments || 0 == commandArguments.size()) {
                return;
            }

            // The try catches errors raised synchronously here, such as a missing or non-numeric
            // second argument; errors inside the background callbacks happen later and are not
            // caught by it.
            try {
                if ((theCommand.getType() == CommandType.LIVE_CHANNEL_CHANGE)
                        || (theCommand.getType() == CommandType.RECORDING_PLAYOUT)
                        || (theCommand.getType() == CommandType.VOD_MOVIE_PLAYOUT)) {

                    final String mediaId = commandArguments.get(0);

                    if (theCommand.getType() == CommandType.LIVE_CHANNEL_CHANGE) {

                        // Only the first argument, the channel id, is used.
                        playChannelById(mediaId, PlayConfig.StartMode.PUSHED);

                    } else if (theCommand.getType() == CommandType.RECORDING_PLAYOUT) {

                        // The second argument is parsed as the start offset, so "30000" becomes
                        // 30000L.
                        playRecording(mediaId, Long.valueOf(commandArguments.get(1)), PlayConfig.StartMode.PUSHED);

                    } else if (theCommand.getType() == CommandType.VOD_MOVIE_PLAYOUT) {

                        // The start position in milliseconds is the second argument, as for a
                        // recording.
                        final Long position = Long.valueOf(commandArguments.get(1));
                        // retrieve media information
                        new BackgroundTask<>(new Task() {
                            @Override
                            public Object run() throws Exception {
                                return fetchMoviePlayout(mediaId);
                            }
                        }, new RestCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                deliver((Pair) response);
                            }

                            void deliver(Pair<VodContentDetailsDto, MediaDto> dto) {
                                // A null pair, or no media entry matching the id, gives a toast
                                // and a warning instead of playback.
                                if (dto != null && dto.second != null) {
                                    int duration = 0;
                                    if (dto.first.getDuration() != 0) {
                                        // A non-zero duration from the details is multiplied by
                                        // 60, so 90 becomes 5400; zero stays zero, and playMovie
                                        // then takes the duration from the first source.
                                        duration = (dto.first.getDuration()) * 60;
                                    }
                                    playMovie(dto.second.getMediaId(), null,
                                            position,
                                            dto.first.getDuration(),
                                            duration,
                                            dto.second.getSources(),
                                            dto.first.getTitle(), PlayConfig.StartMode.PUSHED);
                                } else {
                                    Toast.makeText(MainActivity.this.getBaseContext(), "Movie does not exist!", Toast.LENGTH_LONG).show();
                                    Logger.warn("Movie with media id " + mediaId + " does not exist!");
                                }
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                                Toast.makeText(MainActivity.this.getBaseContext(), "Movie with id " + mediaId + " does not exist!", Toast.LENGTH_LONG).show();
                                Logger.warn("Movie with id " + mediaId + " does not exist!");
                            }
                        }).execute();

                    }
                }
            } catch (Exception exception) {
                Logger.debug(TAG, exception);
            }
        } else if (typeOfEvent == ManagerEvent.CURRENT_USER_AUTHORIZATION_REMOVED) {
            // Ends this session and returns to login.
            resetToLogin();
        } else if (typeOfEvent == ManagerEvent.USER_TOKEN_NOT_VALID && !tokenInvalidShown) {

            // Set before showing, so repeated events add no second dialog.
            tokenInvalidShown = true;

            // The dialog's result reaches onResult, where code 0 sends the user to login.
            ErrorDialogFragment.newInstance(LocalizationManager
                            .lookupTranslation(this,
                                    TextKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE.getKey()), 0)
                    .show(this.getSupportFragmentManager(),
                            ErrorDialogFragment.class
                                    .toString());

        } else if (typeOfEvent == ManagerEvent.THEME_LOADED) {
            applyTheme();
        } else if (typeOfEvent == ManagerEvent.EAS_MESSAGE) {
            EasMessageEvent msgEvent = (EasMessageEvent) eventData;
            final EasMessageBody message = msgEvent.getMessage();

            // Dialog tags end in the alert id, so STOP_LIVE can find a dialog opened by STATIC or
            // START_LIVE for the same alert.
            switch (message.getAlertEventType()) {
                case STATIC:
                    if (message.isActive()) {
                        Logger.debug(TAG, "EAS STATIC Message received, display popup");
                        AutoHideDialogFragment fragment = new AutoHideDialogFragment();
                        Bundle arguments = new Bundle();
                        // STATIC alerts get the alert's remaining time as auto-hide value;
                        // START_LIVE sets none, and STOP_LIVE dismisses by the shared tag.
                        arguments.putLong(AutoHideDialogFragment.AUTOHIDE_KEY, message.getTimeUntilEnd());
                        arguments.putString(AutoHideDialogFragment.CONTENT_KEY, message.getDescription());
                        arguments.putString(AutoHideDialogFragment.TITLE_KEY,
                                LocalizationManager
                                        .getInstance()
                                        .translate(TextKey.BEETV_EAS_MESSGE_RECEIVED_DIALOG_TITLE.getKey()));
                        fragment.setArguments(arguments);
                        fragment.setCancelable(false);
                        fragment.show(this.getSupportFragmentManager(), "EasMessagePopupFragment" + message.getAlertId());
                    } else {
                        Logger.debug(TAG, "EAS STATIC Message received, but its not active now...");
                    }
                    break;
                case START_LIVE:
                    Logger.debug(TAG, "EAS START_LIVE Message received, display popup");
                    AutoHideDialogFragment fragment = new AutoHideDialogFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString(AutoHideDialogFragment.CONTENT_KEY, message.getDescription());
                    arguments.putString(AutoHideDialogFragment.TITLE_KEY,
                            LocalizationManager
                                    .getInstance()
                                    .translate(TextKey.BEETV_EAS_MESSGE_RECEIVED_DIALOG_TITLE.getKey()));
                    fragment.setArguments(arguments);
                    fragment.setCancelable(false);
                    fragment.show(this.getSupportFragmentManager(), "EasMessagePopupFragment" + message.getAlertId());
                    break;
                case STOP_LIVE:
                    Logger.debug(TAG, "EAS STOP LIVE Message received, hiding popup for message with id " + message.getAlertId());
                    AutoHideDialogFragment f = (AutoHideDialogFragment) this.getSupportFragmentManager().findFragmentByTag("EasMessagePopupFragment" + message.getAlertId());
                    if (f != null) {
                        f.dismiss();
                    }
                    break;
                default:
                    break;
            }

        } else if (typeOfEvent == ManagerEvent.PLAYER_STATUS_CHANGED) {
            // update the state
            PlayerStatusChangedEvent statusEvent = (PlayerStatusChangedEvent) eventData;
            // These fields drive the channel-already-playing checks in openLiveTv and
            // playChannelSource.
            this.playerState = statusEvent.getStatus();
            this.playerContentType = statusEvent.getContentType();
        } else if (typeOfEvent == ManagerEvent.GEO_BLOCKED) {
            // Shows a non-cancellable dialog whose button ends the process.
            showGeoBlockedDialog();
        } else if (typeOfEvent == ManagerEvent.SHOW_DVB_SCAN) {
            showSettingsDialog(TextKey.BEETV_DVB_SCAN_ON_NIT_CHANGE_TITLE, TextKey.BEETV_DVB_SCAN_ON_NIT_CHANGE_MESSAGE);
        } else if (typeOfEvent == ManagerEvent.RECORDING_DELETED) {
            RecordingEvent recordingEvent = (RecordingEvent) eventData;
            String playedContentId = MediaPlayerManager.getInstance().getCurrentContentId();
            // When the deleted recording is the one playing, a synthetic back press goes through
            // dispatchKeyEvent, so the help screen or fling handling may take it before onKeyDown.
            if (playedContentId != null && playedContentId.equals(recordingEvent.getRecordingId())) {
                KeyEvent backButton = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                dispatchKeyEvent(backButton);
            }
        }
    }

    /**
     * Fetches the content details and picks the media entry whose id equals mediaId; the details'
     * media list has to be non-null for the loop to run.
     */
    private static Pair<VodContentDetailsDto, MediaDto> fetchMoviePlayout(String mediaId) throws Exception {
        VodContentDetailsDto dto = VodManagerImpl
                .getInstance()
                .getCmContentDetails(mediaId);

        MediaDto matchingMedia = null;
        //map media ID to MediaDto
        for (MediaDto media : dto.getMediaList()) {
            // With no break, the last media entry whose id equals mediaId wins, and matchingMedia
            // stays null when none matches.
            if (media.getMediaId().equals(mediaId)) {
                matchingMedia = media;
            }
        }

        return new Pair<>(dto, matchingMedia);
    }

    /**
     * Nothing is shown while finishing; the dialog cannot be cancelled by back or outside taps, so
     * its button is the only way out.
     */
    public void showGeoBlockedDialog() {
        if (this.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationManager
                .lookupTranslation(getApplicationContext(), TextKey.BEETV_GEO_BLOCK_TITLE
                        .getKey()));

        builder.setMessage(LocalizationManager
                .lookupTranslation(getApplicationContext(), TextKey.BEETV_GEO_BLOCK_DESCRIPTION.getKey())
                + " "
                + LocalizationManager
                .lookupTranslation(getApplicationContext(), TextKey.BEETV_GEO_BLOCK_ACTION.getKey()));

        builder.setPositiveButton(LocalizationManager
                        .lookupTranslation(getApplicationContext(), TextKey.BEETV_OK.getKey()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.onGeoBlockConfirmed(dialog, which);
                    }
                });


        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the task to the back and then ends the process.
     */
    private void onGeoBlockConfirmed(DialogInterface dialog, int which) {
        // leave the application completely
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Finishes this activity and starts login with CLEAR_TASK, which removes the task's other
     * activities so back cannot return to the dashboard.
     */
    public void resetToLogin() {
        Logger.warn(TAG,
                "Received CURRENT_USER_AUTHORIZATION_REMOVED, reseting app!");
        this.finish();

        // switch to login activity
        final Intent loginIntent = new Intent(MainActivity.this,
                LoginActivity.class);

        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        MainActivity.this.startActivity(loginIntent);
    }

    public void registerHelpItem(int id, HelpConfig config) {
        this.helpScreenLayout.registerHelpItem(id, config);
    }

    public void setHelpSequence(List<Integer> helpItems) {
        this.helpScreenLayout.setHelpSequence(helpItems);
    }

    /**
     * Reports pending help items, unlike isHelpScreenShown, which tests whether the layout is on
     * screen.
     */
    public boolean isHelpShown() {
        return this.helpScreenLayout.hasPendingHelp();
    }

    /**
     * Only reports whether the given section is currently shown.
     */
    public boolean handleHelpSection(HelpScreenLayout.HelpSection helpSection) {
        return helpScreenLayout.isHelpSectionShown(helpSection);
    }

    public void setChannelListCallback(ChannelListCallback channelListCallback) {
        helpScreenLayout.setChannelListCallback(channelListCallback);
    }

    public boolean isHelpScreenShown() {
        return helpScreenLayout.isShown();
    }

    /**
     * dispatchKeyEvent ignores this result and consumes the key anyway.
     */
    private boolean handleHelpKey(int keyCode, KeyEvent e) {
        return helpScreenLayout.onKeyDown(keyCode, e);
    }

    public void hideHelpScreen() {
        helpScreenLayout.close();
    }

    public void setCloseHelpListener(HelpScreenLayout.CloseHelpListener helpListener) {
        helpScreenLayout.setOnCloseHelpListener(helpListener);
    }

    public void refreshMainMenu() {
        mainMenu.showHelpOverlay();
    }

    /**
     * Result code 0 ends the session and returns to login; other codes are only logged.
     */
    @Override
    public void onResult(androidx.fragment.app.DialogFragment dialogFragment, int resultCode) {
        if (resultCode == 0) {
            this.resetToLogin();
        }
        Logger.debug(TAG, "onErrorDialogDissmissCallback");
    }

    /**
     * Retry only logs.
     */
    @Override
    public void onRetry(androidx.fragment.app.DialogFragment agent) {
        Logger.debug(TAG, "onErrorDialogRetryCallback");
    }


    /**
     * Returns false rather than throwing when the video fragment has not been found.
     */
    public boolean isVideoPlaying() {
        return (videoFragment != null && videoFragment.isPlaying());
    }


    /**
     * Registered for local broadcasts in onResume and removed in onPause, so it acts only while
     * resumed.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("AudioBecomingNoisyReceiver")) {
                MediaPlayerManager.getInstance().stop();
            } else if (intent.getAction().equals(ScreenReceiver.ACTION_SCREEN_STATE)) {

                // A missing extra counts as screen on.
                screenOff = intent.getBooleanExtra("screen_off", false);

                if (screenOff) {
                    // Screen off: hard parental lock, stop and release the player, dismiss
                    // overlays, select the home item and hide the dashboard; startPlayback then
                    // drops requests until the screen returns.
                    ParentalControl.lock(ParentalLockEvent.LockType.HARD);

                    //stop the player while screen in not on
                    MediaPlayerManager.getInstance().stop();
                    // release the player
                    MediaPlayerManager.getInstance().release();
                    MainActivity.this.setDialogsVisible(false);
                    MainActivity.this.openHome(false);
                    MainActivity.this.hideDashboard();
                } else {
                    // Screen on repeats onResume's first-start handling and restarts the current
                    // channel in STB_BACKGROUND mode; screenOff is already false, so startPlayback
                    // lets it through.
                    if (DeviceUtils.isFirstStart(getApplicationContext())) {
                        hideDashboard();
                    } else {
                        showMenuItems(true);
                        DeviceUtils.markFirstStart(getApplicationContext());
                    }
                    //request player play from current channel
                    new BackgroundTask<>(new Task() {
                        @Override
                        public Object run() throws Exception {
                            return loadCurrentChannel();
                        }

                        private UserChannelBundle loadCurrentChannel() throws Exception {
                            return ChannelManagerImpl.getInstance().getCurrentSelection();
                        }
                    }, new RestCallback() {

                        @Override
                        public void onSuccess(Object response) {
                            deliver((UserChannelBundle) response);
                        }

                        void deliver(UserChannelBundle channel) {
                            String contentId = channel.getUserChannel().getChannelId();
                            String channelName = channel.getUserChannel().getChannelName();

                            Long channelNumber = channel.getUserChannelCategory().getId();

                            startPlayback(new ChannelPlayConfig(contentId,
                                    channelName, channelNumber,
                                    null, PlayConfig.StartMode.STB_BACKGROUND));
                        }
                    }).execute();
                }
            } else if (intent.getAction().equals("PREFETCH_EPG_INTENT")) {
                // Prefetches, then schedules the next run 24 hours on, replacing the current
                // alarm.
                prefetchEpg();
                rescheduleEpgPrefetch();
            }
        }
    };

    //DVB scan related
    private void showSettingsDialog(TextKey headline, TextKey message) {
        // Confirming the dialog opens the DVB scan settings.
        ConfirmDialogs.show(this.getSupportFragmentManager(), headline, message, () -> openDvbScanSettings());
    }

    /**
     * The flag asks the settings section to select its DVB scan entry; scheduleMenu(true) shows
     * the dashboard and focuses the menu.
     */
    private void openDvbScanSettings() {
        Bundle arg = new Bundle();
        arg.putBoolean("SELECT_DVB_SCAN_SETTING", true);
        this.mainMenu.selectSettingsItem(arg);
        this.scheduleMenu(true);
    }

    /**
     * The application object must be FenlebexApplication, or this cast throws.
     */
    @Override
    public EpgSubcomponent subcomponent() {
        return ((FenlebexApplication) getApplication()).getEpgComponent().subcomponent();
    }

    @Override
    public void onFragmentChanged(androidx.fragment.app.DialogFragment fragment) {
        // Forwarded only when the current fragment implements FragmentCallback; otherwise ignored.
        if (currentFragment instanceof FragmentCallback) {
            ((FragmentCallback) currentFragment).onFragmentChanged(fragment);
        }
    }

    @Override
    public String getCurrentTag() {
        // Needs a launched fragment: before the first launchFragment, currentFragment is null and
        // this throws NullPointerException.
        return currentFragment.getClass().getName();
    }

    public boolean isDashboardVisible() {
        // Only VISIBLE counts here, unlike isDashboardShown.
        return this.dashboardContainer.getVisibility() == View.VISIBLE;
    }
}
