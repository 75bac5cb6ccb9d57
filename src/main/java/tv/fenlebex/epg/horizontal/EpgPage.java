package tv.fenlebex.epg.horizontal;

/**
 * A page of the horizontal EPG that follows the horizontal scroll of its time ruler.
 */
public interface EpgPage {

    /**
     * @param scrollPosition the ruler's scroll offset in pixels from the start of the day
     * @param scrollSource   a marker of who asked for the scroll (-1 user drag, -10 hour jump)
     */
    void onScrolled(int scrollPosition, int scrollSource);
}
