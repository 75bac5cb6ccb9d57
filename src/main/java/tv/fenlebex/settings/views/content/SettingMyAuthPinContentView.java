/*
 * Builds a one-row settings list that shows the logged-in user's authentication PIN. If no user is
 * logged in, the same row shows the localized general error text instead, and the exception
 * message is logged. In both cases the list holds one item under the same label.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.utils.strings.TextKey;

public class SettingMyAuthPinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    public SettingMyAuthPinContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        final List<SettingItem> settings = new ArrayList<>();

        try {

            UserProfile userProfile = UserManager.getInstance().getLoggedInUser();

            // The PIN is read once, when the list is built, and passed as a plain string.
            settings.add(
                    new PinSettingItem(
                            TextKey.BEETV_SETTINGS_ITEM_SECURITY_MY_AUTH_PIN_DISPLAY_TEXT,
                            userProfile.getAuthPin()
                    )
            );

        } catch (NoUserLoggedInException e) {
            // Uses the same label key as the success path, so only the value differs between the
            // two cases.
            settings.add(
                    new PinSettingItem(
                            TextKey.BEETV_SETTINGS_ITEM_SECURITY_MY_AUTH_PIN_DISPLAY_TEXT,
                            LocalizationManager.getInstance().get(
                                    TextKey.BEETV_GENERAL_ERROR,
                                    String.class
                            )
                    )
            );

            Logger.error("SettingMyAuthPinContentView", e.getMessage());
        }

        return settings;
    }
}
