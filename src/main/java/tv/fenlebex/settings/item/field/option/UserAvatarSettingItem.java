/*
 * Loads the avatar dropdown. A BackgroundTask fetches every avatar from UserManager, and the
 * RestCallback preselects the avatar whose id equals the stored userId, wraps the list in an
 * AvatarSpinnerAdapter and passes it on. A null list or a failed fetch ends in onEmpty.
 */
package tv.fenlebex.settings.item.field.option;

import android.content.Context;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.profile.Avatar;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.adapters.AvatarSpinnerAdapter;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.contract.callback.SettingsLoadCallback;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Setting item for user avatar.
 */
public class UserAvatarSettingItem extends AsyncSettingItem<Avatar> {

    /**
     * Value compared against each avatar's id when choosing the preselected entry.
     */
    private long userId;

    public UserAvatarSettingItem(long userId, SettingsCallback<Avatar> callback) {
        super(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_AVATAR, callback);
        this.userId = userId;
    }

    @Override
    public void load(final Context context, final SettingsLoadCallback<Avatar> callback) {
        new BackgroundTask<>(new Task<List<Avatar>>() {
            @Override
            public List<Avatar> run() throws Exception {
                return fetchAvatars();
            }

            public List<Avatar> fetchAvatars() throws Exception {
                return UserManager.getInstance().getAvatars();
            }
        }, new RestCallback<List<Avatar>>() {
            @Override
            public void onSuccess(List<Avatar> avatars) {
                handleAvatars(avatars);
            }

            public void handleAvatars(List<Avatar> avatars) {
                // Only null leads to onEmpty; an empty list still reaches onLoaded, with index 0.
                if (avatars != null) {

                    int selectedIndex = 0;

                    for (Avatar avatar : avatars) {
                        // The first avatar whose id equals userId is preselected. If none matches,
                        // index 0 stays selected.
                        if (avatar.getAvatarId() == userId) {
                            selectedIndex = avatars.indexOf(avatar);
                            break;
                        }
                    }

                    // The adapter is built from the Avatar objects themselves rather than from a
                    // label list.
                    AvatarSpinnerAdapter adapter = new AvatarSpinnerAdapter(context, avatars);
                    callback.onLoaded(avatars, adapter, selectedIndex);
                } else {
                    callback.onEmpty();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed fetch is reported like a null list, through onEmpty.
                callback.onEmpty();
            }

        }).execute();
    }
}
