/*
 * Wraps a single voice engine and ties it to the call UI, the foreground-service notification and
 * stored app settings. Startup runs as startWithPushToken fetching a push token, then
 * configureEngine copying settings into the engine configuration, then startEngine, then login or
 * logout depending on the VoIP flags. Call events arrive as intents through the sink installed in
 * the constructor and are routed to the lazily created minimized call overlay and to start or stop
 * actions on VoipForegroundService. The engine listener shows or clears sign-in alerts, and on
 * sign-out it detaches the CallManager hooks that startEngine attached.
 */
package app.engine;

import app.net.CacheSettings;
import app.net.DefaultCredentials;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.android.volley.ClientError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evrizo.engine.sdk.AudioController;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Configuration;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineFactory;
import com.evrizo.engine.sdk.EngineListener;
import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;
import com.evrizo.engine.sdk.telecom.impl.SelfManagedTelecomConnectionServiceImpl;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EngineLogger;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.rx.services.voip.model.VoipSettingDTO;
import com.evrizo.mobile.android.voip.VoipForegroundService;

import java.util.Locale;

import logging.Logger2;

import network.VoipSettingsRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import network.RequestQueueHolder;

import io.reactivex.disposables.Disposable;

import app.ui.MinimizedCallOverlay;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the engine instance from EngineFactory and links it to the app. It routes
 * CallManager intents to the minimized call overlay and the foreground-service
 * notification, and it copies stored settings into the engine configuration before start and
 * login.
 */
public class EngineManager {
    private final Context context;
    private final Engine engine;
    /**
     * Set once by the constructor as "versionName.versionCode" and used only to build the user
     * agent header; it stays empty when the package lookup fails or the version name is empty.
     */
    private String appVersion;
    /**
     * Created on first use by getCallHelper and then reused; releaseCallHelper removes its views
     * but keeps the instance.
     */
    private MinimizedCallOverlay callHelper = null;

    /**
     * Registered on the engine by configureEngine; it maps sign-in and sign-out outcomes to alerts
     * keyed by warning-code name, so removeAlert with the same name can later clear them.
     */
    private final EngineListener engineListener = new EngineListener() {
        @Override
        public void onSigningOut(SigningOutReason reason) {

        }

        @Override
        public void onSignedOut(SigningOutReason reason) {
            // Undoes the three registrations made in startEngine, so CallManager gets no call
            // events after sign-out; this is skipped when the engine has no call service.
            if (engine.getCallService() != null) {
                engine.getCallService().unregisterCallServiceListener(CallManager.getInstance());
                engine.getCallService().unRegisterCallStateListener(CallManager.getInstance());
                engine.getCallService().removeCallsInterceptor(CallManager.getInstance());
            }
            // Only the password-expired and user-disabled reasons raise an alert; any other reason
            // just signs out without one.
            switch (reason) {
                case SignoutReasonPasswordExpired:
                    EvrizoAlertsManager.getInstance().showErrorAlert(EvrizoAlertsManager.WarningCode.WARNING_702.name(), context.getString(R.string.http_warning_702), false);
                    break;
                case SignoutReasonUserDisabled:
                    EvrizoAlertsManager.getInstance().showErrorAlert(EvrizoAlertsManager.WarningCode.WARNING_701.name(), context.getString(R.string.http_warning_701), false);
                    break;
            }
        }

        @Override
        public void onSigningIn() {
            // Only the password-expired alert is cleared when sign-in starts; the user-disabled
            // alert remains until onSignedIn.
            EvrizoAlertsManager.getInstance().removeAlert(EvrizoAlertsManager.WarningCode.WARNING_702.name());
        }

        @Override
        public void onSignedIn() {
            EvrizoAlertsManager.getInstance().removeAlert(EvrizoAlertsManager.WarningCode.WARNING_702.name());
            EvrizoAlertsManager.getInstance().removeAlert(EvrizoAlertsManager.WarningCode.WARNING_701.name());
        }

        @Override
        public void onSigningInFailed(SigningInFailureCode reason) {
            // Uses the same reason-to-alert mapping as onSignedOut, so a failed sign-in and a
            // forced sign-out show the same alert and share its key.
            switch (reason) {
                case PasswordExpired:
                    EvrizoAlertsManager.getInstance().showErrorAlert(EvrizoAlertsManager.WarningCode.WARNING_702.name(), context.getString(R.string.http_warning_702), false);
                    break;
                case UserDisabled:
                    EvrizoAlertsManager.getInstance().showErrorAlert(EvrizoAlertsManager.WarningCode.WARNING_701.name(), context.getString(R.string.http_warning_701), false);
                    break;
            }
        }
    };

    public EngineManager(final Context context) {
        this.context = context;
        Logger2.i("EngineManager", "hasinstance: " + EngineFactory.hasInstance(context));

        // The engine comes from the factory keyed on the application context rather than the given
        // context, and the field is final, so every method works on this one instance.
        engine = EngineFactory.getInstance(context.getApplicationContext());
        appVersion = "";
        try {
            // The version name and version code are read in two lookups. For example, name N with
            // code C gives "N.C". A missing package leaves the empty default.
            String packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (!TextUtils.isEmpty(packageVersion)) {
                appVersion = packageVersion + "." + versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Routes CallManager's call intents by action: terminated, update_state and voipcall.
        // Intents with other actions are ignored.
        CallManager.getInstance().setCallbackListener(new CallManager.IntentSink() {

            @Override
            public void send(Intent intent) {
                // An intent without an action has nothing to route, so it is dropped before the
                // callId extra is read.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                // A missing callId extra gives null, and the call service may no longer know the
                // id, so call can be null in every branch below.
                String callUniqueId = intent.getStringExtra("callId");
                Call call = CallManager.getInstance().getCallFromService(callUniqueId);
                String action =intent.getAction();
                switch (action) {
                    // The call is cleaned up only when CallManager no longer tracks a call for
                    // this id. Cleanup resets the overlay, stops the foreground notification,
                    // drops the avatar and then re-applies the self-managed setting.
                    case "com.evrizo.mobile.android.terminated" :
                        // If the controller still tracks another call, the overlay is
                        // refreshed for it instead of being torn down.
                        Call callByUniqueId = CallManager.getInstance().getCallByUniqueId(callUniqueId);
                        if(callByUniqueId != null) {
                            Logger2.i("EngineManager", "TERMINATED_CALL for " + callUniqueId + " , but has more call with id : " + callByUniqueId.getUniqueId());
                            refreshCallState(callByUniqueId.getUniqueId());
                        } else {
                            Logger2.i("EngineManager", "TERMINATED_CALL for " + callUniqueId);
                            cleanUpTerminatedCall(callUniqueId);
                            applySelfManagedSetting();
                        }
                        break;

                    case "com.evrizo.mobile.android.update_state":
                        refreshCallState(callUniqueId);
                        break;

                    // The activity is started when CallManager tracks the call, or when the
                    // service knows it as outgoing. For example, an incoming call that is not yet
                    // tracked starts no activity, but onVoipCall still sets the overlay call and
                    // posts the notification.
                    case "com.evrizo.mobile.android.voipcall":
                        boolean startActivity = CallManager.getInstance().getCallByUniqueId(callUniqueId) != null;
                        Logger2.i("EngineManager", "VOIP_CALL for " + callUniqueId + " , starting activity check " + startActivity);
                        if (!startActivity && call != null && !call.isIncoming()) {
                            startActivity = true;
                        }
                        if (startActivity) {
                            context.startActivity(intent);
                        }
                        onVoipCall(call);
                        break;
                }
            }
        });
    }

    /**
     * Does nothing unless the service still knows the call and it is the call the overlay
     * currently holds. State changes for other calls refresh neither the overlay nor the
     * notification.
     */
    private void refreshCallState(String uniqueId) {
        Logger2.i("EngineManager", "refreshCallState for " + uniqueId);
        Call call = CallManager.getInstance().getCallFromService(uniqueId);
        if (call != null) {
            MinimizedCallOverlay helper = getCallHelper();
            Call overlayCall = helper.getCall();
            if (overlayCall != null && TextUtils.equals(overlayCall.getUniqueId(), call.getUniqueId())) {
                helper.refresh();

                updateCallNotification(call);
            }
        }
    }

    /**
     * Stopping is also delivered through startForegroundService, as a stop action on
     * VoipForegroundService carrying the call id.
     */
    private void stopVoipForeground(String uniqueId) {
        Intent serviceIntent = new Intent(context, VoipForegroundService.class);
        serviceIntent.putExtra("callId", uniqueId);
        serviceIntent.setAction("com.evrizo.mobile.android.voip.stopforeground");
        startVoipForegroundService(serviceIntent);
    }

    /**
     * The overlay takes the call even when it is null, while updateCallNotification ignores null,
     * so a null call clears the overlay's call without touching the notification.
     */
    private void onVoipCall(Call call) {
        MinimizedCallOverlay helper = getCallHelper();
        if (engine != null) {
            helper.setCall(call);
            updateCallNotification(call);
        }
    }

    private void startVoipForegroundService(Intent serviceIntent) {
        Logger2.i("EngineManager", "startVoipForegroundService : " + serviceIntent.getAction());
        // ContextCompat picks startForegroundService on API 26 and above and startService below,
        // so every start and stop action to VoipForegroundService goes through this method.
        ContextCompat.startForegroundService(context, serviceIntent);
    }


    /**
     * Reads the engine from the application's app core rather than the field. The engine setting
     * is written only when it differs from isSelfManagedConnectionAllowed.
     */
    private void applySelfManagedSetting() {
        Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        boolean isActive = isSelfManagedConnectionAllowed();

        if (engine.isUseSelfManagedConnectionService() != isActive) {
            Logger2.i("EngineManager", "applying SelfManagedConnectionService enable : " + isActive);
            engine.useSelfManagedConnectionService(isActive);
        }
    }

    /**
     * Sends a start action carrying the call's unique id and its display text from
     * getCallStateText; repeated calls let the service update the same notification as the state
     * changes.
     */
    private void updateCallNotification(Call callById) {
        if (callById != null) {

            String callStateText = getCallStateText(callById);
            Intent serviceIntent = new Intent(context, VoipForegroundService.class);
            serviceIntent.putExtra("callId", callById.getUniqueId());
            serviceIntent.putExtra("callState", callStateText);

            serviceIntent.setAction("com.evrizo.mobile.android.voip.startforeground");
            Logger2.i("EngineManager", "voipNotification : " + callById.getUniqueId() + " , " + callById.getCallState());
            startVoipForegroundService(serviceIntent);
        }
    }

    /**
     * Locale.UK's country is "GB", so any default locale with country GB (for example en_GB) gets
     * the UK outbound alert tone. Every other locale gets the standard one, and the other tones
     * are set the same for all locales.
     */
    private void configureAudioTones() {
        AudioController audioController = engine.getAudioController();
        if (audioController != null) {
            if (TextUtils.equals(Locale.getDefault().getCountry(), Locale.UK.getCountry())) {
                audioController.setOutboundCallAlertToneResourceId(R.raw.alerting_uk);
            } else {
                audioController.setOutboundCallAlertToneResourceId(R.raw.alerting);
            }
            audioController.setInboundCallAlertToneResourceId(R.raw.ring_ogg);
            audioController.setEndedCallAlertToneResourceId(R.raw.hangup);
            audioController.setFailedCallAlertToneResourceId(R.raw.connect_error);
            audioController.setOutboundBusyCallAlertToneResourceId(R.raw.busy);
        }
    }

    /**
     * An empty or null id clears the whole avatar cache instead of one entry.
     */
    private void removeCallAvatar(String uniqueId) {
        if (!TextUtils.isEmpty(uniqueId)) {
            NotificationHandler.getInstance(EvrizoApplication.getInstance()).removeAvatar(uniqueId);
        } else {
            NotificationHandler.getInstance(EvrizoApplication.getInstance()).clearAvatarCache();
        }
    }

    /**
     * Clears the overlay's state before removing its views, then stops the foreground notification
     * and drops the avatar for the same id.
     */
    private void cleanUpTerminatedCall(String uniqueId) {
        MinimizedCallOverlay helper = getCallHelper();
        if (engine != null) {
            helper.reset();
            helper.removeViews();

            stopVoipForeground(uniqueId);
            removeCallAvatar(uniqueId);
        }
    }

    /**
     * Lazy creation means getCallHelper never returns null, so callers use the result without a
     * check.
     */
    private MinimizedCallOverlay getCallHelper() {
        if (callHelper == null) {
            callHelper = new MinimizedCallOverlay();
        }
        return callHelper;
    }

    /**
     * Logs in only when not already logged in. Audio tones are configured on every call, even when
     * the engine is null or already logged in.
     */
    public void login() {
        Logger2.i("EngineManager", "Logging in");
        if (engine != null && !engine.isLoggedIn()) {
            // Activation info cached in the configuration takes precedence; otherwise it is built
            // from stored settings by loadDeviceActivationInfo.
            DeviceActivationInfo deviceActivationInfo = engine.getConfiguration().getDeviceActivationInfo();
            Logger2.i("EngineManager", "Cached deviceActivationInfo : " + deviceActivationInfo);
            if (deviceActivationInfo == null) {
                // Build one from the stored settings if none is cached yet
                deviceActivationInfo = loadDeviceActivationInfo();
            }
            engine.login(deviceActivationInfo);
        }
        Logger2.i("EngineManager", "Adding audiocontroller");
        configureAudioTones();
    }

    /**
     * Logging resumes only when EngineLogger is enabled and the engine has a call service;
     * configureEngine turns automatic suspend and resume off, so this and pauseLogging control it.
     */
    public void resumeLogging() {
        if (EngineLogger.getInstance().isEnabled() && engine.getCallService() != null) {
            engine.resumeLogging();
        }
    }

    /**
     * Same effect as onVoipCall, except the notification is built from the call the overlay now
     * holds.
     */
    public void addCall(Call call) {
        MinimizedCallOverlay helper = getCallHelper();
        if (engine != null) {
            helper.setCall(call);
            updateCallNotification(helper.getCall());
        }
    }

    public void setVibrationForInboundCalls(boolean enabled) {
        if (engine != null && engine.getAudioController() != null) {
            engine.getAudioController().setVibrationForInboundCallsEnabled(enabled);
        }
    }

    public void refreshCallUi() {
        // Needs both the VoIP feature flag (default false) and isVoipEnabled. The overlay is shown
        // only while the service has at least one call and the overlay holds one.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureVoip, false) && isVoipEnabled()) {

            if (engine != null && engine.getCallService() != null && engine.getCallService().getCalls().size() > 0) {
                MinimizedCallOverlay helper = getCallHelper();
                if (helper.getCall() != null) {
                    helper.show();
                }
            }
        }
    }

    /**
     * start() runs only once per engine, but the CallManager registrations below run on every
     * call. They are undone in the listener's onSignedOut.
     */
    public void startEngine() {
        if (!engine.isStarted()) {
            engine.start();
        }

        if (engine.getCallService() != null) {
            engine.getCallService().registerCallServiceListener(CallManager.getInstance());
            engine.getCallService().registerCallStateListener(CallManager.getInstance());
            engine.getCallService().addCallsInterceptor(CallManager.getInstance());

            // A keep-alive is forced on each start, including when the engine was already started.
            engine.getKeepAliveService().forceKeepAlive();

            // Update the SelfManagedTelecomConnection service setting
            if (engine.getCallService().getCalls().isEmpty()) {
                boolean isActive = isSelfManagedConnectionAllowed();
                if (engine.isUseSelfManagedConnectionService() != isActive) {
                    engine.useSelfManagedConnectionService(isSelfManagedConnectionAllowed());
                }
            }
        }
    }

    public void pauseLogging() {
        if (EngineLogger.getInstance().isEnabled() && engine.getCallService() != null) {
            engine.suspendLogging();
        }
    }

    /**
     * The policy value is always stored, but reaches the engine only when it is already started.
     * When configureEngine calls this before the first startEngine, only the stored value changes.
     */
    public void setNetworkPolicy(NetworkService.NetworkPolicy policy) {
        if (engine != null && engine.isStarted()) {
            engine.getNetworkService().setNetworkPolicy(policy);
        }
        AppSettings.getInstance().setInt(AppSettings.SettingKey.NetworkPolicy, policy.getValue());
    }

    /**
     * Hooks EngineLogger into the engine, sets its on or off state from the stored flag (default
     * off), and then adds it to Logger2.
     */
    public void initLogger() {
        Logger2.i("EngineManager", "adding logger");
        engine.registerEngineLoggerListener(EngineLogger.getInstance());

        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.EngineLoggingEnabled, false)) {
            EngineLogger.getInstance().enable();
        } else {
            EngineLogger.getInstance().disable();
        }

        Logger2.addLogger(EngineLogger.getInstance());
    }

    /**
     * Only acts when activation info exists. It then replaces that info with an instance whose
     * four fields are blank strings.
     */
    public void clearDeviceActivation() {
        if (engine != null) {
            Configuration configuration = engine.getConfiguration();
            if (configuration.getDeviceActivationInfo() != null) {
                configuration.setDeviceActivationInfo(new DeviceActivationInfo("", "", "", ""));
            }
        }
    }

    /**
     * Copies stored settings into the engine configuration and must run before startEngine and
     * login. Each setter except the authentication token is guarded so the configuration is
     * written only when a value changes.
     */
    public void configureEngine(final String pushToken) {
        // Forms the part in parentheses of the user agent, for example "(Engine A; Android R; M)"
        // with the engine API version, the OS release and the device model.
        String platformInfo = "(Engine " + engine.getVersion().GetApiVersion() + "; Android " + Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + ")";
        String userAgentString = "Example Phone/Android/" + appVersion + " " + platformInfo;
        String evrizoLoginTicket = AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, "");
        String voipSrvrUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.VoipURL, "");

        Configuration configuration = engine.getConfiguration();

        if (!configuration.getValidateCertificates()) {
            configuration.setValidateCertificates(true);
        }

        if (!TextUtils.equals(configuration.getCertificateStorePath(), "/etc/security/cacerts")) {
            configuration.setCertificateStorePath("/etc/security/cacerts");
        }

        if (!TextUtils.equals(configuration.getUserAgentHeader(), userAgentString)) {
            configuration.setUserAgentHeader(userAgentString);
        }

        // A null or empty token leaves the existing push URI unchanged, so a failed token fetch
        // does not clear an earlier registration.
        if (!TextUtils.isEmpty(pushToken) && !TextUtils.equals(pushToken, configuration.getPushNotificationUri())) {
            configuration.setPushNotificationUri(context.getPackageName(), pushToken);
        }

        // The login ticket is set unconditionally, an empty string when no ticket is stored.
        configuration.setAuthenticationToken(evrizoLoginTicket);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        if (configuration.getIncomingCallsLimit() != 2) {
            configuration.setIncomingCallsLimit(2);
        }

        if (!TextUtils.equals(configuration.getServerUrl(), voipSrvrUrl)) {
            configuration.setServerUrl(voipSrvrUrl);
        }

        // Restores the persisted network policy, falling back to None; see setNetworkPolicy for
        // when the engine receives it.
        setNetworkPolicy(NetworkService.NetworkPolicy.fromInt(AppSettings.getInstance().getInt(AppSettings.SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.None.getValue())));

        // Passes the server address, ticket, domain and user name, the same four stored values
        // loadDeviceActivationInfo uses, in a different order.
        engine.setApiAccessStrategy(AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, ""));

        engine.registerEngineListener(engineListener);
        engine.setAutoSuspendResumeLogging(false);
        engine.setCallsNotificationChannelId("evrizo_app_voip_calls_notifications");
    }

    /**
     * Returns without invoking the callback when no user name is stored, or when the engine is
     * logged in with calls in progress, so a live session is not reconfigured.
     */
    public void startWithPushToken(final LoginCallback callback) {
        Logger2.d("EngineManager", "magic");
        boolean shouldUseExistingLogin = engine != null && engine.isLoggedIn() && !engine.getCallService().getCalls().isEmpty();
        if (!AppSettings.getInstance().hasUserName() || shouldUseExistingLogin) {
            return;
        }

        Logger2.i("EngineManager", "fetching FirebaseMessaging token");
        // The rest runs in the token task's completion listener, so configure, start, login or
        // logout, and then the callback all happen after the fetch, whether it succeeded or
        // failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed fetch or an empty result leaves pushToken null; configuration and start
                // still go ahead with the previous push URI.
                String pushToken = null;
                if (task.isSuccessful()) {
                    // Get new FCM registration token
                    if (task.getResult() != null) {
                        pushToken = task.getResult();
                    }
                } else {
                    Logger2.e("EngineManager", "Failed to fetch FirebaseMessaging token", task.getException());
                }

                Logger2.d("EngineManager", "Configuring engine with firebase push token : " + pushToken);
                configureEngine(pushToken);

                Logger2.i("EngineManager", "starting");
                startEngine();

                // Login needs the VoIP feature flag, VoIP not disabled and, through isPushEnabled,
                // audio permission.
                if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureVoip, false) && EngineManager.this.isVoipEnabled() && isPushEnabled()) {
                    login();
                }

                // Logout happens only when the feature flag is off or VoIP is disabled. With both
                // on but no audio permission there is neither a login nor a logout.
                if ((!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureVoip, false)
                        || !isVoipEnabled())
                        && engine != null && engine.isLoggedIn()) {
                    Logger2.i("EngineManager", "Logging out");
                    engine.logout();
                }

                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Idle and Connecting depend on direction: incoming shows the incoming-call text, outgoing
     * shows the calling text. Any state not listed gives an empty string.
     */
    public String getCallStateText(Call call) {
        String callStateText = "";
        switch (call.getCallState()) {
            case Idle:
            case Connecting:
                callStateText = call.isIncoming() ? context.getResources().getString(R.string.incoming_call) : context.getResources().getString(R.string.calling);
                break;
            case Ringing:
                callStateText = context.getResources().getString(R.string.incoming_call);
                break;
            case Calling:
                callStateText = context.getResources().getString(R.string.calling);
                break;
            case Connected:
                callStateText = context.getResources().getString(R.string.connected);
                break;
            case OnHold:
                callStateText = context.getResources().getString(R.string.on_hold);
                break;
            case Disconnecting:
            case Disconnected:
                callStateText = context.getResources().getString(R.string.disconnected);
                break;
            case BlindTransferring:
                callStateText = context.getString(R.string.transferring);
                break;
        }
        return callStateText;
    }

    /**
     * Only removes the overlay's views; the instance is kept and getCallHelper returns it again.
     */
    public void releaseCallHelper() {
        if (callHelper != null) {
            callHelper.removeViews();
        }
    }

    /**
     * Invoked by startWithPushToken after the configure, start and login or logout steps; never
     * invoked on its early return.
     */
    public interface LoginCallback {
        void onComplete();
    }

    /**
     * While logged in, the telecom connection service must also be enabled for the app; otherwise
     * the result is just isSelfManagedConnectionAllowed.
     */
    public boolean isSelfManagedConnectionActive() {
        boolean result;
        if (getEngine() != null && getEngine().isLoggedIn()) {
            result = SelfManagedTelecomConnectionServiceImpl.isEnabled(EvrizoApplication.getInstance()) && isSelfManagedConnectionAllowed();
        } else {
            result = isSelfManagedConnectionAllowed();
        }
        return result;
    }

    /**
     * Despite the name, the value is whether the app holds audio permissions.
     */
    private boolean isPushEnabled() {
        return PermissionManager.getInstance().hasAudioPermissions(EvrizoApplication.getInstance());
    }

    /**
     * Emits at most one value, "fcm:" + package name + "/" + token, and always completes. On a
     * failed fetch it completes without emitting, so fetchVoipSettings completes without sending a
     * request.
     */
    private Observable<String> fetchFcmToken() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // Get new FCM registration token
                            String token = "fcm:" + context.getPackageName() + "/" + task.getResult();
                            emitter.onNext(token);
                        }
                        emitter.onComplete();
                    }
                });

            }
        });
    }

    /**
     * Argument order is user name, domain, ticket, server address; absent settings become empty
     * strings.
     */
    private DeviceActivationInfo loadDeviceActivationInfo() {
        return new DeviceActivationInfo(AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, ""), AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""), AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""), AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, ""));
    }

    public boolean isSelfManagedConnectionAllowed() {
        // The stored flag defaults to true, so it is allowed unless turned off, but only on API 26
        // (Android O) or later.
        return AppSettings.getInstance().getBoolean(AppSettings.SettingKey.SelfManagedConnectionService, true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public void showCallNotification(Call call) {
        if (call != null) {
            updateCallNotification(call);
        }
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * The engine can take calls once it has been started.
     */
    public boolean isEngineReady() {
        return engine != null && engine.isStarted();
    }

    /**
     * The remote party's display name, or its number when the engine has no name for it.
     */
    public String getCallerName(Call call) {
        String name = call.getRemotePartyDisplayName();
        return TextUtils.isEmpty(name) ? call.getRemotePartyDisplayNumber() : name;
    }

    public com.evrizo.mobile.android.EngineLogger getEngineLogger() {
        return EngineLogger.getInstance();
    }

    /**
     * For each emitted token, a VoipSettingsRequest is built and sends the SIP instance id of the
     * engine from the application's app core together with the token and push flag. The request
     * runs on the IO scheduler and results are delivered on the main thread.
     */
    public Observable<VoipSettingDTO> fetchVoipSettings(boolean pushEnabled) {
        return fetchFcmToken().flatMap(new Function<String, ObservableSource<VoipSettingDTO>>() {
            @Override
            public ObservableSource<VoipSettingDTO> apply(String fcmToken) {
                return new VoipSettingsRequest(new DefaultCredentials(), new CacheSettings(), RequestQueueHolder.getInstance(EvrizoApplication.getInstance()).getRequestQueue()).putSettings(EvrizoApplication.getInstance().getAppCore().getEngine().getConfiguration().getSipInstanceId(), fcmToken, pushEnabled).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    public void verifyVoipSettings() {
        fetchVoipSettings(true).subscribe(new Observer<VoipSettingDTO>() {
            // Set only in onError and read in onComplete, so a normal completion, which leaves it
            // false, never logs out.
            private boolean settingsMissing = false;

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(VoipSettingDTO voipSettingDTO) {

            }

            // Only a ClientError leads to onComplete() and a logout, and only when the status is 404 or the
            // response is absent (caught as NullPointerException). All other errors are ignored.
            @Override
            public void onError(Throwable e) {
                if (e instanceof ClientError) {
                    try {
                        // networkResponse can be null for a ClientError, and that case throws the
                        // NullPointerException handled below.
                        int code = ((ClientError) e).networkResponse.statusCode;
                        if (code == 404) {
                            settingsMissing = true;
                            onComplete();
                        }
                    } catch (NullPointerException npe) {
                        settingsMissing = true;
                        onComplete();
                    }
                }
            }

            // Completion; logs out only when the server has no VoIP settings (404)
            @Override
            public void onComplete() {
                if (settingsMissing && getEngine() != null && getEngine().isLoggedIn()) {
                    getEngine().logout();
                }
            }
        });
    }

    public boolean isVoipEnabled() {
        // The VoipDisabled setting defaults to true, so VoIP counts as disabled until that setting
        // is stored as false.
        return !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.VoipDisabled, true);
    }
}
