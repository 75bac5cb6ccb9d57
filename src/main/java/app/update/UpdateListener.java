package app.update;

import java.io.File;

/**
 * Receives the results of the self-update steps: the download URL of a newer package (null when no
 * update is needed) and the downloaded package file (null when the download failed).
 */
public interface UpdateListener {

    void onResult(String downloadUrl);

    void onDownloadFinished(File file);
}
