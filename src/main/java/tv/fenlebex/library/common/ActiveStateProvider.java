package tv.fenlebex.library.common;

/**
 * An activity that can tell whether it is currently active (in the foreground).
 */
public interface ActiveStateProvider {

    boolean isActive();
}
