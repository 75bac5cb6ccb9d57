/*
 * Supplies the video-on-demand entry of the main menu: its title key, plain and focused icon
 * drawables, and VodBrowseFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.VodBrowseFragment;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Vod Browse module
 *
 */
public class VodBrowseMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public VodBrowseMenuItemView(Context context) {
        // Construction makes the item focusable, sizes it wrap-content wide and parent-high for a
        // LinearLayout, and starts it in the deselected style.
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_VOD;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return VodBrowseFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_vod_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_vod_icon;
    }
}
