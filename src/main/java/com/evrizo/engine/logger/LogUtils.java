/*
 * Static logging front end: d, i and v reach Android's Log only when debug output is on, while e
 * and w always do. Every call is also forwarded to the registered LoggerListener if one is set.
 * setupLoggerListener sets the listener and the debug flag together. The varargs overloads first
 * run the message through String.format and keep the raw text if formatting fails.
 */
package com.evrizo.engine.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

    /**
     * False until setupLoggerListener says otherwise, so by default only errors and warnings reach
     * logcat.
     */
    private static boolean isDebug = false;
    private static LoggerListener loggerListener;


    public static void d(String tag, String message){
        if(isDebug){
            Log.d(tag, message);
        }

        toLoggerListener(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message){
        if(isDebug){
            Log.i(tag, message);
        }

        toLoggerListener(Log.INFO, tag, message);
    }

    public static void v(String tag, String message){
        if(isDebug){
            Log.v(tag, message);
        }
        toLoggerListener(Log.VERBOSE, tag, message);
    }

    public static void e(String tag, String message){
        Log.e(tag, message);
        toLoggerListener(Log.ERROR, tag, message);
    }

    public static void w(String tag, String message){
        Log.w(tag, message);
        toLoggerListener(Log.WARN, tag, message);
    }

    /**
     * Passing a null listener stops forwarding; debugOutput affects only the d, i and v levels.
     */
    public static void setupLoggerListener(LoggerListener listener, boolean debugOutput){
        loggerListener = listener;
        isDebug = debugOutput;
    }

    /**
     * Maps the Android level to a LoggingSeverity, with VERBOSE and ASSERT both becoming Trace and
     * unknown levels staying Info. It then sends the fixed source name "EngineSDK", a timestamp,
     * the caller's thread id and "tag: message".
     */
    private static void toLoggerListener(int level, String tag, String message) {
        if (loggerListener != null) {

            LoggingSeverity loggingSeverity = LoggingSeverity.Info;
            long threadId = Thread.currentThread().getId();

            switch (level) {
                case Log.DEBUG:
                    loggingSeverity = LoggingSeverity.Debug;
                    break;
                case Log.INFO:
                    loggingSeverity = LoggingSeverity.Info;
                    break;
                case Log.ERROR:
                    loggingSeverity = LoggingSeverity.Error;
                    break;
                case Log.VERBOSE:
                case Log.ASSERT:
                    loggingSeverity = LoggingSeverity.Trace;
                    break;
                case Log.WARN:
                    loggingSeverity = LoggingSeverity.Warning;
                    break;
                default:
                    break;
            }

            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe; the pattern gives milliseconds and a numeric zone offset such as +0100.
            String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis()));

            loggerListener.onLogMessage(loggingSeverity, "EngineSDK", currentDateTimeString,
                    threadId, tag + ": " + message);
        }
    }

    /**
     * A null message becomes an empty string. With no args the text is returned as is, even if it
     * contains % signs. A mismatch such as "%d" with a String argument throws inside format, and
     * the unformatted text is kept.
     */
    private static String formatMessage(String message, Object[] args) {
        if (message == null) {
            message = "";
        }
        else if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            }
            catch (Exception ex) {
                // do nothing ..logging a wrong print format would bring cashing the app
            }
        }
        return message;
    }

    /**
     * A call with only a tag and a message resolves to the two-argument overload, so formatting
     * happens only when args are given.
     */
    public static void e(String tag, String message, Object... args) {
        message = formatMessage(message, args);
        Log.e(tag, message);
        toLoggerListener(Log.ERROR,tag, message);
    }

    public static void w(String tag, String message, Object... args) {
        message = formatMessage(message, args);
        Log.w(tag, message);
        toLoggerListener(Log.WARN, tag, message);
    }

    public static void d(String tag, String message, Object... args) {
        message = formatMessage(message, args);
        if (isDebug) {
            Log.d(tag, message);
        }
        toLoggerListener(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message, Object... args) {
        message = formatMessage(message, args);
        if (isDebug) {
            Log.i(tag, message);
        }
        toLoggerListener(Log.INFO, tag, message);
    }

    public static void v(String tag, String message, Object... args){
        message = formatMessage(message, args);
        if(isDebug){
            Log.v(tag, message);
        }
        toLoggerListener(Log.VERBOSE, tag, message);
    }
}
