/*
 * Carries a PIN_EDIT_TEXT row's two hint keys and the TextInputListener that receives the PIN. The
 * enter-PIN hint key is also passed to the parent as the row's title, so the row's title and first
 * hint show the same text.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.callback.TextInputListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Two-step PIN entry row: the PIN is typed, then typed again to confirm.
 */
public class PinEditTextSettingItem extends SettingItem {

    private TextKey enterPinHint;
    private TextKey confirmPinHint;
    private TextInputListener listener;

    public PinEditTextSettingItem(TextKey enterPinHint, TextKey confirmPinHint, TextInputListener listener) {
        super(enterPinHint, SettingItemType.PIN_EDIT_TEXT);
        this.enterPinHint = enterPinHint;
        this.confirmPinHint = confirmPinHint;
        this.listener = listener;
    }

    /**
     * Both hints are translated on each getter call, so they follow the current language; a null
     * key gives null.
     */
    public String getEnterPinHint() {
        return translate(enterPinHint);
    }

    public String getConfirmPinHint() {
        return translate(confirmPinHint);
    }

    public TextInputListener getListener() {
        return listener;
    }
}
