/*
 * Holds a TEXT row whose content is either fixed or comes from a Task<String>. With fixed text,
 * currentText starts equal to it and textLoader stays null; with a loader, text and currentText
 * both start null and getCurrentText returns null until setValue stores a value.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Read-only text row. The text is given, or loaded by a task when the row is shown.
 */
public class PinSettingItem extends SettingItem {

    private String text;
    private Task<String> textLoader;
    private String currentText;

    public PinSettingItem(TextKey title, String text) {
        super(title, SettingItemType.TEXT);
        this.text = text;
        this.currentText = text;
    }

    public PinSettingItem(TextKey title, Task<String> textLoader) {
        super(title, SettingItemType.TEXT);
        this.textLoader = textLoader;
    }

    public String getText() {
        return text;
    }

    public Task<String> getTextLoader() {
        return textLoader;
    }

    public String getCurrentText() {
        return currentText;
    }

    public void setValue(String value) {
        this.currentText = value;
    }
}
