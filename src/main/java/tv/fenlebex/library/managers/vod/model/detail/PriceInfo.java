/*
 * Holds the lowest and highest money price and the lowest and highest pay-point price, each
 * optional; PriceInfoMapper converts each present bound on its own and leaves missing ones null.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceInfo implements Serializable {
    @SerializedName("minPrice")
    private Price minPrice;
    @SerializedName("maxPrice")
    private Price maxPrice;
    @SerializedName("minPayPoints")
    private Price minPayPoints;
    @SerializedName("maxPayPoints")
    private Price maxPayPoints;

    public Price getMinPrice() {
        return minPrice;
    }

    public Price getMaxPrice() {
        return maxPrice;
    }

    public Price getMinPayPoints() {
        return minPayPoints;
    }

    public Price getMaxPayPoints() {
        return maxPayPoints;
    }
}
