package tv.fenlebex.library.managers.events;

/**
 * Event holding a recording id. The id has no getter and is visible only through toString.
 */
public class EpisodeAdoptedEvent extends Event {
    private String recordingId;


    public EpisodeAdoptedEvent(String recordingId) {
        this.recordingId = recordingId;
    }

    @Override
    public String toString() {
        return String.format("EpisodeAdoptedEvent [recordingId: %s]", recordingId);
    }
}
