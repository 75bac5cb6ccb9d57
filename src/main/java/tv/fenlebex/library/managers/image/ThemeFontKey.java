package tv.fenlebex.library.managers.image;

/**
 * Font weights a theme's font family is looked up in (ThemeManager.getFontPath).
 */
public enum ThemeFontKey {
    REGULAR,
    BOLD,
    SEMI_BOLD,
    LIGHT,
    THIN
}
