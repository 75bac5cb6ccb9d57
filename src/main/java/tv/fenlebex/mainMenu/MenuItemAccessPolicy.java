package tv.fenlebex.mainMenu;

/**
 * Determines if and how a {@link AbstractMenuItemView} should be used within the main menu.
 *
 */
public interface MenuItemAccessPolicy {

    /**
     * Checks if a menu item should be hidden from the UI. Based on this the item won't be enqueued into the menu & won't be visible
     * into the UI
     *
     * @param menuItemId The menu item's id request to hide or not
     *
     * @return true if menu item is to be hidden; false otherwise
     */
    boolean isHidden(String menuItemId);

    /**
     * Checks if a menu item should be enabled or disabled. Based on this value's evaluation the menu item will be selectable or not.
     *
     * @param menuItemId The id of the menu item being checked
     *
     * @return true if menu item is enabled; false otherwise
     */
    boolean isEnabled(String menuItemId);

    /**
     * Checks if a menu item is allowed to be shown or not
     *
     * @param typeOfMenuItem The class type of the menu item requesting to be shown
     * @param menuItemIndex The index of the menu item being checked
     * @return true if menu item should be shown; false otherwise
     */
    boolean isAllowed(Class<? extends AbstractMenuItemView> typeOfMenuItem, int menuItemIndex);
}
