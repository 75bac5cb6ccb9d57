/*
 * Settings page whose rows sit in a padded vertical list inside a ScrollView, with the items
 * supplied by the subclass through getSettingItems.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import tv.fenlebex.settings.item.field.SettingItem;
import tv.fasternet.stb.R;

public abstract class AbstractSettingsScrollableContentView extends AbstractSettingsContentView {

    private LinearLayout settingsLayout;

    protected AbstractSettingsScrollableContentView(Context context) {
        // getSettingItems runs here, after the base constructor but before any subclass field
        // initializer or constructor body, so an override can't rely on state those set.
        super(context);
        View scrollView = createScrollView();
        addView(scrollView);
    }

    private View createScrollView() {
        // buildSettingLayout also stores this list in the base class, so both fields name the same
        // LinearLayout.
        settingsLayout = buildSettingLayout(getSettingItems());

        int padding = getResources().getDimensionPixelSize(R.dimen.settings_fragment_content_vertical_padding);
        settingsLayout.setPadding(0, padding ,0, padding);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(settingsLayout);
        return scrollView;
    }

    protected LinearLayout getSettingLayout() {
        return settingsLayout;
    }

    @Override
    protected void addItemView(View itemView) {
        // Extra views join the scrolled row list and scroll with the rows.
        settingsLayout.addView(itemView);
    }

    protected abstract List<SettingItem> getSettingItems();
}
