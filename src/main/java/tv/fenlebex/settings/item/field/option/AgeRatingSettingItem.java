/*
 * Loads the age-rating dropdown for one sub-user. A BackgroundTask fetches that user's profile
 * through UserManager, and the RestCallback turns it into fixed options 0 to 21, a spinner adapter
 * and the profile's rating as the preselected index. A null profile and a failed load both end in
 * onEmpty on the load callback. The SettingsCallback given to the constructor goes to the
 * superclass, separate from the load callback.
 */
package tv.fenlebex.settings.item.field.option;

import android.content.Context;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.contract.callback.SettingsLoadCallback;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Setting item for user age rating.
 */
public class AgeRatingSettingItem extends AsyncSettingItem<String> {

    /**
     * Id passed to getSubUser to pick the profile whose rating is shown.
     */
    private final long userId;

    public AgeRatingSettingItem(long userId, SettingsCallback<String> callback) {
        super(TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_AGE_RATING, callback);
        this.userId = userId;
    }

    @Override
    public void load(final Context context, final SettingsLoadCallback<String> callback) {
        // The fetch runs in the task's run method, and its result or failure arrives in the
        // RestCallback below.
        new BackgroundTask<>(new Task<UserProfile>() {
            @Override
            public UserProfile run() throws Exception {
                return fetchProfile();
            }

            public UserProfile fetchProfile() throws Exception {
                return UserManager.getInstance().getSubUser(userId);
            }
        }, new RestCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                handleProfile(userProfile);
            }

            public void handleProfile(UserProfile userProfile) {
                if (userProfile != null) {

                    List<String> options = new ArrayList<>();

                    // Builds 22 labels, "0" through "21" inclusive, so list position i holds the
                    // text of i.
                    for (int i = 0; i <= 21; i++) {
                        options.add(String.valueOf(i));
                    }

                    // The rating serves directly as the index because option i is the string of i,
                    // so a rating of 18 selects "18".
                    int selectedIndex = userProfile.getAgeRating();
                    SpinnerAdapter adapter = SettingDropdownItemLayout.createAdapter(context, options);
                    callback.onLoaded(options, adapter, selectedIndex);
                } else {
                    callback.onEmpty();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed fetch is reported the same way as a null profile, so the caller sees
                // onEmpty in both cases.
                callback.onEmpty();
            }

        }).execute();
    }
}
