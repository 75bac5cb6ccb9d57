/*
 * Supplies the promotions entry of the main menu: its title key, plain and focused icon drawables,
 * and PromotionsFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.promotions.PromotionsFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Promotions module
 *
 */
public class PromotionsMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public PromotionsMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        // Resolved once while the base constructor inflates the layout, and again on each
        // language-change event, when the title is re-themed in bold with this key's text.
        return TextKey.BEETV_MAIN_MENU_ITEM_PROMOTIONS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return PromotionsFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_promotions_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_promotions_icon;
    }
}
