/*
 * One amount with its currency, currency symbol and a float value; PriceInfo uses it both for
 * money prices and for pay-point prices, and PriceInfoMapper copies all three fields unchanged.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Price implements Serializable {
    @SerializedName("currency")
    private String currency;
    @SerializedName("currencySymbol")
    private String currencySymbol;
    @SerializedName("value")
    private Float value;

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public Float getValue() {
        return value;
    }
}
