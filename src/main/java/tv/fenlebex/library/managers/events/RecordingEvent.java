package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.content.api.recording.RecordingType;

/**
 * Event describing a recording by its id, its channel and its RecordingType.
 */
public class RecordingEvent extends Event {

	private RecordingType recordingType;
	private String recordingId, channelId;
	
	
	
	/**
	 * The channel id comes first, then the recording uid, which is stored as recordingId. Swapping
	 * the two strings still compiles but fills the wrong fields.
	 */
	public RecordingEvent(String channelId, String recordingUid, RecordingType type) {
		this.channelId = channelId;
		this.recordingId = recordingUid;
		this.recordingType = type;
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	public String getRecordingId() {
		return recordingId;
	}
	
	public RecordingType getRecordingType() {
		return recordingType;
	}
	
	@Override
	public String toString() {
		return String.format("RecordingEvent [recordingId: %s, channel id: %s, type: %s]", recordingId, channelId, recordingType);
	}
}
