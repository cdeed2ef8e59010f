/*
 * Collects the engine's log output into a rolling file under the app cache and lets the user share
 * those files. As a LoggerListener it takes engine messages, formats them as [date][level][tag]
 * text, and passes them to an SLF4J logger backed by logback. enable() must be called first: it
 * sets up the file appender once and attaches it to the root logger. Until then every logging
 * method discards its input. disable() stops the appender and deletes the log folder. sendLogs
 * works only after the first enable(), because only initFileAppender sets logDir.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.evrizo.engine.logger.LoggerListener;
import com.evrizo.engine.logger.LoggingSeverity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineLogger implements LoggerListener {

    public static String LOGGER_NAME = "EngineLogger";
    private static EngineLogger instance;

    private boolean enabled = false;
    private RollingFileAppender<ILoggingEvent> fileAppender;
    /**
     * Messages go through SLF4J. Because the appender sits on the root logger, output from other
     * SLF4J loggers in the app lands in the same file.
     */
    private final Logger logger = LoggerFactory.getLogger(LOGGER_NAME);
    /**
     * Set only by initFileAppender and never reset, so sendLogs keeps working after disable().
     */
    private String logDir;

    private EngineLogger() {
    }

    /**
     * Builds the appender by hand instead of from a config file. Each component gets the context
     * and is started before the appender starts, as logback requires.
     */
    private void initFileAppender() {
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping the logback context resets it, which detaches any appenders and levels
        // configured earlier before this appender is added.
        ctx.stop();
        Context context = EvrizoApplication.getInstance();
        File cacheDir = context.getCacheDir();
        logDir = new File(cacheDir, "logs").getAbsolutePath();
        fileAppender = new RollingFileAppender<>();
        fileAppender.setAppend(true);
        fileAppender.setContext(ctx);

        fileAppender.setFile(logDir+"/evrizo.log");

        // The file rolls at 1 MB into evrizo.1.log up to evrizo.5.log, so at most six files of
        // about 1 MB each are kept.
        SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy= new SizeBasedTriggeringPolicy<>();
        triggerPolicy.setMaxFileSize(FileSize.valueOf("1 MB"));
        triggerPolicy.setContext(ctx);
        triggerPolicy.start();
        
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setFileNamePattern(logDir+"/evrizo.%i.log");
        rollingPolicy.setMaxIndex(1);
        rollingPolicy.setMaxIndex(5);
        rollingPolicy.setContext(ctx);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setTriggeringPolicy(triggerPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // Only the message and a newline are written, because every caller already puts the
        // timestamp, level and tag into the text.
        encoder.setPattern("%msg%n");
        encoder.setContext(ctx);
        encoder.start();

        fileAppender.setEncoder(encoder);
        fileAppender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        // The root level is set to TRACE so that every severity mapped below reaches the file.
        root.setLevel(Level.TRACE);
        root.addAppender(fileAppender);
    }

    public static EngineLogger getInstance() {
        if(instance==null) {
            instance = new EngineLogger();
        }
        return instance;
    }

    // LoggerListener
    @Override
    public void onLogMessage(LoggingSeverity logLevel, String tag, String formattedDate, long timestampMs, String message) {
        // Messages that arrive while logging is disabled are dropped rather than buffered.
        if(enabled) {
            String msg = String.format("[%s][%s][%s] %s", formattedDate, logLevel.name(), tag, message);
            logWithSeverity(logLevel, msg);
        }
    }

    /**
     * SLF4J has no fatal level, so Fatal is written as error. Severities not listed here, such as
     * Info, fall through to info.
     */
    public void logWithSeverity(LoggingSeverity logLevel, String formattedMessage) {
        if(enabled) {
            if (logLevel == LoggingSeverity.Trace) {
                logger.trace(formattedMessage);
            } else if (logLevel == LoggingSeverity.Error || logLevel == LoggingSeverity.Fatal) {
                logger.error(formattedMessage);
            } else if (logLevel == LoggingSeverity.Warning) {
                logger.warn(formattedMessage);
            } else if (logLevel == LoggingSeverity.Debug) {
                logger.debug(formattedMessage);
            } else {
                logger.info(formattedMessage);
            }
        }
    }

    public void logFatal(String message, String tag) {
        if(enabled) {
            // The timestamp shows milliseconds and the zone offset, using the device's default
            // locale.
            String formattedDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())).format(Calendar.getInstance().getTime());
            String msg = String.format("[%s][%s][%s] %s", formattedDate, LoggingSeverity.Fatal.name(), tag, message);
            logger.error(msg);
        }
    }

    public void logInfoAt(String message, String tag, long timestamp) {
        if(enabled) {
            // Uses the given epoch-millisecond timestamp instead of the current time. The line is
            // labelled Info but written through logger.error.
            String formattedDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())).format(new Date(timestamp));
            String msg = String.format("[%s][%s][%s] %s", formattedDate, LoggingSeverity.Info.name(), tag, message);
            logger.error(msg);
        }
    }

    /**
     * Shares every file in the log folder through a send intent. Nothing happens if logging was
     * never enabled, or if the folder cannot be listed.
     */
    public void sendLogs() {
        if (logDir != null) {
            File cacheDir = EvrizoApplication.getInstance().getCacheDir();
            File logFolder = new File(cacheDir, "logs");
            File logs[] = logFolder.listFiles();
            if(logs != null) {
                ArrayList<Uri> contentUris = new ArrayList<>();
                for (File logFile : logs) {
                    // The authority is the package name plus .fileprovider. It must match the
                    // FileProvider declared for the app, or getUriForFile throws.
                    Uri fileUri = FileProvider.getUriForFile(EvrizoApplication.getInstance(), EvrizoApplication.getInstance().getPackageName() + ".fileprovider", logFile);
                    contentUris.add(fileUri);
                }

                Intent intent = new Intent();
                // A single file uses ACTION_SEND. Zero files or several files use
                // ACTION_SEND_MULTIPLE with the full list, which may be empty.
                if(contentUris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUris.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
                }
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic logs");
                String diagnostics = "";
                try {
                    // A failure to collect app info is ignored, so the message body is then empty.
                    diagnostics = DateFormatter.getAppInfo(EvrizoApplication.getInstance());
                } catch(Throwable ex) {
                    // Do nothing
                }

                intent.putExtra(Intent.EXTRA_TEXT, diagnostics);
                // The receiving app is granted read access to the content URIs. NEW_TASK is needed
                // because the activity is started from the application context.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                EvrizoApplication.getInstance().startActivity(intent);
            }
        }
    }

    /**
     * Safe to call repeatedly: the appender is built only when none exists.
     */
    public void enable() {
        this.enabled = true;

        if(fileAppender == null) {
            initFileAppender();
        }
    }

    /**
     * Deletes the log files even if logging was never enabled, so logs are gone after this call.
     */
    public void disable() {
        this.enabled = false;

        if(fileAppender != null) {
            fileAppender.stop();
            fileAppender = null;
        }

        File cacheDir = EvrizoApplication.getInstance().getCacheDir();
        File logFolder = new File(cacheDir, "logs");
        if(logFolder.isDirectory())
            LogFileCleaner.getInstance(EvrizoApplication.getInstance()).deleteFiles(logFolder);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
