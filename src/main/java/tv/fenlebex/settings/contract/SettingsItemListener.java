package tv.fenlebex.settings.contract;

import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;

/**
 * Hears that a first-level settings menu row was chosen.
 */
public interface SettingsItemListener {
    void onItemSelected(SettingsMenuSubcategoryLayout subcategory);
}
