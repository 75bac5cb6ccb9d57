/*
 * Carries one recording as Gson reads it from JSON: start and end in epoch milliseconds, the
 * recording, program and channel ids, the title, rating, series id, type and media resources.
 * Getters turn the millisecond fields into new Date objects. Durations come from the first media
 * resource or from end minus start. The in-progress check compares the end time with the clock
 * from DateUtils3, so its answer changes over time.
 */
package tv.fenlebex.library.managers.content.api.recording.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.messages.DateUtils3;

@SuppressWarnings("UnusedDeclaration")
public class RecordingInfo implements Serializable {

    @SerializedName("start")
    private long startTime;

    @SerializedName("end")
    private long endTime;

    @SerializedName("idRecording")
    private String recordingId;

    @SerializedName("idProgram")
    private String programId;

    @SerializedName("idChannel")
    private String channelId;

    @SerializedName("title")
    private String title;

    @SerializedName("parentalRating")
    private Integer parentalRating;

    @SerializedName("seriesUid")
    private String seriesUid;

    @SerializedName("recordingType")
    private RecordingType recordingType;

    @SerializedName("mediaResources")
    private List<MediaResource> mediaResources;

    public RecordingInfo() {
    }

    public Date getStart() {
        return new Date(startTime);
    }

    /**
     * The Long is unboxed on assignment, so passing null throws NullPointerException; setEnd
     * behaves the same, while setEndMillis takes a primitive.
     */
    public void setStart(Long startTime) {
        this.startTime = startTime;
    }

    public Date getEnd() {
        return new Date(endTime);
    }

    public void setEnd(Long endTime) {
        this.endTime = endTime;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public Integer getParentalRating() {
        return parentalRating;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }

    /**
     * Both fields are epoch milliseconds, so start 1 000 and end 3 601 000 give 3 600 000, one
     * hour.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    /**
     * A null or empty media list falls back to getDuration; otherwise the value is passed on
     * unconverted in whatever unit MediaResource.getDuration uses.
     */
    public long getMediaDuration() {
        if (mediaResources != null && mediaResources.size() > 0) {
            // only the first media resource is used
            return mediaResources.get(0).getDuration();
        } else
            return getDuration();
    }

    public List<MediaResource> getMediaResources() {
        return mediaResources;
    }

    /**
     * True only for INSTANT recordings whose end is more than one second ahead of now: an end 10
     * 000 ms ahead gives true, an end 500 ms ahead gives false, and other types always give false.
     */
    public boolean isInProgress() {
        // now plus one second
        long nowPlus1sec = DateUtils3.currentTimeMillis() + 1000;

        return recordingType == RecordingType.INSTANT && getEnd().after(new Date(nowPlus1sec));
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    @Override
    public String toString() {
        return String.format("RecordingInfo [id : %s, start: %s, end: %s, inProgress: %b, type: %s", recordingId, new Date(startTime), new Date(endTime), isInProgress(), getRecordingType());
    }

    public void setEndMillis(long endMillis) {
        this.endTime = endMillis;
    }
}
