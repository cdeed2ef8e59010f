/*
 * Sends every message to Android logcat at the matching level and, if any listeners are
 * registered, to each of them with a severity, tag, timestamp and the calling thread's id. The
 * short names (log, d, i, w, e) only forward to the full-name methods, so each message reaches
 * logcat and the listeners exactly once. Listeners see a message's text only, so any stack trace
 * is appended to it as text.
 */
package logging;

import android.util.Log;

import com.evrizo.engine.logger.LoggerListener;
import com.evrizo.engine.logger.LoggingSeverity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide logger. Every line goes to logcat and to each logger registered with addLogger.
 */
public class Logger2 {

    /**
     * Copy-on-write, so the loop in toLoggers walks a snapshot: a listener added from another
     * thread while messages are being delivered does not disturb that loop.
     */
    private static final List<LoggerListener> loggers = new CopyOnWriteArrayList<>();

    public static void addLogger(LoggerListener logger) {
        // contains compares with equals, so registering the same listener twice still gives it
        // each message once.
        if (!loggers.contains(logger)) {
            loggers.add(logger);
        }
    }

    /**
     * log is treated as debug level.
     */
    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
        // Verbose messages reach the listeners as Trace severity.
        toLoggers(LoggingSeverity.Trace, tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        toLoggers(LoggingSeverity.Debug, tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        toLoggers(LoggingSeverity.Info, tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
        toLoggers(LoggingSeverity.Warning, tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
        // Listeners get the stack trace after a newline in the message text, because onLogMessage
        // takes only a string.
        toLoggers(LoggingSeverity.Warning, tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        toLoggers(LoggingSeverity.Error, tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warning(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        toLoggers(LoggingSeverity.Error, tag, message + "\n" + Log.getStackTraceString(t));
    }

    private static void toLoggers(LoggingSeverity severity, String tag, String message) {
        // Returning early skips building the timestamp when nobody listens.
        if (loggers.isEmpty()) {
            return;
        }
        // Taken here because the listeners run on the logging thread, so this is the thread that
        // wrote the message.
        long threadId = Thread.currentThread().getId();
        // SimpleDateFormat is not thread-safe, so a new one is made per line.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
        for (LoggerListener logger : loggers) {
            logger.onLogMessage(severity, tag, date, threadId, message);
        }
    }
}
