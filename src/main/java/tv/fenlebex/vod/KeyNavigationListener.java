package tv.fenlebex.vod;

/**
 * Told when key navigation reaches the top (true) or the bottom (false) edge of a category list.
 */
public interface KeyNavigationListener {
    void onNavigate(boolean reachedTop);
}
