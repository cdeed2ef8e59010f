package com.evrizo.engine.logger;

/**
 * Receives the engine's log lines: severity, source tag, formatted date, thread id and text.
 */
public interface LoggerListener {
    void onLogMessage(LoggingSeverity severity, String tag, String formattedDate, long threadId, String message);
}
