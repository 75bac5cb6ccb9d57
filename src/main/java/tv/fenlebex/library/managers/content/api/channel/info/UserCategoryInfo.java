/*
 * Holds a user's own version of a category: an id, an optional name and an optional ordered list
 * of channel ids, all read from JSON by Gson. UserChannelCategory uses these values in place of
 * the CategoryInfo values when they are not null.
 */
package tv.fenlebex.library.managers.content.api.channel.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class UserCategoryInfo implements Serializable {
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    @SerializedName("channelIds")
    private List<String> channelIds;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getChannelIds() {
        return channelIds;
    }

    @Override
    public String toString() {
        // Prints NULL for a missing list; otherwise it prints Array[...] with each id followed by
        // a comma.
        String channels = "NULL";
        if (channelIds != null) {
            channels = "Array[";
            for (String s : channelIds) {
                channels += s + ", ";
            }
            channels += "]";
        }

        return String.format(Locale.US, "UserCategoryInfo [id: %d, name: %s, channelIds: %s]",
                             id, name, channels);
    }
}
