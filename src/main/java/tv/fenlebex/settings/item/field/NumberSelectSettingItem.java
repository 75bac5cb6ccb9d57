/*
 * Stores a NUMBER_SELECT row's starting value, its bounds and the IntSelectListener, all fixed at
 * construction with no setters. The constructor checks nothing, so keeping value between minValue
 * and maxValue, and minValue not above maxValue, is left to whoever builds the item.
 */
package tv.fenlebex.settings.item.field;

import tv.fenlebex.settings.contract.callback.IntSelectListener;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Row that picks a number between a minimum and a maximum.
 */
public class NumberSelectSettingItem extends SettingItem {

    private int value;
    private int minValue;
    private int maxValue;
    private IntSelectListener listener;

    public NumberSelectSettingItem(TextKey title, int value, int minValue, int maxValue, IntSelectListener listener) {
        super(title, SettingItemType.NUMBER_SELECT);
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public IntSelectListener getListener() {
        return listener;
    }
}
