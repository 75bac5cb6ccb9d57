/*
 * Security page with one switch that turns automatic login on or off for the logged-in user. A
 * change shows the fragment's progress and then records the profile id, or -1 when turned off,
 * under the AUTO_LOGIN_USER preference. It then updates the user manager and saves the user to the
 * local database in the background. Last, it reports the option as saved.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.settings.contract.callback.BooleanListener;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.field.SwitchSettingItem;
import tv.fenlebex.utils.strings.TextKey;

public class SettingAutologinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    private static final String TAG = SettingAutologinContentView.class.getSimpleName();

    public SettingAutologinContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        List<SettingItem> settingItems = new ArrayList<>();

        // Starts off when no user is logged in; the error is logged and the switch still appears.
        boolean autologin = false;
        try {
            autologin = UserManager.getInstance().isAutoLogin();
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e.getMessage());
        }
        SettingItem autologinItem = new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_SECURITY_AUTOLOGIN, autologin, new BooleanListener() {
            @Override
            public void onValueChanged(boolean newValue) {
                notifyParentNext();
                try {
                    // If no user is logged in when the switch turns on, getLoggedInUser throws
                    // before setAutoLogin, so neither the manager nor the database changes.
                    // Turning it off writes -1 without needing the user.
                    if(newValue) {
                        SharedPreferenceStore.create().putLong(UserManager.getInstance().getLoggedInUser().getProfileId().longValue(), PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
                    } else {
                        SharedPreferenceStore.create().putLong(-1L, PreferenceKey.AUTO_LOGIN_USER.toString(), InitializationManager.getInstance().getContext());
                    }
                    UserManager.getInstance().setAutoLogin(newValue);

                    new BackgroundTask<Boolean>(new Task() {
                        @Override
                        public Object run() throws Exception {
                            return save();
                        }

                        public Boolean save() {
                            try {
                                // The user is looked up again on the background thread, so a
                                // logout in between only logs an error and still returns true.
                                AppDatabaseManager.getInstance().saveUser(UserManager.getInstance().getLoggedInUser());
                            } catch (NoUserLoggedInException e) {
                                Logger.error(TAG, e.getMessage());
                            }
                            return true;
                        }
                    }).execute();
                } catch (NoUserLoggedInException e) {
                    Logger.error(TAG, e.getMessage());
                }

                // Runs on every path, including the no-user case, so the saved message appears
                // even when nothing was stored.
                onOptionSaved();
            }
        });
        settingItems.add(autologinItem);

        return settingItems;
    }


}
