/*
 * Merges a category's server data (CategoryInfo) with the user's version (UserCategoryInfo). The
 * title and channel list come from the user side when present; everything else comes from the
 * server side. The add, remove and move operations edit whichever list getChannelIds returns, so
 * they change the user's list if it exists and the server category's list otherwise.
 */
package tv.fenlebex.library.managers.content.api.channel.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.info.CategoryInfo;
import tv.fenlebex.library.managers.content.api.channel.info.UserCategoryInfo;

public class UserChannelCategory implements Serializable {
    @SerializedName("categoryInfo")
    private CategoryInfo categoryInfo;
    @SerializedName("userCategoryInfo")
    private UserCategoryInfo userCategoryInfo;

    public UserChannelCategory(CategoryInfo categoryInfo, UserCategoryInfo userCategoryInfo) {
        this.categoryInfo = categoryInfo;
        this.userCategoryInfo = userCategoryInfo;
    }

    public Long getId() {
        return categoryInfo.getId();
    }

    public String getTitle() {
        // Unlike UserChannel.getChannelName, an empty user name is returned as it is; only null
        // falls back.
        if (userCategoryInfo == null || userCategoryInfo.getName() == null) {
            return categoryInfo.getName();
        } else {
            return userCategoryInfo.getName();
        }
    }

    /**
     * Removes the first match before inserting, so position indexes the list without the channel.
     * For [a, b, c], moving a to 2 first gives [b, c] and then [b, c, a]. An id not in the list is
     * simply inserted.
     */
    public void moveChannel(String channelId, int position) {
        getChannelIds().remove(channelId);
        getChannelIds().add(position, channelId);
    }

    /**
     * Appends without checking for an existing entry, so the same id can appear twice.
     */
    public void addChannel(String channelId) {
        getChannelIds().add(channelId);
    }

    public void removeChannel(String channelId) {
        getChannelIds().remove(channelId);
    }

    public boolean hasParent() {
        return categoryInfo.getParentId() != null;
    }

    public Long getParentId() {
        return categoryInfo.getParentId();
    }

    public boolean isLeaf() {
        return categoryInfo.isLeaf();
    }

    public boolean isReorderable() {
        return categoryInfo.isReorderable();
    }

    public boolean isResizable() {
        return categoryInfo.isResizable();
    }

    public ChannelType getType() {
        return categoryInfo.getType();
    }

    public List<String> getChannelIds() {
        if (userCategoryInfo != null && userCategoryInfo.getChannelIds() != null) {
            return userCategoryInfo.getChannelIds();
        }
        return categoryInfo.getChannelIds();
    }

    @Override
    public String toString() {
        // Needs a non-null channel list from at least one side, because size is called on it.
        return String.format("UserChannelCategory [id: %d, title: %s, num of channels: %d, leaf: %b]", getId(), getTitle(), getChannelIds().size(), isLeaf());
    }
}
