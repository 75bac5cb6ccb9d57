/*
 * Supplies the dashboard entry of the main menu: its title key, plain and focused icon drawables,
 * and DashboardFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.home.DashboardFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Dashboard module
 *
 */
public class HomeMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public HomeMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        // Resolved while the base constructor inflates the layout, and again on each
        // language-change event to retext the title.
        return TextKey.BEETV_MAIN_MENU_ITEM_HOME;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return DashboardFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_dashboard_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        // Used by the unfocused styling only while the item is not selected; focused or selected
        // styling uses the focused drawable.
        return R.drawable.menu_dashboard_icon;
    }
}
