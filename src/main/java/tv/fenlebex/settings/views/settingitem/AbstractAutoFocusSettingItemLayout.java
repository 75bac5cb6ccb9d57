/*
 * Implements focusContent by handing focus to the view a subclass returns from getActionView. When
 * that view is null, the call does nothing, and focus stays wherever it was.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.view.View;

import tv.fenlebex.settings.item.field.SettingItem;

/**
 * Setting row whose focus goes straight to its control (the action view).
 */
public abstract class AbstractAutoFocusSettingItemLayout extends AbstractSettingItemLayout {

    public AbstractAutoFocusSettingItemLayout(Context context, int layout, SettingItem model) {
        super(context, layout, model);
    }

    @Override
    protected void focusContent() {
        View actionView = getActionView();
        if (actionView != null) {
            actionView.requestFocus();
        }
    }

    /**
     * May return null; focusContent then skips the focus request.
     */
    protected abstract View getActionView();
}
