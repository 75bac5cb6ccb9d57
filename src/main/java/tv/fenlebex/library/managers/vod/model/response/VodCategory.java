/*
 * One node of the VOD category tree as decoded from JSON, with its own subcategories and
 * optionally the content items filed under it. CategoryMapper walks the subcategories recursively,
 * while CategoryContentsMapper reads only contentConnection.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VodCategory implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("tag")
    private String tag;
    @SerializedName("poster")
    private String poster;
    @SerializedName("ageRating")
    private Integer ageRating;
    /**
     * The JSON key isLeaf fills this field; CategoryMapper copies it but still maps whatever
     * subcategories are present.
     */
    @SerializedName("isLeaf")
    private Boolean leaf;
    @SerializedName("subcategories")
    private List<VodCategory> subcategories = null;
    /**
     * Stays null when the reply omits the key; CategoryContentsMapper needs it set.
     */
    @SerializedName("contentConnection")
    private ContentsWrapper contentConnection = null;

    public List<VodCategory> getSubcategories() {
        return subcategories;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getPoster() {
        return poster;
    }

    public Integer getAgeRating() {
        return ageRating;
    }

    public Boolean isLeaf() {
        return leaf;
    }

    public ContentsWrapper getContentConnection() {
        return contentConnection;
    }
}
