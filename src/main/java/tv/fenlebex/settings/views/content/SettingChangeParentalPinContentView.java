/*
 * Overrides the three hooks of SettingChangePinContentView: the text keys for the first step,
 * typing the new PIN, and the second step, retyping it, and getSavePinType, which returns
 * PinType.PARENTAL. The step flow itself comes from the parent class.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;

import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Sets the parental PIN through the same two-step entry as the system PIN.
 */
public class SettingChangeParentalPinContentView extends SettingChangePinContentView {

    public SettingChangeParentalPinContentView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getFirstStepLocalizationKey() {
        return TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PARENTAL_PIN_TYPE_NEW;
    }

    @Override
    protected TextKey getSecondStepLocalizationKey() {
        return TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PARENTAL_PIN_RETYPE_NEW;
    }

    @Override
    protected PinType getSavePinType() {
        return PinType.PARENTAL;
    }
}
