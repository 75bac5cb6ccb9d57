/*
 * Holds one recording id that Gson fills from the idRecording JSON field and exposes only through
 * a getter.
 */
package tv.fenlebex.library.managers.content.api.recording.info;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecordingId implements Serializable {

    @SerializedName("idRecording")
    private String recordingId;

    public RecordingId() {
    }

    public String getRecordingId() {
        return recordingId;
    }

}
