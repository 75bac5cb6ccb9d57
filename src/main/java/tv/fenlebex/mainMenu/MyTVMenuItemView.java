/*
 * Supplies the MyTV entry of the main menu: its title key, plain and focused icon drawables, and
 * MyTvFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.mytv.MyTvFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the MyTV module
 *
 */
public class MyTVMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public MyTVMenuItemView(Context context) {
        // Selection broadcasts select this item only when their data equals this class's fully
        // qualified name, so that name acts as its key in the menu.
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_MY_TV;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return MyTvFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_whatson_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_whatson_icon;
    }
}
