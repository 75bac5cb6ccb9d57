package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The price of a price item: an amount in a currency, or in pay points. An amount of 0 is free.
 */
public class Price implements Serializable {

    @SerializedName("type")
    private PriceType type;

    @SerializedName("currency")
    private String currency;

    @SerializedName("amount")
    private Double amount;

    public PriceType getType() {
        return type;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getAmount() {
        return amount;
    }

    public boolean isFree() {
        return amount != null && amount == 0;
    }

    @Override
    public String toString() {
        return "Price [type=" + type + ", currency=" + currency + ", amount=" + amount + "]";
    }
}
