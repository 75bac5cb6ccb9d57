/*
 * Holds a recording quota that Gson reads as a limit and a free amount, and formats both for
 * display. toString treats the values as seconds and takes the translated joining text from the
 * LocalizationManager singleton.
 */
package tv.fenlebex.library.managers.content.api.recording.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.MessageKey;

public class RecordingQuota2 implements Serializable {

    @SerializedName("limit")
    private long limit;

    @SerializedName("free")
    private long free;

    public RecordingQuota2() {
    }

    public long getLimit() {
        return limit;
    }

    public long getFree() {
        return free;
    }

    /**
     * Formats the quota as the free time, the translated "left of" text and the limit,
     * each time as hours and, if any, minutes.
     */
    @Override
    public String toString() {
        // Example: limit 7 500 gives 2 hours with a remainder of 300, so 5 minutes. Free 3 630
        // gives 1 hour with a remainder of 30, which is under a minute, so minuteFree stays 0. The
        // result is "1h ", the text, then " 2h 5m ", always with a trailing space.
        int hourLimit = (int) (getLimit() / 3600);
        int minuteLimit = 0;
        if ((getLimit() % 3600) % 3600 > 0) {
            minuteLimit = (int) ((getLimit() % 3600) / 60);
        }
        int hourFree = (int) (getFree() / 3600);
        int minuteFree = 0;
        if ((getFree() % 3600) % 3600 > 0) {
            minuteFree = (int) ((getFree() % 3600) / 60);
        }
        StringBuilder result = new StringBuilder();
        result.append(hourFree);
        result.append("h ");
        if (minuteFree > 0) {
            result.append(minuteFree);
            result.append("m ");
        }
        result.append(LocalizationManager.getInstance().translate(MessageKey.BEETV_MY_CONTENT_QUOTA_LEFT_OF.getKey()));
        result.append(" ");
        result.append(hourLimit);
        result.append("h ");
        if (minuteLimit > 0) {
            result.append(minuteLimit);
            result.append("m ");
        }

        return result.toString();

    }
}
