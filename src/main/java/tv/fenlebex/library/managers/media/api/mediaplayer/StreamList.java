package tv.fenlebex.library.managers.media.api.mediaplayer;

import java.util.List;

/**
 * The audio or subtitle tracks of the stream and the position of the selected one in the list.
 */
public class StreamList {
    private final int selectedIndex;
    private final List<StreamTrack> tracks;

    public StreamList(int selectedIndex, List<StreamTrack> tracks) {
        this.selectedIndex = selectedIndex;
        this.tracks = tracks;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List<StreamTrack> getTracks() {
        return tracks;
    }
}
