package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * One audio or subtitle track of the stream: its language (or label) and its index in the
 * player's track list; -1 is the "no subtitles" entry.
 */
public class StreamTrack {
    private final String language;
    private final int index;

    public StreamTrack(String language, int index) {
        this.language = language;
        this.index = index;
    }

    public String getLanguage() {
        return language;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "StreamTrack [language=" + language + ", index=" + index + "]";
    }
}
