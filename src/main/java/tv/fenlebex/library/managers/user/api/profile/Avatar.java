/*
 * Holds one selectable avatar as Gson reads it: a numeric id, a name and a resource link.
 * getImageUrl returns the same link as getResourceLink, and loadImage passes that link to the
 * shared ImageCache as an AVATAR image. UserProfile.setAvatar copies the id and link from an
 * instance of this class.
 */
package tv.fenlebex.library.managers.user.api.profile;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;

public class Avatar implements Serializable {
    @SerializedName("avatarId")
    private long avatarId;

    @SerializedName("name")
    private String name;

    @SerializedName("resourceLink")
    private String resourceLink;
    public long getAvatarId() {
        return avatarId;
    }

    public String getName() {
        return name;
    }

    public String getResourceLink() {
        return resourceLink;
    }

    public String getImageUrl() {
        return resourceLink;
    }

    public void loadImage(ImageView imageView, ImageCallback imageCallback) {
        ImageCache.getInstance().loadImage(getImageUrl(), ImageType.AVATAR, imageView, imageCallback);
    }
}
