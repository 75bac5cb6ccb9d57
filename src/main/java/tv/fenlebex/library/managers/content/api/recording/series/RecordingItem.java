/*
 * Wraps a RecordingInfo and forwards most queries to it, so changes made through setStart and
 * setEnd land in the wrapped object and are seen by anyone else who holds it. On top of that it
 * adds a fallback title for untitled instant recordings. It also adds two fields, recordable and
 * channelNumber, which only updateFromChannel sets and which stay false and null until it runs.
 */
package tv.fenlebex.library.managers.content.api.recording.series;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.messages.Logger;

@SuppressWarnings("UnusedDeclaration")
public class RecordingItem implements Serializable {

    @SerializedName("recordingInfo")
    private RecordingInfo recordingInfo;

    private boolean recordable;
    private Integer channelNumber;

    /**
     * The RecordingInfo is kept by reference, not copied; with a null argument every forwarding
     * getter throws NullPointerException.
     */
    public RecordingItem(RecordingInfo recording) {
        this.recordingInfo = recording;
    }

    /**
     * Builds a new Date on each call from the wrapped millisecond value.
     */
    public Date getStart() {
        return this.recordingInfo.getStart();
    }

    public void setStart(Long startTime) {
        this.recordingInfo.setStart(startTime);
    }

    public Date getEnd() {
        return this.recordingInfo.getEnd();
    }

    public void setEnd(Long endTime) {
        this.recordingInfo.setEnd(endTime);
    }

    public String getRecordingId() {
        return recordingInfo.getRecordingId();
    }

    public String getProgramId() {
        return recordingInfo.getProgramId();
    }

    public String getChannelId() {
        return recordingInfo.getChannelId();
    }

    public long getDuration() {
        return this.recordingInfo.getDuration();
    }

    public long getMediaDuration() {
        return this.recordingInfo.getMediaDuration();
    }

    public String getSeriesUid() {
        return this.recordingInfo.getSeriesUid();
    }

    public RecordingType getRecordingType() {
        return this.recordingInfo.getRecordingType();
    }

    /**
     * Only an INSTANT recording whose title is null or empty asks ChannelManagerImpl for the
     * channel name by channel id. Any exception from that lookup is logged, including a
     * NullPointerException when the lookup yields null, and the method then returns the original
     * null or empty title. Other types return the stored title unchanged.
     */
    public String getTitle() {
        // get the title from the channel name if we are an instant recording without a title
        if (getRecordingType() == RecordingType.INSTANT) {
            if ((recordingInfo.getTitle() == null || recordingInfo.getTitle().isEmpty())) {
                try {
                    return ChannelManagerImpl.getInstance().getChannel(recordingInfo.getChannelId()).getChannelName();
                } catch (Exception e) {
                    Logger.error("Recording", "Recording to string exception", e);
                }
            }
        }

        return recordingInfo.getTitle();
    }

    public Integer getParentalRating() {
        return recordingInfo.getParentalRating();
    }

    public boolean isRecordable() {
        return recordable;
    }

    public Integer getChannelNumber() {
        return channelNumber;
    }

    public void updateFromChannel(UserChannel userChannel) {
        this.recordable = userChannel.isParentalHidden();
        this.channelNumber = userChannel.getAgeRating();
    }

    public boolean isInProgress() {
        return recordingInfo.isInProgress();
    }

    public List<MediaResource> getMediaResources() {
        return recordingInfo.getMediaResources();
    }

}
