package tv.fenlebex.library.managers.user.impl.response.channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The channels hidden from a profile (parental control).
 */
public class HiddenChannelsResponse {

    @SerializedName("hiddenChannels")
    private List<String> hiddenChannels;

    public List<String> getHiddenChannels() {
        return hiddenChannels;
    }
}
