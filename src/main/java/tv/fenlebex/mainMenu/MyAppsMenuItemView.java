/*
 * Supplies the apps entry of the main menu: its title key, plain and focused icon drawables, and
 * MyAppsFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.myapps.MyAppsFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the MyApps module
 *
 */
public class MyAppsMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public MyAppsMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_MY_APPS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        // The narrowed return type still satisfies the base signature, because a class of an
        // AbstractFragment subtype is also a class of a Fragment subtype.
        return MyAppsFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_apps_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_apps_icon;
    }
}
