package tv.fenlebex.myapps;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Represents a single tab in {@link MyAppsFragment}.
 * The view is defined by {@link MyAppsCategoryType}.
 */
public class MyAppsTab {

    /**
     * The category decides both the title and the content of the tab.
     */
    private MyAppsCategoryType category;

    /**
     * Creates a new tab.
     *
     * @param category Category type of that tab
     */
    public MyAppsTab(MyAppsCategoryType category) {
        this.category = category;
    }

    /**
     * Returns the title of that tab.
     */
    public String getTitle() {
        // Titles are translated on every call, so they follow the current language. A category
        // without a case gets an empty title.
        switch (category) {
            case FAVORITES:
                return LocalizationManager.getInstance().get(TextKey.MY_APPS_CATEGORY_FAVORITES, String.class);
            case ALL:
                return LocalizationManager.getInstance().get(TextKey.MY_APPS_CATEGORY_ALL, String.class);
            default:
                return "";
        }
    }

    /**
     * Returns the category type of that tab
     */
    public MyAppsCategoryType getCategory() {
        return category;
    }
}
