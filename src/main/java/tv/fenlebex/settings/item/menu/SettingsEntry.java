/*
 * Holds one settings menu entry: display text, a SettingsType that picks the content view, and
 * optionally a text key, user id and PinType. Entries built from a TextKey get their text from
 * LocalizationManager and have no user id. Entries built from a plain string carry a user id and
 * no key.
 */
package tv.fenlebex.settings.item.menu;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Holds data for settings item entry in menu.
 */
public class SettingsEntry {

    private TextKey category;
    private String value;
    private SettingsType callback;
    /**
     * Boxed so that entries built from a TextKey can report null.
     */
    private Long userId;
    private PinType user;

    public SettingsEntry(TextKey category, SettingsType callback) {
        this(category, callback, null);
    }

    public SettingsEntry(TextKey category, SettingsType callback, PinType user) {
        // The label is resolved once, here, so it stays in the language that was active at
        // construction.
        this.value = LocalizationManager.getInstance().get(category, String.class);
        this.category = category;
        this.callback = callback;
        this.userId = null;
        this.user = user;
    }

    public SettingsEntry(String value, SettingsType callback, long userId) {
        this.value = value;
        this.category = null;
        this.callback = callback;
        // This constructor leaves user null, so hasUser returns false for such entries.
        this.userId = userId;
    }

    public SettingsEntry(String value, SettingsType callback, long userId, PinType user) {
        this.value = value;
        this.category = null;
        this.callback = callback;
        this.userId = userId;
        this.user = user;
    }

    public String getValue() {
        return value;
    }

    public SettingsType getCallback() {
        return callback;
    }

    public TextKey getCategory() {
        return category;
    }

    public Long getUserId() {
        return userId;
    }

    public PinType getUser() {
        return user;
    }

    /**
     * True only when a PinType was supplied. SettingsContentLayout uses this to decide whether to
     * record the entry's type.
     */
    public boolean hasUser() {
        return (user != null);
    }
}
