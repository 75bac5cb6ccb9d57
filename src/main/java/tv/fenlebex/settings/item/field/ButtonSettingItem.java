/*
 * Holds a BUTTON row's title, its button label key and the click listener handed back by
 * getClickListener. The title may be a TextKey or a plain string, picking the matching SettingItem
 * constructor.
 */
package tv.fenlebex.settings.item.field;

import android.view.View;

import tv.fenlebex.utils.strings.TextKey;

/**
 * Row with one button: its label and what a click does.
 */
public class ButtonSettingItem extends SettingItem {

    private TextKey label;
    private View.OnClickListener clickListener;

    public ButtonSettingItem(TextKey title, TextKey label, View.OnClickListener clickListener) {
        super(title, SettingItemType.BUTTON);
        this.label = label;
        this.clickListener = clickListener;
    }

    public ButtonSettingItem(String title, TextKey label, View.OnClickListener clickListener) {
        super(title, SettingItemType.BUTTON);
        this.label = label;
        this.clickListener = clickListener;
    }

    /**
     * Translated on each call, so it follows the current language; a null label key gives null.
     */
    public String getLabel() {
        return translate(label);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
