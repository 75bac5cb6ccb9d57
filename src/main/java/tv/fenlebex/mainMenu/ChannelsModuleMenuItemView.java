/*
 * Supplies the channels entry of the main menu: its localized title key, plain and focused icon
 * drawables, and ChannelsMenuFragment as the content to launch, while the base class does the
 * inflating, focus and selection styling.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.channelsModule.ChannelsMenuFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the Channels module
 *
 */
public class ChannelsModuleMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public ChannelsModuleMenuItemView(Context context) {
        // The base constructor already calls getTitleLocalizationKey while inflating, before this
        // body runs, so these overrides return constants and read no subclass fields.
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_CHANNELS;
    }

    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        return ChannelsMenuFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_channels_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_channels_icon;
    }
}
