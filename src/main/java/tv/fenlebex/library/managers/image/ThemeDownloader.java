/*
 * Fetches a theme zip over HTTP into a local directory and rewrites it only when the server copy
 * is newer. download() reads the base location from configuration and builds the zip URL. It uses
 * the saved file's modification time both for an If-Modified-Since request and for a direct
 * comparison with the server's Last-Modified value. After a full download it stamps the file with
 * the server time, so the next call can detect that nothing changed. Every failure path logs and
 * returns null instead of throwing.
 */
package tv.fenlebex.library.managers.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.messages.Logger;

/**
 * Downloads the theme from the server
 */
public class ThemeDownloader {

    private static final String TAG = ThemeDownloader.class.getSimpleName();

    private final String directory, themeName,zipName;
    private  final boolean useThemeSubfolder;

    public ThemeDownloader(String directory, String themeName, String zipName, boolean useThemeSubfolder) {
        // Makes the directory end with the separator so savePath can be built by plain
        // concatenation; a directory given as themes becomes themes plus one separator, and one
        // already ending in it is kept as is.
        this.directory = directory.endsWith(File.separator) ? directory : directory + File.separator;
        this.themeName=themeName;
        this.zipName=zipName;
        this.useThemeSubfolder=useThemeSubfolder;
    }

    /**
     * Download the theme loading it from the server and using the configuration to find it
     *
     * @return the download result with the path on the filesystem. null in case of errors
     */
    public DownloadResult download() {
        HttpURLConnection connection = null;
        try {
            // Prepare URL connection
            String themeLocation = ConfigurationManagerImpl.getInstance().get("local.THEME_PACKAGE_LOCATION", String.class);

            // A missing, empty or non-http location stops the call before any network or file
            // work.
            if (themeLocation == null || themeLocation.length() <= 0 || !themeLocation.contains("http")) {
                Logger.error(TAG, "Theme URL not specified");
                return null;
            }

            if (!themeLocation.endsWith("/")) themeLocation+="/";

            // With L as the location ending in a slash, the URL is L + themeName + / + zipName +
            // .zip when useThemeSubfolder is set, and L + zipName + .zip otherwise.
            String urlPath=useThemeSubfolder?themeLocation+themeName+"/"+zipName+".zip":themeLocation+zipName+".zip";

            // where we'll be saving downloaded theme
            String savePath = directory + "theme.zip";

            // Check if the directory exists, if not create it
            if (!new File(directory).exists()) {
                Logger.debug(TAG, "Creating folder " + directory);
                new File(directory).mkdirs();
            }

            // Check the theme file modified date
            long modifiedDate = 0;
            // The saved zip is always named theme.zip in the directory, whatever themeName is, and
            // a modifiedDate left at 0 is treated as having no local copy.
            File file = new File(savePath);
            if (file.exists()) {
                modifiedDate = file.lastModified();
                Logger.debug(TAG, "Existing zip for theme has modifiedDate : " + new Date(modifiedDate));
            } else {
                Logger.debug(TAG, "Existing zip file doesn't exist!");
            }

            Logger.debug(TAG, "Download theme from: " + urlPath);
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", OkHttpRestApi.getInstance().getUserAgent());
            // If the file is present, just check if it was changed else download it
            if (modifiedDate != 0) {
                // Sent only when a local copy exists, which lets the server answer 304 instead of
                // sending the body.
                connection.setIfModifiedSince(modifiedDate);
            }
            // Two-second limits for connecting and for each read; a timeout throws and ends in the
            // generic catch, which returns null.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            // Check if the theme is different
            Logger.info(TAG, "Checking theme " + themeName);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Nothing changed, we don't need to download
                Logger.info(TAG, "Theme didn't change, dont download it");
                return new DownloadResult(savePath, false, themeName);
            }

            // A Last-Modified of 0 means the response had no such header, and the package is
            // treated as unavailable.
            if (connection.getLastModified() == 0) {
                // some error
                Logger.info(TAG, "Theme zip package cannot be found (path: " + urlPath + ") or not modified");
                return null;
            }

            // Second guard for servers that ignore If-Modified-Since: equal timestamps also keep
            // the existing zip.
            if (connection.getLastModified() == modifiedDate) {
                Logger.info(TAG, "Theme didn't change, don't download it (lastModified(): " + new Date(connection.getLastModified()) + ")");
                return new DownloadResult(savePath, false, themeName);
            }

            if (file.exists()) {
                Logger.info(TAG, String.format("Theme change detected (server's modify date: %s, client's modify date: %s", new Date(connection.getLastModified()), new Date(modifiedDate)));
                if (file.delete()) {
                    Logger.info(TAG, "Previous theme zip deletion OK");
                } else {
                    Logger.info(TAG, "Previous theme zip deletion ERROR");
                }
            } else {
                Logger.info(TAG, "Previous theme ZIP not present, downloading theme definition from server...");
            }

            Logger.info(TAG, "Downloading new theme ZIP, save it to " + savePath);
            // Download theme file
            InputStream input = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
            if (!new File(savePath).exists()) {
                new File(savePath).createNewFile();
            }
            OutputStream output = new FileOutputStream(savePath);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            boolean complete = false;
            try {
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                // close
                output.flush();
                output.close();
                complete = true;
            } finally {
                // If the copy throws, complete stays false, so the partial zip is deleted and the
                // next call finds no local file and downloads it again.
                if (!complete) {
                    new File(savePath).delete();
                }
                output.close();
                input.close();
            }

            // After this log, the file is stamped with the server's Last-Modified so the next
            // call's If-Modified-Since request and equality check recognise this version.
            Logger.info(TAG, "Theme downloaded OK, size in bytes: " + total);

            // Set the lastModified date to the File in order to detect changes from the server
            new File(savePath).setLastModified(connection.getLastModified());

            return new DownloadResult(savePath, true, themeName);


        } catch (FileNotFoundException exc) {
            // Both catches swallow the error and return null; this one logs the whole exception,
            // the next one only its message.
            Logger.error(TAG, exc);
            return null;
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
            return null;
        } finally {
            // Runs after every return; connection is still null for the returns that happen before
            // it is opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
