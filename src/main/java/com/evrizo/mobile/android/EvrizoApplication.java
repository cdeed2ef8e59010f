/*
 * Application entry point that wires up process-wide services and exposes them through a static
 * instance. onCreate sets that instance first, then puts a crash reporter in front of the previous
 * default handler. It then creates the network watcher, Firebase, the request queue and the
 * engine, in that order, and registers a lifecycle handler built around this object as its
 * AppLifecycleListener. The started and stopped callbacks flip the AppForeground setting, notify
 * the network watcher and, when FeatureCTIV5 is on, start or stop CTI recording events. Memory
 * pressure pauses engine logging, and onApplicationStarted resumes it.
 */
package com.evrizo.mobile.android;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.chat.settings.BelrazoHelper;
import app.engine.EngineManager;
import http.NetworkWatcher;
import logging.Logger2;
import ui.recording.CallRepository;
import network.RequestQueueHolder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belrazo.binder.ui.branding.OrgBranding;

import org.webrtc.ContextUtils;

public class EvrizoApplication extends Application implements AppLifecycleListener {


    @SuppressWarnings("unused")
    private final String tag = "EvrizoApplication";
    private EngineManager appCore;
    private static EvrizoApplication instance = null;
    /**
     * Static, so runOnMainThread works without an application instance.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private RequestQueueHolder requestQueueHolder;
    private NetworkWatcher networkWatcher;
    private final DefaultLifecycleHandler lifecycleHandler = new DefaultLifecycleHandler(this);

    public EvrizoApplication() {
    }

    /**
     * Writes the full stack trace as a fatal engine log entry, tagged with the app's label; it
     * uses appCore, which is set in onCreate.
     */
    private void reportUncaughtException(Thread t, Throwable e) {
        String stackTrace = Log.getStackTraceString(e);

        appCore.getEngineLogger().logFatal(stackTrace, getAppName(getApplicationContext()));
    }

    public static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the runnable may finish before this
        // returns; otherwise it is queued.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThreadDelayed(Runnable runnable, int delayMilis) {
        // A zero delay goes through runOnMainThread and may run inline; any other delay is always
        // posted, even from the main thread.
        if(delayMilis == 0) runOnMainThread(runnable);
        else {
        	mainHandler.postDelayed(runnable, delayMilis);	
        }
    }
    
    private void startCallRecording() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCTIV5, false)) {
            Logger2.debug("EvrizoApplication", "startCTICallRecordingSSE");
            CallRepository.getInstance().startCtiRecordingSse();
        }
    }

    private void stopCallRecording() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCTIV5, false)) {
            Logger2.debug("EvrizoApplication", "stopCTICallRecordingSSE");
            CallRepository.getInstance().stopCtiRecordingSse();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install goes here so that classes in secondary dex files can load before
        // onCreate runs.
        androidx.multidex.MultiDex.install(this);
    }

    public void addListener(ConnectionListener listener) {
        if (networkWatcher != null) networkWatcher.addListener(listener);
    }

    public void removeListener(ConnectionListener listener) {
        if (networkWatcher != null) networkWatcher.removeListener(listener);
    }

    @Override
    public void onApplicationStarted() {
        Logger2.debug(tag, "onApplicationStarted()");
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.AppForeground, true);
        networkWatcher.onAppStarted(this);

        startCallRecording();

        appCore.resumeLogging();

    }

    @Override
    public void onApplicationStopped() {
        Logger2.debug(tag, "onApplicationStopped()");
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.AppForeground, false);
        networkWatcher.onAppStopped(this);

        stopCallRecording();
    }

    @Override
    public void onApplicationPaused() {
        Logger2.debug(tag, "onApplicationPaused()");
    }

    @Override
    public void onApplicationResumed() {
        Logger2.debug(tag, "onApplicationResumed()");
    }

    @Override
    public void onCreate() {
        Logger2.info(tag, "OnCreate");
        super.onCreate();

        // Set first, because code reached later in startup, such as the broadcast helpers, calls
        // getInstance.
        instance = this;
        ContextUtils.initialize(getApplicationContext());
        // here we setup the default uncaught exception handler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                reportUncaughtException(t, e);
                // The previous handler is called after logging, so the platform's normal crash
                // handling still happens.
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(t, e);
            }
        });

        // addListener and removeListener ignore calls made before this line, but
        // onApplicationStarted and onApplicationStopped assume networkWatcher exists.
        networkWatcher = new NetworkWatcher();
        
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        requestQueueHolder = RequestQueueHolder.create(this);
        
        appCore = new EngineManager(instance);

        // The engine logger is initialised, then the engine started, then logging resumed, in that
        // order.
        appCore.initLogger();

        appCore.startEngine();

        appCore.resumeLogging();

        BelrazoHelper.getInstance(this);

        // MidcallManager starts when a transfer prefix is set or HTTP transfer is enabled; an
        // empty prefix with the feature off skips it.
        if (AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "").length() != 0 ||
                AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureHTTPTransfer, false))
            MidcallManager.getInstance().start();

        Logger2.info(tag, "OnCreate done " + appCore.getEngine());

        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleHandler);

        initExtras();

        OrgBranding.getInstance().initialize();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Logger2.debug(tag, "onTrimMemory level : " + level);

        // TRIM_MEMORY_UI_HIDDEN is not in this list, so hiding the UI alone does not pause
        // logging.
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW
                || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_BACKGROUND
                || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
            appCore.pauseLogging();
        }
    }

    public static EvrizoApplication getInstance() {
        return instance;
    }

    private String getAppName(Context context) {

        CharSequence value = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return value.toString();
    }

    private void initExtras() {
    }

    public EngineManager getAppCore() {
        return appCore;
    }

    public RequestQueueHolder getRequestQueueHolder() {
        return requestQueueHolder;
    }

}
