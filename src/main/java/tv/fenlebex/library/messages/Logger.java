/*
 * Static logging facade over android.util.Log with one method family per level, each optionally
 * taking a tag and a throwable. Every message goes first to the LogSender buffer when an instance
 * exists, and only then, if enabled, to logcat, so setEnabled controls console output but not
 * upload collection.
 */
package tv.fenlebex.library.messages;

import android.util.Log;

public class Logger {

    /**
     * Defaults to false, so logcat output stays off until setEnabled(true) is called.
     */
    private static boolean enabled;

    public static void debug(String logString) {
        debug("BeeTV", logString);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    /**
     * Overloads taking a message and a Throwable use the default tag, so a call like error(TAG, e)
     * logs TAG as the message text.
     */
    public static void debug(String message, Throwable exception) {
        debug("BeeTV", message, exception);
    }

    public static void debug(String tag, String message, Throwable exception) {
        log(Log.DEBUG, tag, message, exception);
    }

    public static void error(String message) {
        error("BeeTV", message);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(String message, Throwable exception) {
        error("BeeTV", message, exception);
    }

    public static void error(String tag, String message, Throwable exception) {
        log(Log.ERROR, tag, message, exception);
    }

    public static void info(String message) {
        info("BeeTV", message);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String message) {
        warn("BeeTV", message);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void setEnabled(boolean enabledInput) {
        enabled = enabledInput;
    }

    /**
     * Null or empty messages become a placeholder, and the tag is wrapped in brackets after a
     * fixed prefix; an empty or null tag gives the prefix alone.
     */
    private static void log(int logType, String tag, String message, Throwable exception) {
        if (message == null || message.length() == 0) {
            message = "no message...";
        }

        String finalTag;

        if (tag != null && tag.length() > 0) {
            finalTag = "[BeeTV" + " @ " + tag + "]";
        } else {
            finalTag = "[BeeTV]";
        }

        // Runs before the enabled check, so entries reach the upload buffer even while console
        // output is off.
        if (LogSender.getInstance() != null) {
            LogSender.getInstance().writeLogEntry(logType, finalTag + " " + message, exception);
        }

        if (!enabled) {
            return;
        }

        switch (logType) {
            case Log.INFO:
                Log.i(finalTag, message);
                break;
            case Log.WARN:
                Log.w(finalTag, message);
                break;
            case Log.DEBUG:
                Log.d(finalTag, message);
                break;
            case Log.ERROR:
                // Only the error level passes the throwable to logcat; debug calls hand it just to
                // LogSender.
                if (exception != null) {
                    Log.e(finalTag, message, exception);
                    exception.printStackTrace();
                } else {
                    Log.e(finalTag, message);
                }
                break;
            case Log.VERBOSE:
                Log.v(finalTag, message);
                break;
            case 9000:
                Log.wtf(finalTag, message);
                break;
        }
    }

}
