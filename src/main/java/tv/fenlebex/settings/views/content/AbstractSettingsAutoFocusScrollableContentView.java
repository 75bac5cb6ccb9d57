package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.View;

/**
 * Scrollable settings page that can move focus to its first row as soon as it is shown.
 */
public abstract class AbstractSettingsAutoFocusScrollableContentView extends AbstractSettingsScrollableContentView {

    private boolean focusOnShown = false;

    protected AbstractSettingsAutoFocusScrollableContentView(Context context) {
        super(context);
    }

    /**
     * Focus goes to the first row once this page is attached to the window.
     */
    public void setFocusOnShown() {
        focusOnShown = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (focusOnShown) {
            post(new Runnable() {
                @Override
                public void run() {
                    View firstItem = getSettingItemView(0);
                    if (firstItem != null) {
                        firstItem.requestFocus();
                    }
                }
            });
        }
    }
}
