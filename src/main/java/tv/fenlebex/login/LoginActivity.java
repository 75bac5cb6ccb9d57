/*
 * Runs the login flow. It picks between middleware address input, user selection and PIN input,
 * and once a user is authenticated it preloads startup data and opens the main screen. onResume
 * registers for theme and token events and decides the first screen from local configuration and
 * LoginController.hasAutoLoginUser. The fragments report back through the listener interfaces
 * implemented here. showFragment puts one fragment at a time into a single placeholder and reuses
 * any existing instance with the same tag. startLoading runs EPG and notification setup in a
 * BackgroundTask, and launchMainActivityWhenReady starts the main screen with the sharing page and
 * the authorization flag.
 */
package tv.fenlebex.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.login.LoginController;
import tv.fenlebex.SplashActivity;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.library.messages.SessionTimer;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.AbstractFragmentActivity;
import tv.fenlebex.utils.AndroidNotificator;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class LoginActivity extends AbstractFragmentActivity implements EventListener, AuthPinInputFragment.OnAuthPinInputListener, MiddlewareInputFragment.OnMiddlewareAddressListener, UserSelectFragment.OnUserSelectListener
{

    private static final String TAG = LoginActivity.class.getSimpleName();
    private FragmentManager fragmentManager;
    private View progressBar;
    /**
     * Number of outstanding steps before the main screen may open. startLoading resets it to 1, so
     * the one background load is enough to trigger the launch.
     */
    private int pendingCount = 2;
    private ConfigurationApi configurationManager;
    /**
     * Set in onAuthPinValid and sent to the main screen as IS_AUTHORIZATION. It stays false when
     * the user was logged in automatically.
     */
    private boolean isAuthorization;
    /**
     * Optional payload from the launching intent, passed on unchanged to the main screen under the
     * same key.
     */
    SharingPageData sharingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_login);

        configurationManager = ConfigurationManagerImpl.getInstance();
        fragmentManager = getSupportFragmentManager();
        progressBar = findViewById(R.id.progress_bar);

        try
        {
            // Throws IllegalStateException when application initialization has not run. In that
            // case this activity finishes, the splash screen restarts in a cleared task, and the
            // return skips the remaining setup.
            InitializationManager.getInstance();
        }
        catch (IllegalStateException e)
        {
            Logger.error(TAG, "onCreate: cannot start activity since application not initialized, pushing SplashActivity again...");
            finish();
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        InitializationManager.getInstance().setActivity(this);
        // Launches without extras leave sharingPage null, and null is then what gets forwarded.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            sharingPage = getIntent().getExtras().getParcelable("SHARING_PAGE");
        }

        applyTheme();
    }

    private void applyTheme()
    {
        ThemeHelper.applyTheme(findViewById(R.id.logo_image), ThemeConfig.create().setImageResId(R.drawable.default_theme_image_logo));
        ThemeHelper.applyTheme(findViewById(R.id.background_image), ThemeConfig.create().setImageResId(R.drawable.image_background));
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes the onResume registration, so events are handled only while the activity is in
        // the foreground.
        EventBus.getInstance().unregister(this, ManagerEvent.THEME_LOADED);
        EventBus.getInstance().unregister(this, ManagerEvent.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBus.getInstance().register(this, true, ManagerEvent.THEME_LOADED, ManagerEvent.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT);

        try
        {
            // The address screen appears when the stored middleware address is blank, or when the
            // configuration says to ask for it every time.
            if (TextUtils.isEmpty(configurationManager.get("local.MIDDLEWARE_ADDRESS", String.class).trim()) ||
                    ConfigurationManagerImpl.getInstance().get("local.ALWAYS_ASK_FOR_MIDDLEWARE_ADDRESS", Boolean.class))
            {
                showLoginFragment();
            }
            else
            {
                // Otherwise the choice depends on whether an auto-login user exists. If one does
                // and LoginController.canAutoLogin allows it, loading starts. If one does but
                // auto-login is not allowed, user selection is shown. If none exists, PIN input is
                // shown.
                LoginController.hasAutoLoginUser(new RestCallback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean hasAutoLoginUser)
                    {
                        if (hasAutoLoginUser)
                        {
                            // Stop DVB while local autonomy has not expired yet
                            if (GenericDvbManager.isDvbSupported() && ConfigurationManagerImpl.getInstance().get("local.IS_LOCAL_AUTONOMY", Boolean.class)
                                    && SessionTimer.getAutonomyExpiry() != null
                                    && SessionTimer.getAutonomyExpiry() > System.currentTimeMillis())
                            {
                                GenericDvbManager.getInstance().stop();
                            }

                            if (LoginController.canAutoLogin())
                            {
                                startLoading();
                            }
                            else
                            {
                                showUserFragment();
                            }
                        }
                        else
                        {
                            Logger.debug(TAG, "No user logged in, showing auth pin input screen");
                            // -1L means no user has been selected. The fragment is not added to
                            // the back stack.
                            showAuthPinFragment(-1L, false);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error)
                    {
                        // When the check itself fails, local state decides instead. A logged-in
                        // profile with a consumer goes straight to loading, and otherwise PIN
                        // input is shown with -1L. If auto-login is not allowed, onAddressSaved
                        // repeats the check and falls back to PIN input if that check fails too.
                        if (LoginController.canAutoLogin())
                        {
                            try
                            {
                                UserProfile userProfile = UserManager.getInstance().getLoggedInUser();
                                if (userProfile != null && userProfile.getConsumer() != null)
                                {
                                    onLoginSucceeded();
                                }
                                else
                                {
                                    onUserChosen(-1L);
                                }
                            }
                            catch (NoUserLoggedInException e)
                            {
                                Logger.error(TAG, e.getMessage());
                                onUserChosen(-1L);
                            }
                        }
                        else
                        {
                            onAddressSaved();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Exceptions from the configuration lookups or from hasAutoLoginUser are only logged
            // here.
            Logger.error(TAG, e);
        }
    }

    private void showLoginFragment()
    {
        showFragment(MiddlewareInputFragment.newInstance(), MiddlewareInputFragment.class.toString(), false);
    }

    private void showUserFragment()
    {
        showFragment(UserSelectFragment.newInstance(), UserSelectFragment.class.toString(), false);
    }

    /**
     * Shows PIN input. When the registration option is enabled, it also opens RegistrationFragment
     * the first time, and a shared-preference flag stops it from opening on later calls.
     */
    private void showAuthPinFragment(Long userId, boolean addToBackStack)
    {
        boolean shouldShowRegistrationButton = ConfigurationManagerImpl.getInstance().get("local.SHOW_REGISTRATION_FRAGMENT", Boolean.class);
        showFragment(AuthPinInputFragment.newInstance(userId, shouldShowRegistrationButton), AuthPinInputFragment.class.toString(), addToBackStack);

        if (shouldShowRegistrationButton)
        {
            boolean wasRegistrationShown = SharedPreferenceStore.create().getBoolean(PreferenceKey.REGISTRATION_SCREEN_SHOWN.toString(), getApplicationContext());
            if (!wasRegistrationShown)
            {
                // The flag is written before the fragment is shown, so a later call, such as one
                // from the token-invalid event, does not open it again.
                SharedPreferenceStore.create().putBoolean(true, PreferenceKey.REGISTRATION_SCREEN_SHOWN.toString(), getApplicationContext());
                RegistrationFragment fragment = new RegistrationFragment();
                fragment.show(this);
            }
        }
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackStack)
    {
        // If a fragment with this tag is already registered, that instance is reused and the new
        // one is not used, so the existing fragment's arguments stay in effect. For example, a PIN
        // fragment for user 5 replaces nothing if one for -1L is already present.
        Fragment f = fragmentManager.findFragmentByTag(tag) != null ? fragmentManager.findFragmentByTag(tag) : fragment;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.login_fragment_placeholder, f, tag);
        if (addToBackStack)
        {
            // Only onUserChosen passes true, so Back from PIN input returns to the user list.
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Synchronized so that the decrement and the zero check happen as one step. The launch happens
     * only when the count reaches exactly zero, and any further call takes it below zero and does
     * nothing.
     */
    private synchronized void launchMainActivityWhenReady()
    {
        --pendingCount;
        if (pendingCount == 0)
        {
            progressBar.setVisibility(View.GONE);
            // Named, so the login is built without the main screen's classes.
            Intent mainActivityIntent = new Intent().setClassName(this, "tv.fenlebex.MainActivity");
            // A new, cleared task means Back from the main screen cannot return to login.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Any deep-link data on the launching intent is passed through to the main screen.
            mainActivityIntent.setData(getIntent().getData());
            mainActivityIntent.putExtra("SHARING_PAGE", sharingPage);
            mainActivityIntent.putExtra("IS_AUTHORIZATION", isAuthorization);
            startActivity(mainActivityIntent);
        }
    }

    private void startLoading()
    {
        progressBar.setVisibility(View.VISIBLE);
        // Only the background load below has to finish, so one callback reaches zero.
        pendingCount = 1;

        RestCallback<Boolean> splashScreenCallback = new RestCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean loadResult)
            {
                onLoadComplete(loadResult);
            }

            public void onLoadComplete(Boolean loadResult)
            {
                launchMainActivityWhenReady();
            }

            @Override
            public void onFailure(Throwable error)
            {
                launchMainActivityWhenReady();
            }
        };

        // The task's Boolean result, or its exception, goes to splashScreenCallback. Both paths
        // call launchMainActivityWhenReady.
        BackgroundTask<Boolean> loadTask = new BackgroundTask<>(new Task()
        {
            @Override
            public Object run() throws Exception
            {
                return loadStartupData();
            }

            public Boolean loadStartupData() throws Exception
            {
                // The return value is not used. The call is made so that it completes before the
                // main screen opens.
                EpgManager.getInstance().getProgramsGroupedByChannel(DateUtils3.now());
                AndroidNotificator.initialize();
                return true;
            }
        }, splashScreenCallback);

        loadTask.execute();
    }

    @Override
    public void onEventReceived(ManagerEvent type, Event event)
    {
        super.onEventReceived(type, event);
        // A theme reload reapplies the logo and background images. An invalid token while logged
        // out switches to PIN input and shows a localized error dialog.
        if (type == ManagerEvent.THEME_LOADED)
        {
            applyTheme();
        }
        else if (type == ManagerEvent.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT)
        {
            showAuthPinFragment(-1L, false);
            String message = LocalizationManager.lookupTranslation(this, TextKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE.getKey());
            ErrorDialogFragment.newInstance(message, 0).show(getSupportFragmentManager(), ErrorDialogFragment.class.toString());
        }
    }

    @Override
    public void onLoginSucceeded()
    {
        startLoading();
    }

    @Override
    public void onUserChosen(Long userId)
    {
        // Added to the back stack so the user list stays reachable with Back.
        showAuthPinFragment(userId, true);
    }

    @Override
    public void onAddressSaved()
    {
        // Called after an address is saved, and also as the onResume fallback. It shows user
        // selection if an auto-login user exists and PIN input otherwise, including when the check
        // fails.
        LoginController.hasAutoLoginUser(new RestCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean hasAutoLoginUser)
            {
                onAutoLoginChecked(hasAutoLoginUser);
            }

            public void onAutoLoginChecked(Boolean hasAutoLoginUser)
            {
                if (hasAutoLoginUser)
                {
                    showUserFragment();
                }
                else
                {
                    showAuthPinFragment(-1L, false);
                }
            }

            @Override
            public void onFailure(Throwable error)
            {
                Logger.error(TAG, error);
                showAuthPinFragment(-1L, false);
            }
        });
    }

    @Override
    public void onAuthPinValid()
    {
        Logger.info("AUTH PIN IS VALID");
        // Sets the Calligraphy default font to the theme's regular font before later screens
        // inflate their views.
        uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder().setDefaultFontPath(ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR)).setFontAttrId(R.attr.fontPath).build());

        try
        {
            // Applies the layout direction for the logged-in user's language. With no logged-in
            // user, this step is logged and skipped.
            LocaleHelper.applyLayoutDirection(UserManager.getInstance().getLoggedInUser().getLanguage(), this, true);
        }
        catch (NoUserLoggedInException e)
        {
            Logger.error(TAG, e.getMessage());
        }

        // The profile is fetched in a BackgroundTask. On an unsupported build, loading proceeds
        // only if the profile has a login PIN, and user selection is shown otherwise. Other builds
        // go straight to loading.
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return fetchCurrentUser();
            }

            public UserProfile fetchCurrentUser() throws Exception {
                return UserManager.getInstance().getLoggedInUser();
            }

        }, new RestCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                onProfileLoaded(userProfile);
            }

            public void onProfileLoaded(UserProfile userProfile) {

                if (DeviceUtils.isUnsupportedBuild()) {
                    if (userProfile.getLoginPin() != null) {
                        startLoading();
                    } else {
                        showUserFragment();
                    }
                } else {
                    startLoading();
                }

            }
        }).execute();

        // Read when the main screen is launched and sent as IS_AUTHORIZATION.
        isAuthorization = true;
    }

}
