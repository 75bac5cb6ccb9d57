package tv.fenlebex.mainMenu;

import android.content.Context;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.mycontent.MyContentFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the My Content module
 *
 */
public class MyContentMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public MyContentMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_MY_CONTENT;
    }

    /**
     * Decided on each call, so changing local.client.recordings.V2_ENABLED affects the next launch
     * without rebuilding the item.
     */
    @Override
    public Class<? extends AbstractFragment> getMainContentFragmentClass() {
        if (isRecordingsV2Enabled()) {
            // Fully qualified because its simple name clashes with the imported MyContentFragment
            // used as the fallback.
            return tv.fenlebex.mycontent.v2.tabs.MyContentFragment.class;
        }

        return MyContentFragment.class;
    }

    /**
     * Checks if Recordings V2 is enabled
     *
     * @return true if v2 is enabled; false otherwise
     */
    public static boolean isRecordingsV2Enabled() {
        // Static so the flag can be checked without a menu item instance.
        return ConfigurationManagerImpl.getInstance().get("local.client.recordings.V2_ENABLED", Boolean.class);
    }

    @Override
    protected int getFocusedImageThemeKey() {
        return R.drawable.menu_my_content_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_my_content_icon;
    }
}
