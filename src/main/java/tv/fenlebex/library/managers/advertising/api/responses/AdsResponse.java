/*
 * Wrapper that Gson fills from the ads response body; getAds returns null when the body has no ads
 * key.
 */
package tv.fenlebex.library.managers.advertising.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import tv.fenlebex.library.managers.advertising.api.ads.Advertisement;

/**
 * {"ads": [...]} from target-advertising/ads.
 */
public class AdsResponse {

    @SerializedName("ads")
    private List<Advertisement> ads;

    public List<Advertisement> getAds() {
        return ads;
    }
}
