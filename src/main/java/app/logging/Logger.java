/*
 * Static wrappers that write app log lines through android.util.Log; the alternate names d,
 * logDebug, log, i, warning, w, e and exception all end in debug, info, warn or error. A null
 * message is written as "null". The level checks use the fixed tag, while every write uses the
 * caller's tag.
 */
package app.logging;

import android.util.Log;

/**
 * The app's one static logging facade over {@link android.util.Log}. The no-argument markers
 * ({@link #trace()}, {@link #debug()}, {@link #verbose()}, {@link #checkState()}) stand where a
 * log call was stripped from the build and write nothing.
 */
public final class Logger {
    /**
     * Used only by the level checks, not by the write methods.
     */
    private static final String TAG = "App";

    /**
     * volatile makes a value set on one thread visible to the others.
     */
    private static volatile boolean crashReporting;

    private Logger() {
    }

    public static void init() {
    }

    public static void initialize() {
    }

    public static void setCrashReporting(boolean enabled) {
        crashReporting = enabled;
    }

    public static boolean isDebugEnabled() {
        // Log.isLoggable on the fixed tag; unless that tag's level is raised through a system
        // property, the default threshold is INFO, so this is false.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isVerboseEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void trace() {
    }

    public static void debug() {
    }

    public static void verbose() {
    }

    public static void checkState() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Logs msg with a detail appended (a value or a Throwable); a null detail is left out. */
    public static void info(String tag, String msg, Object detail) {
        if (detail instanceof Throwable) {
            Log.i(tag, String.valueOf(msg), (Throwable) detail);
        } else if (detail != null) {
            // Any other non-null detail is appended after a colon: msg "count" with detail 3 gives
            // "count: 3".
            Log.i(tag, msg + ": " + detail);
        } else {
            info(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        info(tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }
}
