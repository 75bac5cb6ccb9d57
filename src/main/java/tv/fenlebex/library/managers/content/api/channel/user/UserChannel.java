/*
 * Combines a channel's server data (ChannelInfo) with the user's overrides (UserChannelInfo) into
 * a single view of the channel. The name and number come from the user data when set and from the
 * channel otherwise. The capability checks combine the channel's flags with LicenseManager
 * licenses and, for instant recording, with the EPG's current program. The user data may be null,
 * but the channel data is dereferenced directly, so callers can test hasChannelInfo first.
 */
package tv.fenlebex.library.managers.content.api.channel.user;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo2;
import tv.fenlebex.library.managers.content.api.channel.info.ChannelInfo;
import tv.fenlebex.library.managers.content.api.channel.info.UserChannelInfo;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.Logger;

public class UserChannel implements Serializable {
    @SerializedName("userChannelInfo")
    private UserChannelInfo userChannelInfo;
    @SerializedName("channelInfo")
    private ChannelInfo channelInfo;

    public UserChannel(UserChannelInfo userChannelInfo, ChannelInfo channelInfo) {
        this.userChannelInfo = userChannelInfo;
        this.channelInfo = channelInfo;
    }

    public String getChannelName() {
        // An empty user name counts as unset, so a user name of "" returns the channel's own name.
        if (userChannelInfo == null || userChannelInfo.getName() == null || userChannelInfo.getName().isEmpty()) {
            return channelInfo.getName();
        } else {
            return userChannelInfo.getName();
        }
    }

    public String getChannelId() {
        return channelInfo.getId();
    }

    public String getUid() {
        return channelInfo.getUid();
    }

    public Integer getNumber() {
        // A null custom number falls back to the channel's int number, which is autoboxed.
        if (userChannelInfo == null || userChannelInfo.getNumber() == null) {
            return channelInfo.getNumber();
        }
        return userChannelInfo.getNumber();
    }

    public void loadIcon(View imageView, ImageCallback callBack) {
        channelInfo.loadIcon(imageView, callBack);
    }

    public void loadPoster(View imageView, ImageCallback callBack) {
        channelInfo.loadPoster(imageView, callBack);
    }

    public String getIconUrl() {
        return channelInfo.getIcon();
    }

    public boolean isHd() {
        return channelInfo.isHd();
    }

    /**
     * A license lookup that throws is logged and treated as no license. The result is true only
     * when both the EPGPVR license and the channel's program-recordable flag are present.
     */
    public boolean canRecordPrograms() {
        boolean ret = false;
        try {
            ret = LicenseManager.getInstance().hasLicense(LicenseType.EPGPVR);
        } catch (Exception e) {
            Logger.error("UserChannel", "error retreiving license status for EPGPVR, assuming user doesn't have license for program recordings");
        }

        ret = ret && channelInfo.isProgramRecordable();
        return ret;
    }

    public boolean canInstantRecord() {
        // The channel flag is checked first, then the INSTANTPVR license; an exception in the
        // license lookup also returns false.
        if(!channelInfo.isInstantRecordable()) return false;

        try {
            if(!LicenseManager.getInstance().hasLicense(LicenseType.INSTANTPVR)) return false;
        } catch (Exception e){
            Logger.error("UserChannel", "error retreiving license status for INSTANTPVR, assuming user doesn't have license for instant pvr");
            return false;
        }

        // A barred program currently on air cannot be recorded
        try {
            // Unlike the license check, a failed EPG lookup is only logged and does not block
            // recording. Only a current program that is known to be barred returns false.
            Program currentProgram = EpgManager.getInstance().getCurrentProgram(getChannelId());
            if (currentProgram != null && currentProgram.isBarred()) {
                return false;
            }
        } catch (Exception e) {
            Logger.warn("UserChannel", "Exception while fetching current program on  channel " + getChannelId() + ": " + e.getMessage());
        }

        return true;
    }

    /**
     * Follows the same pattern as canRecordPrograms, using the TIMESHIFTING license and the
     * channel's timeshift flag.
     */
    public boolean canTimeshift() {
        boolean ret = false;
        try {
            ret = LicenseManager.getInstance().hasLicense(LicenseType.TIMESHIFTING);
        } catch (Exception e) {
            Logger.error("UserChannel", "error retreiving license status for TIMESHIFTING, assuming user doesn't have license for timeshift");
        }
        ret = ret && channelInfo.isTimeshift();
        return ret;
    }

    /**
     * A channel with no user data is never hidden.
     */
    public boolean isParentalHidden() {
        if (userChannelInfo != null) {
            return userChannelInfo.isParentalHidden();
        }
        return false;
    }

    public Integer getAgeRating() {
        return channelInfo.getAgeRating();
    }

    public ChannelType2 getType() {
        return channelInfo.getType();
    }

    public ChannelInfo2 getEpgData() {
        return channelInfo.getEpg();
    }

    /**
     * Does nothing when there is no user data, so the flag cannot be set on such a channel.
     */
    public void setParentalHidden(boolean parentalHidden) {
        if (userChannelInfo != null) {
            userChannelInfo.setParentalHidden(parentalHidden);
        }
    }

    public UserChannelInfo getUserChannelInfo() {
        return userChannelInfo;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public boolean hasChannelInfo() {
        return channelInfo != null;
    }
}
