package com.belrazo.util;

import org.slf4j.LoggerFactory;

/**
 * SDK log: one logger per tag, messages with "{}" placeholders filled from the arguments in order;
 * a Throwable as the last argument is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).debug(format, args);
    }

    public static void i(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).info(format, args);
    }

    public static void w(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).warn(format, args);
    }

    public static void e(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).error(format, args);
    }
}
