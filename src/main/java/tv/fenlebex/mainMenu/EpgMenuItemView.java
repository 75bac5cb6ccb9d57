/*
 * Supplies the EPG entry of the main menu: its title key, plain and focused icon drawables, and a
 * content fragment chosen by a configuration flag.
 */
package tv.fenlebex.mainMenu;

import android.content.Context;

import androidx.fragment.app.Fragment;

import tv.fenlebex.epg.EpgBaseFragment;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Specific implementation of the menu item for the EPG module
 *
 */
public class EpgMenuItemView extends AbstractContentMenuItemView {

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public EpgMenuItemView(Context context) {
        super(context);
    }

    @Override
    protected TextKey getTitleLocalizationKey() {
        return TextKey.BEETV_MAIN_MENU_ITEM_EPG;
    }

    @Override
    public Class<? extends Fragment> getMainContentFragmentClass() {
        // The flag is read on every call rather than stored, so a configuration change affects the
        // next launch; true picks EpgBaseFragment, otherwise EpgFragment is returned.
        if (ConfigurationManagerImpl.getInstance().get("local.client.epg.V2_ENABLED", Boolean.class)) {
            return EpgBaseFragment.class;
        }

        return EpgFragment.class;
    }

    @Override
    protected int getFocusedImageThemeKey() {
        // Used when focus is gained, and also while the item is selected, even when it is
        // unfocused.
        return R.drawable.menu_epg_icon_focused;
    }

    @Override
    protected int getImageThemeKey() {
        return R.drawable.menu_epg_icon;
    }
}
