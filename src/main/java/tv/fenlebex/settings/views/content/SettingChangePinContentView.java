/*
 * Security page with one PIN entry row whose two prompts come from overridable keys. A submitted
 * PIN goes to UserManager.requestPin on a background task, with the type from getSavePinType. The
 * fragment's progress is shown first. It is then replaced by a success message, or hidden before
 * an error toast. Overriding the three protected methods reuses the flow for another PIN type.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.contract.callback.TextInputListener;
import tv.fenlebex.settings.item.field.PinEditTextSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.utils.strings.TextKey;

public class SettingChangePinContentView extends AbstractSettingsAutoFocusScrollableContentView {

    public SettingChangePinContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        List<SettingItem> settingItems = new ArrayList<>();
        SettingItem newPinItem = new PinEditTextSettingItem(
                getFirstStepLocalizationKey(),
                getSecondStepLocalizationKey(),
                new TextInputListener() {
            @Override
            public void onTextSubmitted(String newValue, EditText inputText) {
                savePin(newValue);
            }
        });
        settingItems.add(newPinItem);

        return settingItems;
    }

    private void savePin(final String pin) {
        notifyParentNext();
        new BackgroundTask<Boolean>(new Task() {
            @Override
            public Object run() throws Exception {
                return save();
            }

            // Yields true only when requestPin returns without throwing; any exception propagates
            // out of run instead.
            public Boolean save() throws Exception {
                UserManager.getInstance().requestPin(pin, getSavePinType());
                return true;
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((Boolean) result);
            }

            public void handleResult(Boolean state) {
                showPinResult(state);
            }

            @Override
            public void onFailure(Throwable exception) {
                showPinResult(false);
            }
        }).execute();
    }

    /**
     * Success replaces the fragment's progress with the success text. Failure hides the progress
     * and shows the error toast.
     */
    private void showPinResult(boolean result) {
        if(result) {
            notifyParentMessage(TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_SUCCESS);
        } else {
            showError(TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_ERROR);
        }
    }

    protected TextKey getFirstStepLocalizationKey() {
        return TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_TYPE_NEW;
    }

    protected TextKey getSecondStepLocalizationKey() {
        return TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN_RETYPE_NEW;
    }

    /**
     * Defaults to the system PIN. A subclass returns another PinType to change a different PIN
     * through the same screen.
     */
    protected PinType getSavePinType() {
        return PinType.SYSTEM;
    }
}
