package tv.fenlebex.library.managers.events;

/**
 * Event reporting the time left, whether skipping is allowed, and a forced flag.
 */
public class PlayerProgressChangedEvent extends Event {
    private boolean canSkip;
    private long timeLeft;
    private boolean forced;

    /**
     * The two-argument form sets forced to false.
     */
    public PlayerProgressChangedEvent(long timeLeft, boolean canSkip) {
        this(timeLeft, canSkip, false);
    }

    public PlayerProgressChangedEvent(long timeLeft, boolean canSkip, boolean forced) {
        this.timeLeft = timeLeft;
        this.canSkip = canSkip;
        this.forced = forced;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public boolean getCanSkip() {
        return canSkip;
    }

    public boolean getForced() {
        return forced;
    }

    @Override
    public String toString() {
        // The forced flag is not included in this text.
        return String.format("PlayerProgressChangedEvent [timeLeft: %s, canSkip: %s]", timeLeft, canSkip);
    }
}
