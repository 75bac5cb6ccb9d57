package tv.fenlebex.settings.contract;

import tv.fenlebex.settings.views.menu.SettingsMenuCategoryLayout;
import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;

/**
 * Hears that a row of a settings menu category was chosen.
 */
public interface SettingsCategoryListener {
    void onSubcategorySelected(SettingsMenuCategoryLayout category, SettingsMenuSubcategoryLayout subcategory);
}
