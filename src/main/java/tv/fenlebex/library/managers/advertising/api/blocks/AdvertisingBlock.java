/*
 * Holds one ad break as Gson reads it from the blocks response; each field is filled from the JSON
 * key in its annotation, and with no setters nothing changes after parsing.
 */
package tv.fenlebex.library.managers.advertising.api.blocks;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.advertising.api.ads.AdvertisementType;

/**
 * An ad break: the tags it is shown for, its capacity in seconds and how it is filled.
 */
public class AdvertisingBlock implements Serializable {

    @SerializedName("id")
    private Long id;

    /**
     * A second identifier read from its own key, kept apart from id.
     */
    @SerializedName("blockId")
    private Long blockId;

    @SerializedName("tags")
    private List<String> tags;

    @SerializedName("capacity")
    private int capacity;

    @SerializedName("type")
    private AdvertisementType type;

    /**
     * Boxed, so it stays null when the JSON has no such key; it names the ad that a VIDEO_FIXED
     * block plays.
     */
    @SerializedName("fixedAdId")
    private Long fixedAdId;

    public Long getId() {
        return id;
    }

    public Long getBlockId() {
        return blockId;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getCapacity() {
        return capacity;
    }

    public AdvertisementType getType() {
        return type;
    }

    public Long getFixedAdId() {
        return fixedAdId;
    }
}
