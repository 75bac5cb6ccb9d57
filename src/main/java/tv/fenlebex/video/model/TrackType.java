package tv.fenlebex.video.model;

/**
 * Kind of stream track the viewer picks in the subtitles and audio dialog.
 */
public enum TrackType {
    AUDIO,
    SUBTITLE
}
