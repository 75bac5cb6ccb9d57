package tv.fenlebex.video.tracks;

import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;

/**
 * Gives SubtitlesAndAudioDialog the tracks of what plays and takes the viewer's pick.
 */
public interface TrackSelectionListener {

    StreamList getSubtitleStreams();

    StreamList getAudioStreams();

    void onSubtitleSelected(int index);

    void onAudioSelected(int index);
}
