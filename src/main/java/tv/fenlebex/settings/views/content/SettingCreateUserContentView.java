/*
 * Creates a user profile from a typed name, then shows the new profile's auth PIN and system PIN.
 * Submitting the name field runs createUser. That method clears the content and fetches the
 * profile and token on a background task. It then fills the two PIN items, refreshes their views,
 * switches the parent fragment to the USER menu entry and reports success or failure.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.contract.TextInputCallback;
import tv.fenlebex.settings.item.field.EditTextSettingItem;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.settingitem.SettingTextItemLayout;
import tv.fenlebex.utils.strings.TextKey;

public class SettingCreateUserContentView extends AbstractSettingsScrollableContentView {
    /**
     * Kept as fields so the creation callback can set their values. Their order in getSettingItems
     * makes them setting item views 1 and 2.
     */
    private PinSettingItem authPinItem;
    private PinSettingItem systemPinItem;

    public SettingCreateUserContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        List<SettingItem> items = new ArrayList<>();
        // Only submitting creates a user; cancelling the name input does nothing.
        items.add(new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, "", TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_MESSAGE, new TextInputCallback() {
            @Override
            public void onTextSubmitted(String text, EditText field) {
                SettingCreateUserContentView.this.createUser(text, field);
            }

            @Override
            public void onTextCancelled(String text, EditText field) {
            }
        }));
        // The supplier reads the field when it is called, not when the lambda is built, so it can
        // refer to the item being constructed on the same line.
        this.authPinItem = new PinSettingItem(TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_AUTH_PIN_TEXT, () -> this.authPinItem.getCurrentText());
        this.systemPinItem = new PinSettingItem(TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_SYSTEM_PIN_TEXT, () -> this.systemPinItem.getCurrentText());
        items.add(this.authPinItem);
        items.add(this.systemPinItem);
        return items;
    }

    private void createUser(final String name, final EditText field) {
        clearContent();
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return loadUser();
            }

            public Pair<UserProfile, String> loadUser() throws Exception {
                return UserManager.getInstance().getProfileAndToken(name);
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object o) {
                handleUser((Pair) o);
            }

            public void handleUser(Pair<UserProfile, String> pair) {
                // The pair's second value is shown as the system PIN. The name field is emptied
                // and its hint set to the created name.
                UserProfile profile = pair.first;
                String systemPin = pair.second;
                field.setText("");
                field.setHint(profile.getName());
                SettingCreateUserContentView.this.authPinItem.setValue(profile.getAuthPin());
                SettingCreateUserContentView.this.systemPinItem.setValue(systemPin);
                // Indexes 1 and 2 follow the getSettingItems order (name, auth PIN, system PIN).
                // Views that are not present are skipped.
                View authPinView = SettingCreateUserContentView.this.getSettingItemView(1);
                View systemPinView = SettingCreateUserContentView.this.getSettingItemView(2);
                if (authPinView != null) {
                    ((SettingTextItemLayout) authPinView).updateText();
                }
                if (systemPinView != null) {
                    ((SettingTextItemLayout) systemPinView).updateText();
                }
                // Without a parent layout the menu is not reloaded, but the success message is
                // still shown.
                SettingsContentLayout layout = SettingCreateUserContentView.this.getContentLayout();
                if (layout == null) {
                    Logger.error("SettingCreateUserContentView", "Parent layout is null, failed to reload menu subcategory layout");
                } else {
                    layout.getParentFragment().selectMenuItem(SettingsType.USER, null);
                }
                SettingCreateUserContentView.this.showCreateResult(true);
            }

            // Any failure of the profile request only shows the add-user error; the fields keep
            // their current values.
            @Override
            public void onFailure(Throwable exception) {
                SettingCreateUserContentView.this.showCreateResult(false);
            }
        }).execute();
    }

    private void showCreateResult(boolean success) {
        if (success) {
            notifyParentMessage(TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_SUCCESS);
        } else {
            showError(TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER_ERROR);
        }
    }
}
