/*
 * Carries a RADIO row's two option label keys, the option that starts selected and the
 * IntSelectListener for choices. Both option texts are translated on each getter call, and a null
 * key gives null; selectedOption is stored as passed, with no check that it is 1 or 2.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.callback.IntSelectListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Row with two exclusive options, numbered 1 and 2.
 */
public class RadioSettingItem extends SettingItem {

    private TextKey firstOption;
    private TextKey secondOption;
    private int selectedOption;
    private IntSelectListener listener;

    public RadioSettingItem(TextKey title, TextKey firstOption, TextKey secondOption, int selectedOption, IntSelectListener listener) {
        super(title, SettingItemType.RADIO);
        this.firstOption = firstOption;
        this.secondOption = secondOption;
        this.selectedOption = selectedOption;
        this.listener = listener;
    }

    public String getFirstOptionText() {
        return translate(firstOption);
    }

    public String getSecondOptionText() {
        return translate(secondOption);
    }

    /**
     * Always the constructor's value, since this class has no setter for it.
     */
    public int getSelectedOption() {
        return selectedOption;
    }

    public IntSelectListener getListener() {
        return listener;
    }
}
