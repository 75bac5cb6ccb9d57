/*
 * Holds the IMDb rating and vote count of a content item; ContentDetailsMapper copies both into
 * the details DTO when this object is present.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImdbRating implements Serializable {
    @SerializedName("rating")
    private Double rating;
    @SerializedName("totalVotes")
    private Integer totalVotes;

    public Double getRating() {
        return rating;
    }

    public Integer getTotalVotes() {
        return totalVotes;
    }
}
