/*
 * Holds one channel category as read by Gson from the keys named in its SerializedName
 * annotations: the id, the name, an optional parent, the layout flags, the channel type and the
 * ordered channel ids. Only getters are exposed, so the values cannot be changed after
 * deserialization. UserChannelCategory uses this as the base data and lays the user's own category
 * values over it.
 */
package tv.fenlebex.library.managers.content.api.channel.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.library.managers.content.api.channel.ChannelType;

public class CategoryInfo implements Serializable {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    /**
     * A null parent marks a top-level category, which is the only case
     * UserChannelCategory.hasParent tests.
     */
    @SerializedName("parentId")
    private Long parentId;

    @SerializedName("reorderable")
    private boolean reorderable;

    @SerializedName("resizable")
    private boolean resizable;

    @SerializedName("channelIds")
    private List<String> channelIds;

    @SerializedName("leaf")
    private boolean leaf;

    @SerializedName("type")
    private ChannelType type;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isReorderable() {
        return reorderable;
    }

    public boolean isResizable() {
        return resizable;
    }

    public List<String> getChannelIds() {
        return channelIds;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public ChannelType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Builds the id list by hand so that a null list prints as NULL, and ids a and b print as
        // Array[a, b, ].
        String channels = "NULL";
        if (channelIds != null) {
            channels = "Array[";
            for (String s : channelIds) {
                channels += s + ", ";
            }
            channels += "]";
        }

        return String.format(Locale.US, "UserCategoryInfo [id: %d, name: %s, type: %s, parent: %d, reorderable: %b, resizable: %b, leaf: %b, channelIds: %s]",
                             id, name, type, parentId, reorderable, resizable, leaf, channels);
    }
}
