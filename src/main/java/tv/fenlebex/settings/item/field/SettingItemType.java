package tv.fenlebex.settings.item.field;

/**
 * Kind of second-level setting row; decides which row layout shows an item.
 */
public enum SettingItemType {
    EDIT_TEXT,
    RADIO,
    SWITCH,
    DROPDOWN,
    DATE_SELECT,
    PIN_EDIT_TEXT,
    DELETE,
    TEXT,
    BUTTON,
    NUMBER_SELECT
}
