package com.evrizo.engine.logger;

/**
 * Severity of an engine log line, in the order of the native LoggerListener.Severity.
 */
public enum LoggingSeverity {
    Trace,
    Warning,
    Error,
    Debug,
    Info,
    Message,
    Fatal
}
