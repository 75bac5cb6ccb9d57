/*
 * Supplies the subscriptions entry of the main menu: its title key, plain and focused icon
 * drawables, and SubscriptionsMenuFragment as the content to launch.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.gallery.SubscriptionsMenuFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Subscriptions module
 *
 */
public class SubscriptionsMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public SubscriptionsMenuItemView(Context context) {
        // The base constructor registers a local selection receiver and an event bus listener; the
        // receiver is unregistered on detach and registered again on reattach.
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_SUBSCRIPTIONS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return SubscriptionsMenuFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_subscription_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_subscription_icon;
    }
}
