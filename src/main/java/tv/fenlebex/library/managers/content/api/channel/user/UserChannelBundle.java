/*
 * Pairs one UserChannel with the UserChannelCategory it belongs to, so both travel together as a
 * single serializable object with Gson key names. It holds only the two references passed to the
 * constructor and returns them unchanged.
 */
package tv.fenlebex.library.managers.content.api.channel.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserChannelBundle implements Serializable {

    @SerializedName("userChannel")
    private UserChannel userChannel;

    @SerializedName("userChannelCategory")
    private UserChannelCategory userChannelCategory;

    public UserChannelBundle(UserChannel userChannel, UserChannelCategory userChannelCategory) {
        this.userChannel = userChannel;
        this.userChannelCategory = userChannelCategory;
    }

    public UserChannel getUserChannel() {
        return userChannel;
    }

    public UserChannelCategory getUserChannelCategory() {
        return userChannelCategory;
    }
}
