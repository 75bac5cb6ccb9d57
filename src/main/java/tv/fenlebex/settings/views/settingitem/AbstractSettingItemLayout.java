/*
 * A base class for second-level settings rows that inflates a given layout into itself. It sets
 * the title from the model and themes the title and the separator line. It then makes the row
 * focusable. When the row gains focus it hands focus to the subclass's control through
 * focusContent.
 */
package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public abstract class AbstractSettingItemLayout extends RelativeLayout {
    protected SettingItem model;
    protected TextView titleView;
    protected View separatorView;

    /**
     * The layout must contain text_view and settings_item_separator, because both are looked up
     * and themed without a null check.
     */
    public AbstractSettingItemLayout(Context context, int layout,  SettingItem model) {
        super(context);
        this.model = model;

        inflate(getContext(), layout, this);

        titleView = findViewById(R.id.text_view);
        titleView.setText(this.model.getTitle());
        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColorKey("color-text"));
        ViewUtils.setTextStyle(titleView);
        separatorView = findViewById(R.id.settings_item_separator);
        ThemeHelper.applyTheme(separatorView, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        // The row is focusable so that focus can land on it and then be forwarded to the inner
        // control in onFocusChanged.
        this.setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Focus is forwarded only when gained, and losing focus needs no handling here. Subclasses
        // must have their control bound before focus can arrive.
        if (gainFocus) {
            focusContent();
        }
    }

    protected abstract void focusContent();
}
