/*
 * Buffers log lines in a private file and periodically uploads them zipped to a configured
 * address. Logger feeds writeLogEntry, which appends timestamped lines to log.txt under the app
 * files directory and, on the first accepted entry, starts a timer that calls sendLogs. sendLogs
 * copies the file into the cache directory, zips the copy, hands the zip to a LogUploadTask on the
 * AsyncTask thread pool and empties the original. The upload posts a multipart form with device
 * name, a time-based MD5 token and package name, and several failures turn collection off.
 * writeLogEntry and sendLogs share the instance lock, so appends never interleave with the copy
 * and reset.
 */
package tv.fenlebex.library.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;

public class LogSender {

    private static String TAG = LogSender.class.getSimpleName();

    /**
     * Lazily created singleton that stays null until InitializationManager reports it is
     * initialized, so getInstance can return null and callers such as Logger must check it.
     */
    private static LogSender instance = null;
    /**
     * Sent as the device form field; initialize sets it to the build model and device UID joined
     * by an underscore, and it stays unknown if no instance was ever created.
     */
    private static String deviceName = "unknown";

    /**
     * Used as both the first delay and the period of the upload timer; multiplied by 1000 for
     * Timer, so 10 gives a send attempt every 10000 ms.
     */
    private static long intervalSeconds = 10;
    /**
     * Cached handle to log.txt; writeLogEntry re-creates it whenever it is null or the file no
     * longer exists.
     */
    private File logFile;
    /**
     * Created on the first accepted entry and cancelled only when sendLogs finds no address; null
     * means no schedule is running.
     */
    private Timer timer;

    private String packageName;
    /**
     * Cleared by sendLogs or the upload task after configuration or server failures; once false,
     * writeLogEntry drops every entry, since nothing in this class sets it back to true.
     */
    private boolean enabled = true;

    public static LogSender getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /**
     * Reads the package name from the initialization context once and caches it; on
     * IllegalStateException it returns unknown without caching, so the next call tries again.
     */
    private String resolvePackageName() {
        if (packageName == null) {
            try {
                packageName = InitializationManager.getInstance().getContext().getPackageName();
            } catch (IllegalStateException ise) {
                Logger.error(TAG, ise);
                return "unknown";
            }
        }
        return packageName;
    }

    /**
     * Repeated calls create at most one instance, and none at all while initialization has not
     * happened, leaving getInstance returning null.
     */
    public static void initialize() {
        if (instance == null) {
            if (InitializationManager.isInitialized()) {
                instance = new LogSender();

                String deviceUid = DeviceManagerImpl.getInstance().getDeviceUid();
                deviceName = Build.MODEL + "_" + deviceUid;
            }
        }
    }

    /**
     * Joins each stack frame with the platform line separator; an exception without frames yields
     * an empty string.
     */
    private String stackTraceToString(Throwable exception) {
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] traces = exception.getStackTrace();
        if (traces != null && traces.length > 0) {
            for (StackTraceElement trace : traces) {
                builder.append(trace.toString());
                builder.append(System.lineSeparator());
            }
        }
        return builder.toString();
    }

    /**
     * Returns the lowercase hex MD5 of the string, or an empty string if MD5 is unavailable.
     * BigInteger drops leading zeros, so the loop left-pads to 32 characters: a digest whose first
     * byte is 0x0a prints 31 digits and gets one 0 prepended.
     */
    public static String md5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException while creating MD5 hash");
        }
        String hash = "";
        if (digest != null) {
            digest.update(s.getBytes(), 0, s.length());
            hash = new BigInteger(1, digest.digest()).toString(16);
            while ((hash.length()) < 32)
                hash = "0" + hash;
        }
        return hash;
    }

    /**
     * Hashes the current Unix time in seconds, written as lowercase hex (255 s gives ff), together
     * with a fixed salt; the plain timestamp travels beside the hash as the param field. Returns
     * null on any exception, and the upload then sends an empty token.
     */
    private TokenInfo createToken() {
        try {
            String timestamp = Long.toHexString(System.currentTimeMillis() / 1000);
            String token = md5(timestamp + "LOG_SENDER_SALT");
            return new TokenInfo(timestamp, token);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating token: " + e.getMessage());
        }
        return null;
    }

    /**
     * Skips the entry entirely when no upload address is configured or the sender is disabled, so
     * nothing is buffered that this class would not send. Any failure is caught and written to
     * logcat, so logging never throws to the caller.
     */
    public synchronized void writeLogEntry(int logType, String logLine, Throwable exception) {
        /* if no address is defined, dont collect or upload logs */
        if (!hasLogSenderAddress()) {
            return;
        }

        if(!enabled) {
            return;
        }

        try {
            // The timer starts here rather than in initialize, so no send attempts are scheduled
            // until something is actually logged.
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendLogs();
                    }
                }, intervalSeconds * 1000, intervalSeconds * 1000);
            }

            // Re-resolving when the file is gone lets logging resume after it is removed;
            // FileWriter in append mode creates it again.
            if (logFile == null || !logFile.exists()) {
                logFile = new File(InitializationManager.getInstance().getFilesDir(), "log.txt");
            }

            // Each line carries wall-clock time only, for example 14:03:07.250, with no date part.
            SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss.SSS");
            String format = s.format(DateUtils3.now());
            FileWriter logWriter = null;
            try {
                logWriter = new FileWriter(logFile, true);

                /* write all to a text file */
                logWriter.append(format).append(" ").append(logLine).append(System.lineSeparator());
                // An exception adds extra lines after the entry: a marker, its message and its
                // full stack trace.
                if (exception != null) {
                    logWriter.append("ERROR DETECTED!!").append(System.lineSeparator());
                    logWriter.append("error: ").append(exception.getMessage()).append(System.lineSeparator());
                    logWriter.append("trace: ").append(stackTraceToString(exception)).append(System.lineSeparator());
                }
            } catch (IOException e) {
                // Logger.error writes back into this method on the same thread; the synchronized
                // monitor is reentrant, so the nested call does not block.
                Logger.error(TAG, e);
            } finally {
                if (logWriter != null) {
                    logWriter.close();
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "Lib error" + e.getMessage());
        }
    }

    /**
     * Returns the configured upload URL, treating null and empty alike as unset.
     */
    private String getLogSenderAddress() {
        String logSender = ConfigurationManagerImpl.getInstance()
                .get("local.LOG_SENDER_ADDRESS", String.class);

        if(logSender != null && logSender.length() > 0) {
            return logSender;
        }

        return null;
    }

    private boolean hasLogSenderAddress() {
        return StringUtils.isNotEmpty(ConfigurationManagerImpl.getInstance().get("local.LOG_SENDER_ADDRESS", String.class));
    }

    /**
     * Timer callback, run on the Timer thread. Returns early when no address is configured or the
     * log file is missing or empty, so idle periods send nothing.
     */
    private synchronized void sendLogs() {
        if (!hasLogSenderAddress()) {
            return;
        }

        if (logFile == null || !logFile.exists() || logFile.length() == 0) {
            return;
        }

        try {
            Context context = InitializationManager.getInstance().getContext();
            File cacheDirectory = context.getCacheDir();
            // Both temporary files live in the cache directory; the text copy is deleted at the
            // end of this method and the zip by the upload task after its attempt.
            File tempLogFile = File.createTempFile("log", ".txt", cacheDirectory);
            File tempZipFile = File.createTempFile("zippedLogs", ".zip", cacheDirectory);

            BufferedWriter writer = new BufferedWriter(new FileWriter(tempLogFile));
            // Copying through memory snapshots the log while the lock keeps writeLogEntry out, and
            // rewrites every line ending with the platform separator.
            String logInForMem = readLogFile();
            writer.write(logInForMem);
            writer.close();

            zipFile(tempLogFile.getAbsolutePath(), tempZipFile.getAbsolutePath());

            String url = getLogSenderAddress();
            if (url != null) {
                LogUploadTask createHttpRequestTask = new LogUploadTask(url, tempZipFile);
                // The upload runs on the shared AsyncTask pool so the network call does not hold
                // the timer thread or this lock.
                createHttpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                // Opening a PrintWriter on the file truncates it to zero length; this happens as
                // soon as the upload is queued, whatever its outcome.
                PrintWriter resetLogWriter = new PrintWriter(logFile);
                resetLogWriter.close();
            } else {
                // Reached only if the address setting became empty between the check at the top
                // and here; with enabled now false, writeLogEntry will not restart the timer.
                Log.e(TAG, "Disabling myself since no configuration value defined for LOG_SENDER_ADDRESS");
                enabled = false;

                // stop checking for logs & uploading
                timer.cancel();
                timer = null;
            }

            tempLogFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Reads line by line and re-terminates each line with the platform separator, so a missing
     * final newline is added.
     */
    private String readLogFile() throws IOException {
        FileReader fr = new FileReader(logFile);
        BufferedReader br = new BufferedReader(fr);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        } finally {
            fr.close();
            br.close();
        }
        return sb.toString();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes a zip holding one entry named after the text following the last slash in the source
     * path, copying in 1024-byte chunks. Errors are printed and swallowed, so the caller goes on
     * to upload whatever zip was produced.
     */
    public void zipFile(String _file, String _zipFile) {
        FileOutputStream fileOS = null;
        FileInputStream fileIS = null;
        try {
            fileOS = new FileOutputStream(_zipFile);
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileOS));
            byte data[] = new byte[1024];

            fileIS = new FileInputStream(_file);
            BufferedInputStream input = new BufferedInputStream(fileIS, 1024);
            ZipEntry entry = new ZipEntry(_file.substring(_file.lastIndexOf("/") + 1));
            zipStream.putNextEntry(entry);
            int count;
            while ((count = input.read(data, 0, 1024)) != -1) {
                zipStream.write(data, 0, count);
            }

            input.close();
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileIS);
            closeQuietly(fileOS);
        }
    }

    /**
     * Pair of the hex timestamp and its salted hash as built by createToken.
     */
    class TokenInfo {

        public TokenInfo(String timestamp, String hash) {
            this.timestamp = timestamp;
            this.hash = hash;
        }

        private String timestamp;
        private String hash;

        public String getTimestamp() {
            return timestamp;
        }

        public String getHash() {
            return hash;
        }
    }

    /**
     * Inner rather than static, so it reads the outer instance's deviceName, enabled flag,
     * createToken and resolvePackageName.
     */
    class LogUploadTask extends AsyncTask<String, Integer, String> {

        private String address;
        private File file;

        public LogUploadTask(String address, File zipFile) {
            this.address = address;
            this.file = zipFile;
        }

        @Override
        protected String doInBackground(String... params) {
            return sendZippedLogs(params);
        }

        /**
         * Builds and posts the multipart upload, then maps the response status to whether
         * collection stays on.
         */
        protected String sendZippedLogs(String... params) {
            TokenInfo tokenInfo = createToken();

            Response response = null;
            // Fallback for the param field when createToken returned null, computed the same way
            // as the token timestamp.
            String timeNow = Long.toHexString(System.currentTimeMillis() / 1000);

            try {
                Request.Builder requestBuilder = new Request.Builder().url(address);

                requestBuilder.addHeader("User-Agent", "Example Android HTTP Client");

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                // The form fields are device name, hash, hex timestamp, package name and the zip
                // as a binary part named logs.zip.
                multipartBuilder.addFormDataPart("device", deviceName);
                multipartBuilder.addFormDataPart("token", tokenInfo != null ? tokenInfo.getHash() : "");
                multipartBuilder.addFormDataPart("param", tokenInfo != null ? tokenInfo.getTimestamp() : timeNow);
                multipartBuilder.addFormDataPart("c", resolvePackageName());
                multipartBuilder.addFormDataPart("logs.zip", "logs.zip",
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));

                requestBuilder.post(multipartBuilder.build());
                Request request = requestBuilder.build();

                // A new client is created for each upload.
                OkHttpClient client = new OkHttpClient();
                response = client.newCall(request).execute();

                int status = response.code();
                // Success only logs; a status not listed in this chain leaves the sender enabled,
                // so the next timer run sends again.
                if (status == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "Zipped logs sent successfully");
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e(TAG, "Could not send zipped logs: Unauthorized");
                    // Each listed failure status disables the sender, so writeLogEntry stops
                    // buffering and later timer runs find an empty file and return early.
                    enabled = false;
                } else if (status == 498) {
                    Log.e(TAG, "Could not send zipped logs: Token expired (clock drift or request timeout)");
                    enabled = false;
                } else if (status == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                    Log.e(TAG, "Could not send zipped logs: server has logs disabled, disabling myself...");
                    enabled = false;
                } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    Log.e(TAG, "Since server for collecting logs cannot be found, disabling log collection & send...");
                    enabled = false;
                } else if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    Log.e(TAG, "Client timeout, disabling log collection & send...");
                    enabled = false;
                } else if (status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    Log.e(TAG, "Gateway timeout, disabling log collection & send...");
                    enabled = false;
                }

            } catch (UnknownHostException uhe) {
                // An unknown host also disables collection, while any other exception only logs
                // and leaves it enabled.
                Log.e(TAG, "Exception when sending logs: " + uhe.getMessage());

                /* disable collection and sending */
                enabled = false;
            } catch (Exception exception) {
                Log.e(TAG, "Exception when sending logs: " + exception.getMessage());
            } finally {
                if (response != null) {
                    // Closes the response body whatever the status, releasing the connection.
                    response.body().close();
                }
            }

            /* Clean up */
            file.delete();
            // The zip was deleted just above after every attempt, so the next run uploads only
            // lines logged since the reset.
            return null;

        }
    }
}
