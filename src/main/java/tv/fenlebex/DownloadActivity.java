package tv.fenlebex;

import app.update.UpdateListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationManager;
import android.content.pm.OnInstalledPackaged;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.fenlebex.library.messages.Logger;
import tv.fasternet.stb.R;

/**
 * Downloads the update package named by the DOWNLOAD_URL extra, checks that it carries the same
 * signatures as the installed app, and installs it. Every failure ends with RESULT_CANCELED so the
 * caller can continue without the update.
 */
public class DownloadActivity extends Activity implements UpdateListener {

    private TextView statusText;
    private ProgressBar circleProgressBar;

    private String logTag = "DownloadActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        ProgressBar progressBar = findViewById(R.id.progressBarDownloadActivity);
        circleProgressBar = findViewById(R.id.circleProgressBarDownloadActivity);
        statusText = findViewById(R.id.textViewDownloadActivity);

        String urlString = getIntent().getStringExtra("DOWNLOAD_URL");

        // The task calls back into this activity through UpdateListener, so the activity must keep
        // implementing that interface.
        ApkDownloadTask downloadTask = new ApkDownloadTask(this, progressBar);
        downloadTask.execute(urlString);
    }

    /**
     * Returns -1 when the package cannot be found. That value then ends up in the saved file name.
     */
    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onResult(String apkPath) {

    }

    @Override
    public void onDownloadFinished(File file) {
        statusText.setText("Updating application");
        circleProgressBar.setVisibility(View.VISIBLE);

        installApk(file);
    }

    public void installApk(File apk) {
        try {
            // Installation is refused unless the package is signed with exactly the installed
            // app's certificate set.
            if (!hasInstalledPackageSignature(apk)) {
                Logger.error(logTag, "installApplication : package signature does not match installed application");
                finishWithCancel();
                return;
            }

            final ApplicationManager packageManagement = new ApplicationManager(this);

            final OnInstalledPackaged onInstalledPackaged = new OnInstalledPackaged() {
                @Override
                public void packageInstalled(String packageName, int returnCode) {
                    // Only a failure finishes this activity, and it does so with a cancel result.
                    if (returnCode == ApplicationManager.INSTALL_SUCCEEDED) {
                        Logger.debug(logTag, "installApplication : Install succeeded");
                    }
                    else {
                        Logger.debug(logTag, "installApplication : Install failed: " + returnCode);
                        finishWithCancel();
                    }
                }
            };

            packageManagement.setOnInstalledPackaged(onInstalledPackaged);
            packageManagement.installPackage(apk);
        } catch (Exception e) {
            e.printStackTrace();
            finishWithCancel();
        }
    }

    /**
     * Returns true only when both signature sets are non-empty and equal as sets, so order and
     * duplicates do not matter. An archive that cannot be parsed gives null and therefore false.
     */
    private boolean hasInstalledPackageSignature(File apk) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
    }

    private void finishWithCancel() {
        // RESULT_CANCELED is the code SplashActivity checks before it continues to the login step.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Downloads the update package from the URL passed as the first param into the app files
     * directory and hands the downloaded file to the listener in onPostExecute().
     */
    private class ApkDownloadTask extends AsyncTask<String, String, File> {
        private Context context;
        private ProgressBar progressBar;
        private UpdateListener listener;


        private ApkDownloadTask(Context context,
                                ProgressBar progressBar) {
            this.context = context;
            this.progressBar = progressBar;
            // Throws ClassCastException at construction if the context does not implement
            // UpdateListener.
            listener = (UpdateListener)context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }
        //If the params is empty, returns null, otherwise save file with name and return it.
        @Override
        protected File doInBackground(String... params) {
            if (params == null || params.length == 0) {
                Logger.error(logTag, "params is empty");
                return null;
            } else {
                try {
                    final String urlParam = params[0];
                    String pkgName = context.getPackageName();
                    int versionCode = getVersionCode(context);
                    // The name uses the installed version code, not the version being downloaded.
                    // For example, package "a.b" at versionCode 42 gives "a.b_42.apk".
                    String appFileName = pkgName + "_" + versionCode + ".apk";
                    File downloadFolder;

                    // Uses the external app files directory when storage is mounted and the
                    // directory exists. Otherwise it uses the internal files directory.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // Prefer the external app files dir, fall back to the internal one
                        downloadFolder = getExternalFilesDir(null);
                        if (downloadFolder == null) {
                            downloadFolder = getFilesDir();
                        }
                    } else {
                        downloadFolder = getFilesDir();
                    }

                    // Group 1 is the name prefix and group 2 the version code. A saved file for
                    // this package and the current code is returned without downloading, and this
                    // package's files with other codes are deleted. For example, at code 42
                    // "a.b_42.apk" is reused and "a.b_41.apk" is removed. A digit run too long for
                    // an int throws, and the task yields null.
                    Pattern p = Pattern.compile("(.*?)_(\\d+)\\.apk");
                    if (p != null && downloadFolder != null && downloadFolder.isDirectory() && downloadFolder.list() != null) {
                        for(String name : downloadFolder.list()) {
                            Matcher m = p.matcher(name);
                            if (m.find() && m.group(1).equals(pkgName)) {
                                int installedVersionCode = Integer.parseInt(m.group(2));
                                // reuse a package saved for the current version code, delete any other
                                if (installedVersionCode == versionCode) {
                                    return new File(downloadFolder, name);
                                }
                                new File(downloadFolder, name).delete();
                            }
                        }
                    }
                    //Create url and connect
                    URL url = new URL(urlParam);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    InputStream input = null;
                    FileOutputStream output = null;
                    File destFile = new File(downloadFolder, appFileName);
                    boolean complete = false;
                    try {
                        // download the file
                        input = new BufferedInputStream(url.openStream(), 8192);

                        // Output stream
                        output = new FileOutputStream(destFile);

                        // Copies the data in 1 KiB chunks.
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            // -1 when the server did not report the length
                            publishProgress("" + (fileLength > 0 ? (int) ((total * 100) / fileLength) : -1));
                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                        output.close();
                        complete = true;
                    } finally {
                        // closing streams
                        if (output != null) {
                            try { output.close(); } catch (IOException ignored) { }
                        }
                        if (input != null) {
                            try { input.close(); } catch (IOException ignored) { }
                        }
                        if (!complete) {
                            destFile.delete();
                        }
                    }
                    return destFile;
                } catch (Exception e) {
                    // Any failure, such as a bad URL, an I/O error or a parse error, is logged,
                    // and the task then yields null.
                    e.printStackTrace();
                }
                return null;
            }
        }
        // Function is called when doInBackground calls publishProgress(String) function
        // and the value is passed as params here so it can be used to update the progress of progress bar
        @Override
        protected void onProgressUpdate(String... progress) {
            updateProgress(progress);
        }
        // Function is called at the end when doInBackground finishes and the value return form that function is passed here as parameter
        @Override
        protected void onPostExecute(File file) {
            onDownloadFinished(file);
        }

        // When all async task done
        protected void onDownloadFinished(File result) {
            // Set progressBar Visibility to INVISIBLE
            progressBar.setVisibility(View.INVISIBLE);

            listener.onDownloadFinished(result);
        }

        //Function to update progress
        protected void updateProgress(String... progress) {
            if (progress == null || progress.length == 0) {
                Logger.error(logTag, "progress is empty");
            } else {
                // The values come from publishProgress as integer percentage strings, so parseInt
                // accepts them; -1 (unknown length) shows the bar as indeterminate.
                int percent = Integer.parseInt(progress[0]);
                progressBar.setIndeterminate(percent < 0);
                progressBar.setProgress(percent);
            }
        }
    }
}
