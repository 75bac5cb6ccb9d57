/*
 * Result of one ThemeDownloader.download() call: the local zip path, whether a new zip was
 * written, and the theme name.
 */
package tv.fenlebex.library.managers.image;

/**
 * Contains the result of a ThemeDownloader operation
 */
public class DownloadResult {
    private final String path;
    /**
     * False when the server reported the theme unchanged and the zip already at path was kept.
     */
    private final boolean downloaded;
    private final String themeName;

    /** Constructor */
    public DownloadResult(String path, boolean downloaded, String themeName) {
        this.path = path;
        this.downloaded = downloaded;
        this.themeName=themeName;
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getThemeName() {
        return themeName;
    }
}
