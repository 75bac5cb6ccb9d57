package tv.fenlebex.android.mycontent.module.lib.navigation;

/**
 * D-pad moves within the module's screens.
 */
public class NavigationHelper {
    public static class Move {
        public enum Direction { LEFT, UP, RIGHT, DOWN }
    }
}
