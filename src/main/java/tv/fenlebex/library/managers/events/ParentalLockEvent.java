/*
 * Payload for PARENTAL_LOCKED; getType tells listeners whether the lock raised was SOFT or HARD.
 */
package tv.fenlebex.library.managers.events;

public class ParentalLockEvent extends Event {

    public enum LockType {
        SOFT, HARD;
    }

    LockType type;

    public ParentalLockEvent(LockType type) {
        this.type = type;
    }

    public LockType getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return String.format("ParentalLockEvent [type: %s]", type);
    }
}
