/*
 * Builds and wires the native engine once: the constructor hands the native layer the context, a
 * main-thread executor and a SharedPreferences-backed persistence strategy, then wraps each native
 * service in its SDK counterpart. Native sign-in events fan out to the registered EngineListeners,
 * translated into the SDK's enums. Calls go through one Telecom connection service at a time,
 * system-managed by default and swappable for the self-managed one, and the service in use is
 * registered as a call lifecycle listener on the call service. Logging can follow the app's
 * foreground state through an activity lifecycle handler.
 */
package com.evrizo.engine.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evrizo.engine.ActivityLifecycleHandler;
import com.evrizo.engine.ApiAccessStrategy;
import com.evrizo.engine.Executor;
import com.evrizo.engine.KeepAliveService;
import com.evrizo.engine.PersistenceStrategy;
import com.evrizo.engine.SignoutReason;
import com.evrizo.engine.SigningInFailure;
import com.evrizo.engine.Version;
import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.logger.LoggerListener;
import com.evrizo.engine.logger.LoggingSeverity;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationService;
import com.evrizo.engine.sdk.telecom.TelecomConnectionService;
import com.evrizo.engine.sdk.telecom.impl.SelfManagedTelecomConnectionServiceImpl;
import com.evrizo.engine.sdk.telecom.impl.TelecomConnectionServiceImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VoIP engine, over the native engine. Its events are delivered on the main thread, and its
 * configuration is kept in the app's preferences.
 */
public class Engine {
    /**
     * Name of the private SharedPreferences file that every persistence read and write uses.
     */
    private static final String PREFERENCES = "evrizo_engine";

    private final Context context;
    private final com.evrizo.engine.Engine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners may register or unregister while an event is being delivered;
     * each loop walks a snapshot.
     */
    private final List<EngineListener> engineListeners = new CopyOnWriteArrayList<>();
    private final Configuration configuration;
    private final NetworkService networkService;
    private final CallService callService;
    private final ConferenceService conferenceService;
    private final DeviceActivationService deviceActivationService;
    private final AudioController audioController;
    /**
     * Set by registerEngineLoggerListener; a later registration replaces it.
     */
    private com.evrizo.engine.LoggerListener nativeLoggerListener;
    /**
     * On by default, so logging is suspended when the app stops and resumed when it starts, until
     * this is turned off.
     */
    private boolean autoSuspendResumeLogging = true;
    private String callsNotificationChannelId;
    /**
     * The system-managed account, replaced by the self-managed one while that is in use.
     */
    private TelecomConnectionService telecomConnectionService;
    /**
     * False at first, matching the system-managed service the constructor installs; changed only
     * by useSelfManagedConnectionService.
     */
    private boolean useSelfManagedConnectionService;

    /**
     * Runs the native engine's callbacks on the main thread.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(final com.evrizo.engine.Runnable runnable) {
            // Each native runnable is wrapped and queued on the main looper, so it runs later and
            // never inline on the calling thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    };

    private final PersistenceStrategy persistenceStrategy = new PersistenceStrategy() {
        // Looked up on every access rather than cached; getSharedPreferences returns the same file
        // for the same name.
        private SharedPreferences preferences() {
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        @Override
        public boolean hasValueForKey(String key) {
            // Lets the native side tell a missing key from one stored with the default values the
            // readers below return.
            return preferences().contains(key);
        }

        @Override
        public boolean readBoolValue(String key) {
            // Missing keys read as false, 0 or an empty string in these readers.
            return preferences().getBoolean(key, false);
        }

        @Override
        public int readIntValue(String key) {
            return preferences().getInt(key, 0);
        }

        @Override
        public String readStringValue(String key) {
            return preferences().getString(key, "");
        }

        @Override
        public void writeBoolValue(String key, boolean newValue) {
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so later reads see the value even before it is on disk.
            preferences().edit().putBoolean(key, newValue).apply();
        }

        @Override
        public void writeIntValue(String key, int newValue) {
            preferences().edit().putInt(key, newValue).apply();
        }

        @Override
        public void writeStringValue(String key, String newValue) {
            preferences().edit().putString(key, newValue).apply();
        }
    };

    private final com.evrizo.engine.EngineListener nativeEngineListener = new com.evrizo.engine.EngineListener() {
        @Override
        public void onSigningIn() {
            for (EngineListener listener : engineListeners) {
                listener.onSigningIn();
            }
        }

        @Override
        public void onSignedIn() {
            for (EngineListener listener : engineListeners) {
                listener.onSignedIn();
            }
        }

        @Override
        public void onSigningInFailed(SigningInFailure failure) {
            for (EngineListener listener : engineListeners) {
                // Maps by ordinal, so SigningInFailureCode must list its constants in the same
                // order as SigningInFailure; e.g. the native constant at index 2 becomes the SDK
                // code at index 2.
                listener.onSigningInFailed(EngineListener.SigningInFailureCode.values()[failure.ordinal()]);
            }
        }

        @Override
        public void onSigningOut(SignoutReason reason) {
            for (EngineListener listener : engineListeners) {
                // Maps by name; valueOf throws IllegalArgumentException for a native reason with
                // no SDK constant of the same name.
                listener.onSigningOut(EngineListener.SigningOutReason.valueOf(reason.name()));
            }
        }

        @Override
        public void onSignedOut(SignoutReason reason) {
            for (EngineListener listener : engineListeners) {
                listener.onSignedOut(EngineListener.SigningOutReason.valueOf(reason.name()));
            }
        }
    };

    /**
     * Suspends engine logging while the app is in the background, when that is on.
     */
    private final ActivityLifecycleHandler.LifecycleListener lifecycleListener = new ActivityLifecycleHandler.LifecycleListener() {
        // Pause and resume are ignored; only start and stop drive logging.
        @Override
        public void onApplicationPaused() {
        }

        @Override
        public void onApplicationResumed() {
        }

        @Override
        public void onApplicationStarted() {
            if (autoSuspendResumeLogging) {
                resumeLogging();
            }
        }

        @Override
        public void onApplicationStopped() {
            if (autoSuspendResumeLogging) {
                suspendLogging();
            }
        }
    };

    Engine(Context context) {
        this.context = context;
        // Context and executor are set on the native class before getInstance, so the instance is
        // obtained only after both are in place.
        com.evrizo.engine.Engine.setAndroidContext(context);
        com.evrizo.engine.Engine.setExecutor(executor);
        engine = com.evrizo.engine.Engine.getInstance();
        // Persistence and listener are set before the configuration and services are read from the
        // engine.
        engine.setPersistenceStrategy(persistenceStrategy);
        engine.setEngineListener(nativeEngineListener);
        configuration = new Configuration(engine.getConfiguration());
        networkService = new NetworkService(engine.getNetworkService());
        // Created before the audio controller and Telecom service, which both take it.
        callService = new CallService(this, engine.getCallService());
        conferenceService = new ConferenceService(engine.getConferenceService());
        deviceActivationService = new DeviceActivationService(engine.getDeviceActivationService());
        // API 26 (Android O) and later get AudioControllerCS; older versions get the base
        // AudioController.
        audioController = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new AudioControllerCS(context, callService) : new AudioController(context, callService);
        // The system-managed service is the default; this call also registers it as a call service
        // listener.
        useTelecomConnectionService(new TelecomConnectionServiceImpl(context));
        // EngineFactory passes the application context, so this normally holds; for any other
        // context no lifecycle callbacks are registered and logging is never suspended
        // automatically.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(lifecycleListener));
        }
    }

    Context getContext() {
        return context;
    }

    public CallService getCallService() {
        return callService;
    }

    public ConferenceService getConferenceService() {
        return conferenceService;
    }

    public AudioController getAudioController() {
        return audioController;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    public DeviceActivationService getDeviceActivationService() {
        return deviceActivationService;
    }

    public KeepAliveService getKeepAliveService() {
        return engine.getKeepAliveService();
    }

    public Version getVersion() {
        return engine.getVersion();
    }

    public void start() {
        engine.start();
    }

    public boolean isStarted() {
        return engine.isStarted();
    }

    public void login(DeviceActivationInfo deviceActivationInfo) {
        engine.login(deviceActivationInfo.getNative());
    }

    public void logout() {
        engine.logout();
    }

    public boolean isLoggedIn() {
        return engine.isLoggedIn();
    }

    /**
     * True when a device activation is stored, so the engine can sign in by itself.
     */
    public boolean isAutoSignIn() {
        DeviceActivationInfo info = configuration.getDeviceActivationInfo();
        // An activation with an empty user id counts as none; e.g. a stored activation whose user
        // id is "" gives false.
        return info != null && !info.getUserId().isEmpty();
    }

    /**
     * Starts the engine and signs in with the stored activation, unless already signed in.
     */
    public void autoSignIn() {
        // Does nothing when already logged in or when no activation is stored; otherwise it starts
        // the engine if needed, so login is only called on a started engine.
        if (!isLoggedIn() && isAutoSignIn()) {
            if (!isStarted()) {
                start();
            }
            login(configuration.getDeviceActivationInfo());
        }
    }

    public void forceResume() {
        engine.forceResume();
    }

    public void setPushToken(String token) {
        // Stores the token through the configuration together with this app's package name.
        configuration.setPushNotificationUri(context.getPackageName(), token);
    }

    public void setApiAccessStrategy(String serverAddress, String ticket, String domain, String user) {
        engine.setApiAccessStrategy(new ApiAccessStrategy(serverAddress, ticket, domain, user));
    }

    public void registerEngineListener(EngineListener listener) {
        // Adding the same listener twice keeps one entry, so it is told each event once.
        if (!engineListeners.contains(listener)) {
            engineListeners.add(listener);
        }
    }

    public void unregisterEngineListener(EngineListener listener) {
        engineListeners.remove(listener);
    }

    /**
     * The engine's log lines and those of its Java side go to the listener.
     */
    public void registerEngineLoggerListener(final LoggerListener listener) {
        // Severity is mapped by name, and the native AdditionalInfo is dropped before the message
        // reaches the listener.
        nativeLoggerListener = new com.evrizo.engine.LoggerListener() {
            @Override
            public void onLogMessage(Severity severity, String tag, String formattedDate, long threadId, String message, AdditionalInfo info) {
                listener.onLogMessage(LoggingSeverity.valueOf(severity.name()), tag, formattedDate, threadId, message);
            }
        };
        engine.setLoggerListener(nativeLoggerListener);
        // The same listener also receives the Java side's log lines, set up through LogUtils.
        LogUtils.setupLoggerListener(listener, false);
    }

    public void suspendLogging() {
        engine.suspendLogging();
    }

    public void resumeLogging() {
        engine.resumeLogging();
    }

    public void setAutoSuspendResumeLogging(boolean autoSuspendResumeLogging) {
        this.autoSuspendResumeLogging = autoSuspendResumeLogging;
    }

    /**
     * The notification channel for the engine's call notifications.
     */
    public void setCallsNotificationChannelId(String channelId) {
        callsNotificationChannelId = channelId;
    }

    public boolean isUseSelfManagedConnectionService() {
        return useSelfManagedConnectionService;
    }

    /**
     * Switches calls between the self-managed Telecom account and the system-managed one.
     */
    public void useSelfManagedConnectionService(boolean use) {
        // Returns early when nothing changes, so the current service is not disabled and
        // re-enabled.
        if (use == useSelfManagedConnectionService) {
            return;
        }
        useSelfManagedConnectionService = use;
        // The old service is disabled and removed as a call listener before the new one is
        // installed, so only one of these services listens at a time.
        telecomConnectionService.disableTelecomConnectionService();
        // The cast holds because the field is only ever set through useTelecomConnectionService,
        // whose bound requires CallLifecycleListener.
        callService.unregisterCallServiceListener((CallLifecycleListener) telecomConnectionService);
        useTelecomConnectionService(use ? new SelfManagedTelecomConnectionServiceImpl(context) : new TelecomConnectionServiceImpl(context));
    }

    /**
     * The bound makes the service both a Telecom connection service and a call lifecycle listener,
     * as the steps below and the later unregister cast need.
     */
    private <T extends TelecomConnectionService & CallLifecycleListener> void useTelecomConnectionService(T service) {
        telecomConnectionService = service;
        service.enableTelecomConnectionService();
        callService.registerCallServiceListener(service);
        callService.setTelecomConnectionService(service);
    }

    /**
     * True when the Telecom account in use is enabled, so Telecom runs the calls.
     */
    boolean isTelecomActive() {
        // Asks whichever implementation the flag selects whether it is enabled; each isEnabled is
        // static and takes only the context.
        return useSelfManagedConnectionService ? SelfManagedTelecomConnectionServiceImpl.isEnabled(context) : TelecomConnectionServiceImpl.isEnabled(context);
    }
}
