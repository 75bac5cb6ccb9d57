package tv.fenlebex.myapps;

/**
 * Represents the different {@link MyAppsFragment2} categories
 */
public enum MyAppsCategoryType {
    /**
     * Constant names are passed to fragments as strings under "CATEGORY_TYPE", so renaming one
     * changes that stored value.
     */
    ALL,
    FAVORITES
}
