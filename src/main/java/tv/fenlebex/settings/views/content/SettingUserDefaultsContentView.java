/*
 * Builds the personal defaults page for the logged-in user: interface language, a switch bound to
 * the pin-verified flag on supported builds, reminder lead time in minutes, and switches for the
 * enabled flag, auto subtitles and auto audio. Every control edits the shared user object and then
 * calls saveUser. saveUser stores the user in the local database in the background and registers a
 * pending action on the parent fragment that makes it the active profile. Both happen only on the
 * first call after each rebuild of the items.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.contract.callback.BooleanListener;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.field.SwitchSettingItem;
import tv.fenlebex.settings.item.field.option.LanguageSettingItem;
import tv.fenlebex.settings.item.field.option.StringOptionSettingItem;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.LocaleHelper;
import tv.fenlebex.utils.strings.TextKey;

/**
 * This class defines the user defaults content view of the settings page.
 */
public class SettingUserDefaultsContentView extends AbstractSettingsScrollableContentView {
    /**
     * Profile loaded in getSettingItems and changed in place by every item callback; the pending
     * action also reads it when it runs.
     */
    private UserProfile user;
    /**
     * Reset on every rebuild of the items; after the first saveUser call, later calls return at
     * once until the next rebuild.
     */
    private boolean saving = false;

    public SettingUserDefaultsContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        saving = false;
        final List<SettingItem> itemList = new ArrayList<>();

        try {
            user = UserManager.getInstance().getLoggedInUser();
        } catch (NoUserLoggedInException e) {
            // no logged-in user, so no items are shown
            return itemList;
        }


        // A language choice updates the layout direction, language and session, and dispatches
        // LOCALIZATION_REFRESHED before saving.
        itemList.add(new LanguageSettingItem(new SettingsCallback<Language>() {
            @Override
            public void onLoaded(int position, Language value) {
                LocaleHelper.applyLayoutDirection(value.getIsoCode(), getContext(), true);
                user.setLanguage(value.getIsoCode());
                user.setSession(value);
                EventBus.getInstance().dispatch(ManagerEvent.LOCALIZATION_REFRESHED);
                saveUser();
            }

            @Override
            public void onEmpty() {

            }
        }));

        // Hidden when DeviceUtils reports an unsupported build.
        if(!DeviceUtils.isUnsupportedBuild()) {
            itemList.add(new SwitchSettingItem(TextKey.BEETV_SETTINGS_ENABLE_VIDEO_PLAYOUT_ON_WIFI_ONLY,
                    user.isPinVerified(),
                    new BooleanListener() {
                        @Override
                        public void onValueChanged(boolean checked) {
                            user.setPinVerified(checked);
                            saveUser();
                        }
                    }));
        }

        List<String> reminderValues = new ArrayList<>();

        String minutesLabel = LocalizationManager.getInstance().get(TextKey.BEETV_TIME_MINUTES_SHORT, String.class);

        // Sixteen options, 0 to 15 inclusive, each the number followed by the localized short
        // minutes label; the list index equals the minute count, so position 5 stores 5, and the
        // stored value also works as the initial selection index.
        for (int i = 0; i <= 15; i++) {
            reminderValues.add(String.format("%s %s", String.valueOf(i), minutesLabel));
        }

        itemList.add(new StringOptionSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_REMINDER,
                user.getAutoReminderTime(),
                reminderValues,
                new SettingsCallback<String>() {
                    @Override
                    public void onLoaded(int position, String value) {
                        user.setAutoReminderTime(position);
                        saveUser();
                    }

                    @Override
                    public void onEmpty() {

                    }
                }));

        itemList.add(new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_NEXT_PROGRAM_INFO,
                user.isEnabled(),
                new BooleanListener() {
                    @Override
                    public void onValueChanged(boolean checked) {
                        user.setEnabled(checked);
                        saveUser();
                    }
                }));

        itemList.add(new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_AUTO_SUBTITLE,
                user.isAutoSub(),
                new BooleanListener() {
                    @Override
                    public void onValueChanged(boolean checked) {
                        user.setAutoSub(checked);
                        saveUser();
                    }
                }));

        itemList.add(new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_AUTO_AUDIO,
                user.isAutoAudio(),
                new BooleanListener() {
                    @Override
                    public void onValueChanged(boolean checked) {
                        user.setAutoAudio(checked);
                        saveUser();
                    }
                }));


        return itemList;
    }

    private void saveUser() {
        if(saving) {
            return;
        }

        // Without a content layout, neither the database save nor the pending action happens.
        final SettingsContentLayout contentLayout = getContentLayout();
        if (contentLayout != null) {
            // The task has no callback, so the page never learns the outcome of the database save.
            new BackgroundTask<>(new Task() {
                @Override
                public Object run() throws Exception {
                    return saveUserToDatabase();
                }

                public Boolean saveUserToDatabase() {
                    AppDatabaseManager.getInstance().saveUser(user);
                    return true;
                }
            }).execute();

            // The action holds no copy of the profile and reads the user field when it runs, so
            // edits made after the first save still reach setActiveProfile.
            contentLayout.getParentFragment().addPendingAction("USER_UPDATE_TYPE", new Runnable() {
                @Override
                public void run() {
                    try {
                        UserManager.getInstance().setActiveProfile(user);
                    } catch (Exception ex) {
                        // Runnable.run cannot throw checked exceptions, so failures are rethrown
                        // unchecked.
                        throw new RuntimeException(ex);
                    }
                }
            });
        }
        saving = true;
    }
}
