package com.evrizo.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine library, which can't be had here: the class SWIG generates for
 * it, written as plain Java. It keeps the engine's objects in memory by handle (a handle is a key
 * of {@code objects}), keeps the configuration (written through to the PersistenceStrategy the
 * Java side sets), activates devices, signs in and out, moves calls through their states and keeps
 * the user's scheduled conferences. Events reach the registered Java listeners through the
 * director upcalls (SwigDirector_*), run by the Executor the Java side registers, as the native
 * side would do. There is no SIP and no media: the remote party of a placed call answers, and a
 * call reported from a push payload rings, as soon as the engine gets to it. Members no test
 * reaches are one-liners at the end.
 */
public class enginesdkJNI {
  private static final String VERSION = "1.0";

  // ---- Native objects by handle: a Rec holds an object's fields by name, a List is a vector ----
  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicLong handles = new AtomicLong();
  private static final SecureRandom random = new SecureRandom();

  private static final class Rec extends ConcurrentHashMap<String, Object> {
    final String type;

    Rec(String type) {
      this.type = type;
    }
  }

  private static long put(Object o) { long h = handles.incrementAndGet(); objects.put(h, o); return h; }
  private static long rec(String type) { return put(new Rec(type)); }
  private static Rec r(long h) { Object o = objects.get(h); return o instanceof Rec ? (Rec) o : new Rec("freed"); }
  private static void free(long h) { objects.remove(h); }
  private static void set(long h, String k, Object v) { if (v == null) r(h).remove(k); else r(h).put(k, v); }
  private static String str(long h, String k) { Object v = r(h).get(k); return v == null ? "" : v.toString(); }
  private static int i(long h, String k) { Object v = r(h).get(k); return v == null ? 0 : ((Number) v).intValue(); }
  private static long l(long h, String k) { Object v = r(h).get(k); return v == null ? 0 : ((Number) v).longValue(); }
  private static double d(long h, String k) { Object v = r(h).get(k); return v == null ? 0 : ((Number) v).doubleValue(); }
  private static boolean b(long h, String k) { return Boolean.TRUE.equals(r(h).get(k)); }
  private static long copy(long h) { Rec c = new Rec(r(h).type); c.putAll(r(h)); c.remove("self"); return put(c); }

  @SuppressWarnings("unchecked")
  private static List<Object> vec(long h) { Object o = objects.get(h); return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
  private static long vector(List<?> items) { return put(Collections.synchronizedList(new ArrayList<Object>(items))); }
  private static long ptr(Object element) { return element == null ? 0 : (Long) element; }
  /** Vectors of values hold their own copies; Calls holds the calls themselves. */
  private static Object elem(long p, boolean value) { return value ? copy(p) : p; }
  private static long copyVec(long h, boolean value) {
    List<Object> c = new ArrayList<>();
    for (Object e : new ArrayList<>(vec(h))) c.add(value && e instanceof Long ? copy((Long) e) : e);
    return vector(c);
  }
  /**
   * Puts the one element handle in all count slots, so in a value vector every slot shares a
   * single copied record. The std::vector count constructor that SWIG wraps makes count separate
   * copies instead.
   */
  private static long fill(int count, Object element) { return vector(Collections.nCopies(count, element)); }

  // ---- Directors: the Java object behind a listener or strategy handle ----
  private static void connect(long h, Object self) { r(h).put("self", self); }
  private static Object self(long h) { return h == 0 ? null : r(h).get("self"); }

  // ---- The engine ----
  private static Context context;
  private static long engine, callService, conferenceService, configuration, contactListService, deviceActivationService,
      diversionMappingService, diversionService, keepAliveService, networkService, personalContactService, phoneLabelService, version;
  private static long executor, engineListener, loggerListener, persistence, apiAccess, networkListener;
  private static long callConferenceListener, callControlListener, callDtmfToneListener, callLifecycleListener, callStateListener;
  private static boolean started, loggedIn, signingIn, suspended, loggingSuspended, gsmBusy;
  private static NetworkMonitor networkMonitor;
  private static PowerMonitor powerMonitor;
  private static Telephony telephony;
  private static final List<Long> calls = new CopyOnWriteArrayList<>();
  private static final Map<String, Long> conferences = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
  private static final Map<String, String> activationCodes = new ConcurrentHashMap<>();

  /** Delivers an event the way the engine does: through the registered Executor, or at once without one. */
  private static void post(java.lang.Runnable task) {
    Object ex = self(executor);
    if (ex == null) task.run();
    else SwigDirector_Executor_execute((Executor) ex, put(task));
  }

  private static void log(LoggerListener.Severity severity, String message) {
    Object listener = self(loggerListener);
    if (listener != null && !loggingSuspended) {
      String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
      SwigDirector_LoggerListener_onLogMessage((LoggerListener) listener, severity.swigValue(), "Engine", date, Thread.currentThread().getId(), message, 0);
    }
  }

  private static String digits(int n) { StringBuilder sb = new StringBuilder(); while (sb.length() < n) sb.append(random.nextInt(10)); return sb.toString(); }
  private static String host(String url) {
    if (url == null || url.trim().isEmpty()) return null;
    try { return URI.create(url.contains("://") ? url.trim() : "https://" + url.trim()).getHost(); } catch (IllegalArgumentException e) { return null; }
  }

  static void setAndroidContext(Object a0) { context = a0 instanceof Context ? ((Context) a0).getApplicationContext() : null; }

  static synchronized long Engine_getInstance() {
    if (engine == 0) {
      engine = rec("Engine"); callService = rec("CallService"); conferenceService = rec("ConferenceService");
      configuration = rec("Configuration"); contactListService = rec("ContactListService");
      deviceActivationService = rec("DeviceActivationService"); diversionMappingService = rec("DiversionMappingService");
      diversionService = rec("DiversionService"); keepAliveService = rec("KeepAliveService"); networkService = rec("NetworkService");
      personalContactService = rec("PersonalContactService"); phoneLabelService = rec("PhoneLabelService"); version = rec("Version");
      set(networkService, "NetworkPolicy", NetworkPolicy.NetworkPolicyWifiAndMobile.swigValue());
    }
    return engine;
  }
  static long Engine_getCallService(long a0, Engine a1) { return callService; }
  static long Engine_getConferenceService(long a0, Engine a1) { return conferenceService; }
  static long Engine_getConfiguration(long a0, Engine a1) { return configuration; }
  static long Engine_getContactListService(long a0, Engine a1) { return contactListService; }
  static long Engine_getDeviceActivationService(long a0, Engine a1) { return deviceActivationService; }
  static long Engine_getDiversionMappingService(long a0, Engine a1) { return diversionMappingService; }
  static long Engine_getDiversionService(long a0, Engine a1) { return diversionService; }
  static long Engine_getKeepAliveService(long a0, Engine a1) { return keepAliveService; }
  static long Engine_getNetworkService(long a0, Engine a1) { return networkService; }
  static long Engine_getPersonalContactService(long a0, Engine a1) { return personalContactService; }
  static long Engine_getPhoneLabelService(long a0, Engine a1) { return phoneLabelService; }
  static long Engine_getVersion(long a0, Engine a1) { return version; }
  static String Version_GetApiVersion(long a0, Version a1) { return VERSION; }
  static String Version_GetCoreVersion(long a0, Version a1) { return VERSION; }
  static boolean Engine_isLoggedIn(long a0, Engine a1) { return loggedIn; }
  static boolean Engine_isStarted(long a0, Engine a1) { return started; }
  static void Engine_setExecutor(long a0, Executor a1) { executor = a0; }
  static void Engine_setEngineListener(long a0, Engine a1, long a2, EngineListener a3) { engineListener = a2; }
  static void Engine_setLoggerListener(long a0, Engine a1, long a2, LoggerListener a3) { loggerListener = a2; }
  static void Engine_setApiAccessStrategy(long a0, Engine a1, long a2, ApiAccessStrategy a3) { apiAccess = a2 == 0 ? 0 : copy(a2); }
  static void Engine_suspendLogging(long a0, Engine a1) { loggingSuspended = true; }
  static void Engine_resumeLogging(long a0, Engine a1) { loggingSuspended = false; }
  static void Engine_forceResume(long a0, Engine a1) { PowerMonitor_idleModeChanged(null, false); }

  /** Loads the stored configuration; every later change is written through to the strategy. */
  static void Engine_setPersistenceStrategy(long a0, Engine a1, long a2, PersistenceStrategy a3) {
    persistence = a2;
    Object p = self(a2);
    if (p == null) return;
    PersistenceStrategy ps = (PersistenceStrategy) p;
    for (String key : new String[] {"ValidateCertificates", "HasActivation"})
      if (SwigDirector_PersistenceStrategy_hasValueForKey(ps, key)) set(configuration, key, SwigDirector_PersistenceStrategy_readBoolValue(ps, key));
    if (SwigDirector_PersistenceStrategy_hasValueForKey(ps, "IncomingCallsLimit"))
      set(configuration, "IncomingCallsLimit", SwigDirector_PersistenceStrategy_readIntValue(ps, "IncomingCallsLimit"));
    for (String key : new String[] {"CertificateStorePath", "UserAgentHeader", "PushNotificationUri", "AuthenticationToken", "ServerUrl", "SipInstanceId", "UserId", "Domain", "Ticket", "BaseUrl"})
      if (SwigDirector_PersistenceStrategy_hasValueForKey(ps, key)) set(configuration, key, SwigDirector_PersistenceStrategy_readStringValue(ps, key));
  }

  private static void store(String key, Object value) {
    set(configuration, key, value);
    Object p = self(persistence);
    if (p == null || value == null) return;
    if (value instanceof Boolean) SwigDirector_PersistenceStrategy_writeBoolValue((PersistenceStrategy) p, key, (Boolean) value);
    else if (value instanceof Integer) SwigDirector_PersistenceStrategy_writeIntValue((PersistenceStrategy) p, key, (Integer) value);
    else SwigDirector_PersistenceStrategy_writeStringValue((PersistenceStrategy) p, key, value.toString());
  }

  /** Starts the platform monitors, as the native engine does on start. */
  static void Engine_start(long a0, Engine a1) {
    if (started) return;
    started = true;
    if (context != null) {
      networkMonitor = new NetworkMonitor(context);
      networkMonitor.start();
      powerMonitor = new PowerMonitor(context);
      telephony = new Telephony(context);
      telephony.initialize();
    }
    log(LoggerListener.Severity.Info, "engine " + VERSION + " started");
  }

  static void Engine_stop(long a0, Engine a1) {
    started = false;
    if (networkMonitor != null) networkMonitor.stop();
    if (powerMonitor != null) powerMonitor.clean();
    networkMonitor = null;
    powerMonitor = null;
    telephony = null;
  }

  /** Stores the activation and signs in with it: the user and ticket must be set, and the server known. */
  static void Engine_login(long a0, Engine a1, long a2, DeviceActivationInfo a3) {
    Configuration_setDeviceActivationInfo(configuration, null, a2, a3);
    final boolean credentials = !str(a2, "UserId").isEmpty() && !str(a2, "Ticket").isEmpty();
    final boolean server = !str(a2, "BaseUrl").isEmpty() || !str(configuration, "ServerUrl").isEmpty();
    final boolean running = started;
    signingIn = true;
    post(new java.lang.Runnable() { public void run() {
      Object l = self(engineListener);
      if (l != null) SwigDirector_EngineListener_onSigningIn((EngineListener) l);
    } });
    post(new java.lang.Runnable() { public void run() {
      signingIn = false;
      Object l = self(engineListener);
      SigningInFailure failure = !running || !server ? SigningInFailure.SigningInFailureConnectionFailed
          : !credentials ? SigningInFailure.SigningInFailureAuthenticationFailed : null;
      if (failure != null) {
        log(LoggerListener.Severity.Warning, "signing in failed: " + failure);
        if (l != null) SwigDirector_EngineListener_onSigningInFailed((EngineListener) l, failure.swigValue());
        return;
      }
      loggedIn = true;
      log(LoggerListener.Severity.Info, "signed in as " + str(configuration, "UserId") + "@" + str(configuration, "Domain"));
      if (l != null) SwigDirector_EngineListener_onSignedIn((EngineListener) l);
      connectionChanged();
    } });
  }

  /** Ends the calls, then signs out. */
  static void Engine_logout(long a0, Engine a1) {
    post(new java.lang.Runnable() { public void run() {
      Object l = self(engineListener);
      if (l != null) SwigDirector_EngineListener_onSigningOut((EngineListener) l, SignoutReason.SignoutReasonUnknown.swigValue());
    } });
    for (long call : calls) end(call, ICall.TerminatedReason.LocalHangup, ICall.CallState.Disconnecting, ICall.CallState.Disconnected);
    post(new java.lang.Runnable() { public void run() {
      loggedIn = false;
      log(LoggerListener.Severity.Info, "signed out");
      Object l = self(engineListener);
      if (l != null) SwigDirector_EngineListener_onSignedOut((EngineListener) l, SignoutReason.SignoutReasonUnknown.swigValue());
      connectionChanged();
    } });
  }

  static void KeepAliveService_forceKeepAlive(long a0, KeepAliveService a1) {
    if (loggedIn) set(keepAliveService, "LastKeepAlive", System.currentTimeMillis());
    log(LoggerListener.Severity.Debug, loggedIn ? "keep-alive sent" : "keep-alive skipped: not signed in");
  }

  // ---- Configuration ----
  static boolean Configuration_getValidateCertificates(long a0, Configuration a1) { return b(configuration, "ValidateCertificates"); }
  static void Configuration_setValidateCertificates(long a0, Configuration a1, boolean a2) { store("ValidateCertificates", a2); }
  static String Configuration_getCertificateStorePath(long a0, Configuration a1) { return str(configuration, "CertificateStorePath"); }
  static void Configuration_setCertificateStorePath(long a0, Configuration a1, String a2) { store("CertificateStorePath", a2); }
  static String Configuration_getUserAgentHeader(long a0, Configuration a1) { return str(configuration, "UserAgentHeader"); }
  static void Configuration_setUserAgentHeader(long a0, Configuration a1, String a2) { store("UserAgentHeader", a2); }
  static String Configuration_getPushNotificationUri(long a0, Configuration a1) { return str(configuration, "PushNotificationUri"); }
  static void Configuration_setPushNotificationUri(long a0, Configuration a1, String a2, String a3) { store("PushNotificationUri", "fcm:" + a2 + "/" + a3); }
  static String Configuration_getAuthenticationToken(long a0, Configuration a1) { return str(configuration, "AuthenticationToken"); }
  static void Configuration_setAuthenticationToken(long a0, Configuration a1, String a2) { store("AuthenticationToken", a2); }
  static int Configuration_getIncomingCallsLimit(long a0, Configuration a1) { return i(configuration, "IncomingCallsLimit"); }
  static void Configuration_setIncomingCallsLimit(long a0, Configuration a1, int a2) { store("IncomingCallsLimit", a2); }
  static String Configuration_getServerUrl(long a0, Configuration a1) { return str(configuration, "ServerUrl"); }
  static void Configuration_setServerUrl(long a0, Configuration a1, String a2) { store("ServerUrl", a2); }
  static long Configuration_getDeviceActivationInfo(long a0, Configuration a1) {
    if (!b(configuration, "HasActivation")) return 0;
    return new_DeviceActivationInfo__SWIG_1(str(configuration, "UserId"), str(configuration, "Domain"), str(configuration, "Ticket"), str(configuration, "BaseUrl"));
  }
  static void Configuration_setDeviceActivationInfo(long a0, Configuration a1, long a2, DeviceActivationInfo a3) {
    for (String key : new String[] {"UserId", "Domain", "Ticket", "BaseUrl"}) store(key, str(a2, key));
    store("HasActivation", a2 != 0);
  }
  /** Made once per installation and kept. */
  static String Configuration_getSipInstanceId(long a0, Configuration a1) {
    if (str(configuration, "SipInstanceId").isEmpty()) store("SipInstanceId", "urn:uuid:" + UUID.randomUUID());
    return str(configuration, "SipInstanceId");
  }

  static long new_DeviceActivationInfo__SWIG_1(String a0, String a1, String a2, String a3) {
    long h = rec("DeviceActivationInfo");
    set(h, "UserId", a0); set(h, "Domain", a1); set(h, "Ticket", a2); set(h, "BaseUrl", a3);
    return h;
  }
  static long new_ApiAccessStrategy(String a0, String a1, String a2, String a3) {
    long h = rec("ApiAccessStrategy");
    set(h, "ServerAddress", a0); set(h, "Ticket", a1); set(h, "Domain", a2); set(h, "User", a3);
    return h;
  }

  // ---- Device activation: answers from the input, as the server would ----
  private static void activated(long info, String userId, String domain, String baseUrl) {
    set(info, "UserId", userId); set(info, "Domain", domain); set(info, "BaseUrl", baseUrl);
    set(info, "Ticket", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""));
  }
  static int DeviceActivationService_requestActivationCode(long a0, DeviceActivationService a1, String a2, String a3, String a4, String a5) {
    String host = host(a2);
    if (host == null) return 0;
    if (a3 == null || a3.replaceAll("[^0-9]", "").isEmpty()) return 404;
    String code = digits(6);
    activationCodes.put(host + "|" + a3, code);
    log(LoggerListener.Severity.Info, "activation code for " + a3 + " (" + a5 + ", " + a4 + "): " + code);
    return 200;
  }
  static int DeviceActivationService_activateDeviceWithActivationCode(long a0, DeviceActivationService a1, String a2, String a3, String a4, String a5, String a6, long a7, DeviceActivationInfo a8) {
    String host = host(a2);
    if (host == null) return 0;
    String code = activationCodes.get(host + "|" + a3);
    if (code == null) return 404;
    if (!code.equals(a6)) return 400;
    activationCodes.remove(host + "|" + a3);
    activated(a7, a3.replaceAll("[^0-9+]", ""), host, a2);
    return 200;
  }
  static int DeviceActivationService_activateDeviceWithPassword(long a0, DeviceActivationService a1, String a2, String a3, String a4, String a5, String a6, long a7, DeviceActivationInfo a8) {
    String host = host(a2);
    if (host == null) return 0;
    if (a3 == null || a3.trim().isEmpty()) return 404;
    if (a6 == null || a6.isEmpty()) return 401;
    int at = a3.indexOf('@');
    activated(a7, at < 0 ? a3.trim() : a3.substring(0, at), at < 0 ? host : a3.substring(at + 1), a2);
    return 200;
  }

  // ---- Network ----
  private static boolean networkAllowed() {
    NetworkPolicy policy = NetworkPolicy.swigToEnum(i(networkService, "NetworkPolicy"));
    NetworkType type = NetworkType.swigToEnum(i(networkService, "NetworkType"));
    return policy != NetworkPolicy.NetworkPolicyNone
        && !(policy == NetworkPolicy.NetworkPolicyWifiOnly && type == NetworkType.NetworkTypeMobile)
        && !(policy == NetworkPolicy.NetworkPolicyMobileOnly && type == NetworkType.NetworkTypeWifi);
  }
  private static ConnectionState connectionState() {
    return loggedIn && !suspended ? ConnectionState.ConnectionStateConnected : signingIn ? ConnectionState.ConnectionStateConnecting : ConnectionState.ConnectionStateDisconnected;
  }
  private static void connectionChanged() {
    Object l = self(networkListener);
    if (l != null) SwigDirector_NetworkListener_onConnectionStateChanged((NetworkListener) l, connectionState().swigValue());
  }
  static int NetworkService_getConnectionState(long a0, NetworkService a1) { return connectionState().swigValue(); }
  static void NetworkService_setNetworkListener(long a0, NetworkService a1, long a2, NetworkListener a3) { networkListener = a2; }
  static void NetworkService_setNetworkPolicy(long a0, NetworkService a1, int a2) {
    set(networkService, "NetworkPolicy", a2);
    log(LoggerListener.Severity.Info, "network policy " + NetworkPolicy.swigToEnum(a2));
  }

  /** NetworkMonitor's native: reads the active network's type and address. */
  static void NetworkMonitor_onNetworkStateChanged(NetworkMonitor self) {
    ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = cm == null ? null : cm.getActiveNetwork();
    NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
    NetworkType type = caps == null ? NetworkType.NetworkTypeNone : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkType.NetworkTypeWifi
        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkType.NetworkTypeMobile : NetworkType.NetworkTypeOther;
    String ip = "";
    LinkProperties lp = network == null ? null : cm.getLinkProperties(network);
    if (lp != null) for (LinkAddress a : lp.getLinkAddresses()) if (a.getAddress() instanceof Inet4Address) { ip = a.getAddress().getHostAddress(); break; }
    set(networkService, "NetworkType", type.swigValue());
    final String address = ip;
    if (!address.equals(str(networkService, "LocalIpAddress"))) {
      set(networkService, "LocalIpAddress", address);
      post(new java.lang.Runnable() { public void run() {
        Object l = self(networkListener);
        if (l != null) SwigDirector_NetworkListener_onIpChanged((NetworkListener) l, address);
      } });
    }
    post(new java.lang.Runnable() { public void run() { connectionChanged(); } });
  }

  /** PowerMonitor's native: the app went idle and the engine drops its connection (suspend), or it is back. */
  static void PowerMonitor_idleModeChanged(PowerMonitor self, boolean idle) {
    suspended = idle;
    log(LoggerListener.Severity.Info, idle ? "suspended" : "resumed");
    post(new java.lang.Runnable() { public void run() { connectionChanged(); } });
  }

  /** Telephony's native: a cellular call is ringing or off-hook (busy) or over (IDLE). */
  static void Telephony_callStateChanged(Telephony self, String state) {
    gsmBusy = !"IDLE".equals(state);
    log(LoggerListener.Severity.Info, "cellular call state " + state);
  }

  // ---- Calls ----
  private static ICall.CallState cs(long call) { return ICall.CallState.swigToEnum(i(call, "CallState")); }
  private static boolean ending(long call) { return b(call, "Ending"); }
  private static boolean established(long call) { ICall.CallState s = cs(call); return !ending(call) && (s == ICall.CallState.Connected || s == ICall.CallState.OnHold); }

  private static long newCall(String callId, String remotePartyId, String name, String number, boolean incoming) {
    final long call = rec("Call");
    set(call, "UniqueId", UUID.randomUUID().toString()); set(call, "CallId", callId);
    set(call, "RemotePartyId", remotePartyId); set(call, "RemotePartyDisplayName", name); set(call, "RemotePartyDisplayNumber", number);
    set(call, "Incoming", incoming); set(call, "CallState", ICall.CallState.Idle.swigValue());
    set(call, "StartTime", System.currentTimeMillis()); set(call, "Parties", vector(new ArrayList<>()));
    calls.add(call);
    post(new java.lang.Runnable() { public void run() {
      Object l = self(callLifecycleListener);
      if (l != null) SwigDirector_CallLifecycleListener_onCallCreated((CallLifecycleListener) l, call);
    } });
    return call;
  }

  /** The call enters a state when its event is delivered; a terminated call stays terminated. */
  private static void state(final long call, final ICall.CallState s) {
    post(new java.lang.Runnable() { public void run() {
      if (cs(call) == ICall.CallState.Terminated) return;
      set(call, "CallState", s.swigValue());
      if (s == ICall.CallState.Connected && l(call, "ConnectedAt") == 0) set(call, "ConnectedAt", System.currentTimeMillis());
      Object l = self(callStateListener);
      if (l != null) SwigDirector_CallStateListener_onCallStateChanged((CallStateListener) l, call, s.swigValue());
    } });
  }

  private static void capabilitiesChanged(final long call) {
    post(new java.lang.Runnable() { public void run() {
      Object l = self(callStateListener);
      if (l != null) SwigDirector_CallStateListener_onCallCapabilitiesChanged((CallStateListener) l, call);
    } });
  }

  /** Connects the call; a connected call puts the other connected calls on hold first. */
  private static void connect(final long call) {
    post(new java.lang.Runnable() { public void run() {
      if (ending(call)) return;
      for (long other : calls)
        if (other != call && cs(other) == ICall.CallState.Connected && !ending(other)) {
          state(other, ICall.CallState.Holding);
          state(other, ICall.CallState.OnHold);
        }
      state(call, ICall.CallState.Connected);
    } });
  }

  /** Ends the call through the given states; the call leaves the list after onCallTerminated. */
  private static void end(final long call, ICall.TerminatedReason reason, ICall.CallState... steps) {
    if (ending(call)) return;
    set(call, "Ending", true);
    set(call, "TerminatedReason", reason.swigValue());
    for (ICall.CallState s : steps) state(call, s);
    state(call, ICall.CallState.Terminated);
    post(new java.lang.Runnable() { public void run() {
      set(call, "EndedAt", System.currentTimeMillis());
      Object l = self(callLifecycleListener);
      if (l != null) SwigDirector_CallLifecycleListener_onCallTerminated((CallLifecycleListener) l, call);
      calls.remove(call);
    } });
  }

  private static boolean placeAllowed() { return loggedIn && networkAllowed() && !gsmBusy; }
  /** A call may come in while signing in: it stays pending until the engine has it. */
  private static boolean incomingAllowed() {
    int limit = i(configuration, "IncomingCallsLimit");
    return (loggedIn || signingIn) && networkAllowed() && !gsmBusy && (limit <= 0 || calls.size() < limit);
  }

  /** The remote party answers as soon as it rings. */
  private static long place(String number, String name) {
    if (!placeAllowed() || number == null || number.trim().isEmpty()) return 0;
    String domain = str(configuration, "Domain");
    long call = newCall(UUID.randomUUID().toString(), number.contains("@") || domain.isEmpty() ? number : number + "@" + domain, name, number, false);
    state(call, ICall.CallState.Connecting);
    state(call, ICall.CallState.Calling);
    connect(call);
    return call;
  }

  static boolean CallService_isIncomingCallAllowed(long a0, CallService a1) { return incomingAllowed(); }
  static boolean CallService_isPlaceCallAllowed(long a0, CallService a1) { return placeAllowed(); }
  static long CallService_placeCall__SWIG_0(long a0, CallService a1, String a2, int a3) { return place(a2, a2); }
  static long CallService_placeCall__SWIG_1(long a0, CallService a1, String a2) { return place(a2, a2); }
  static long CallService_getCalls(long a0, CallService a1) { return vector(calls); }
  static void CallService_setCallConferenceListener(long a0, CallService a1, long a2, CallConferenceListener a3) { callConferenceListener = a2; }
  static void CallService_setCallControlListener(long a0, CallService a1, long a2, CallControlListener a3) { callControlListener = a2; }
  static void CallService_setCallDtmfToneListener(long a0, CallService a1, long a2, CallDtmfToneListener a3) { callDtmfToneListener = a2; }
  static void CallService_setCallLifecycleListener(long a0, CallService a1, long a2, CallLifecycleListener a3) { callLifecycleListener = a2; }
  static void CallService_setCallStateListener(long a0, CallService a1, long a2, CallStateListener a3) { callStateListener = a2; }

  /**
   * A call announced by a push payload (call id, remote party, CTI call id). It is pending until
   * the engine has it, then it rings. The same call id is reported once.
   */
  static long CallService_reportPendingIncomingCall(long a0, CallService a1, String a2, String a3, String a4, String a5, String a6, int a7) {
    for (long call : calls) if (str(call, "CallId").equals(a2)) return call;
    if (!incomingAllowed()) return 0;
    final long call = newCall(a2, a3, a4, a5, true);
    set(call, "CtiCallId", a6);
    set(call, "Pending", true);
    post(new java.lang.Runnable() { public void run() { set(call, "Pending", false); } });
    state(call, ICall.CallState.Ringing);
    return call;
  }

  static long Call_SWIGUpcast(long a0) { return a0; }
  static long Call_getDuration(long a0, Call a1) {
    long from = l(a0, "ConnectedAt"), to = l(a0, "EndedAt");
    return from == 0 ? 0 : ((to == 0 ? System.currentTimeMillis() : to) - from) / 1000;
  }
  static long Call_getParticipants(long a0, Call a1) { return copyVec(l(a0, "Parties"), true); }
  static boolean Call_canAnswer(long a0, Call a1) { return b(a0, "Incoming") && !ending(a0) && (cs(a0) == ICall.CallState.Ringing || b(a0, "Pending")); }
  static boolean Call_canHangup(long a0, Call a1) { return !ending(a0); }
  static boolean Call_canHold(long a0, Call a1) { return !ending(a0) && cs(a0) == ICall.CallState.Connected; }
  static boolean Call_canResume(long a0, Call a1) { return !ending(a0) && cs(a0) == ICall.CallState.OnHold; }
  static boolean Call_canSendDtmf(long a0, Call a1) { return !ending(a0) && cs(a0) == ICall.CallState.Connected; }
  static boolean Call_canRecord(long a0, Call a1) { return !ending(a0) && cs(a0) == ICall.CallState.Connected; }
  static boolean Call_canTransfer(long a0, Call a1) { return established(a0); }
  static boolean Call_canAdd(long a0, Call a1) { return established(a0); }
  static boolean Call_canRemove(long a0, Call a1) { return established(a0) && b(a0, "Conference") && vec(l(a0, "Parties")).size() > 1; }
  static boolean Call_canLeave(long a0, Call a1) { return established(a0) && b(a0, "Conference"); }

  static void Call_answer(long a0, Call a1) {
    if (!Call_canAnswer(a0, a1) || cs(a0) != ICall.CallState.Ringing) return;
    state(a0, ICall.CallState.Answering);
    connect(a0);
  }
  static void Call_decline(long a0, Call a1) {
    if (b(a0, "Incoming") && cs(a0) != ICall.CallState.Connected)
      end(a0, ICall.TerminatedReason.Declined, ICall.CallState.Declining, ICall.CallState.Declined);
  }
  static void Call_reject(long a0, Call a1) { Call_decline(a0, a1); }
  static void Call_cancel__SWIG_0(long a0, Call a1, int a2) {
    set(a0, "TerminatedReasonCause", a2);
    end(a0, ICall.TerminatedReason.Cancelled, ICall.CallState.Disconnected);
  }
  static void Call_cancel__SWIG_1(long a0, Call a1) { end(a0, ICall.TerminatedReason.Cancelled, ICall.CallState.Disconnected); }
  static void Call_hangup(long a0, Call a1) { end(a0, ICall.TerminatedReason.LocalHangup, ICall.CallState.Disconnecting, ICall.CallState.Disconnected); }
  static void Call_hold(long a0, Call a1) {
    if (!Call_canHold(a0, a1)) return;
    state(a0, ICall.CallState.Holding);
    state(a0, ICall.CallState.OnHold);
  }
  static void Call_resume(long a0, Call a1) {
    if (!Call_canResume(a0, a1)) return;
    state(a0, ICall.CallState.Resuming);
    connect(a0);
  }
  static void Call_mute(long a0, Call a1) { set(a0, "Muted", true); capabilitiesChanged(a0); }
  static void Call_unmute(long a0, Call a1) { set(a0, "Muted", false); capabilitiesChanged(a0); }
  static void Call_startRecording(long a0, Call a1) { if (Call_canRecord(a0, a1)) { set(a0, "Recording", true); capabilitiesChanged(a0); } }
  static void Call_stopRecording(long a0, Call a1) { set(a0, "Recording", false); capabilitiesChanged(a0); }
  static void Call_sendDtmf(long a0, Call a1, final int a2) {
    if (!Call_canSendDtmf(a0, a1)) return;
    final long call = a0;
    post(new java.lang.Runnable() { public void run() {
      Object l = self(callDtmfToneListener);
      if (l != null) SwigDirector_CallDtmfToneListener_onDtmfTone((CallDtmfToneListener) l, call, a2);
    } });
  }

  // ---- Transfer ----
  private static void transferStatus(final long call, final TransferStatus status) {
    post(new java.lang.Runnable() { public void run() {
      Object l = self(callStateListener);
      if (l != null) SwigDirector_CallStateListener_onCallTransferStatusChanged((CallStateListener) l, call, status.swigValue());
    } });
  }
  private static void transfer(long call, long target, String number, boolean attended) {
    boolean ok = established(call) && (target != 0 ? target != call && established(target) : number != null && !number.trim().isEmpty());
    if (ok) {
      set(call, "Transferring", true);
      state(call, attended ? ICall.CallState.AttendedTransferring : ICall.CallState.BlindTransferring);
    }
    transferStatus(call, ok ? TransferStatus.TransferSucceeded : TransferStatus.TransferFailed);
    if (!ok) return;
    end(call, ICall.TerminatedReason.Transferred, ICall.CallState.Disconnecting, ICall.CallState.Disconnected);
    if (target != 0) end(target, ICall.TerminatedReason.Transferred, ICall.CallState.Disconnecting, ICall.CallState.Disconnected);
  }
  static void Call_transferTo__SWIG_0(long a0, Call a1, String a2) { transfer(a0, 0, a2, false); }
  static void Call_transferTo__SWIG_1(long a0, Call a1, String a2, boolean a3) { transfer(a0, 0, a2, a3); }
  static void Call_transferTo__SWIG_2(long a0, Call a1, long a2, ICall a3) { transfer(a0, a2, null, true); }

  // ---- Conference calls ----
  private interface ConferenceEvent { void on(CallConferenceListener listener); }
  private static void conferenceEvent(final ConferenceEvent event) {
    post(new java.lang.Runnable() { public void run() {
      Object l = self(callConferenceListener);
      if (l != null) event.on((CallConferenceListener) l);
    } });
  }
  private static void conferenceRequest(final long call, final CallConferenceRequest request, final String participantId, boolean ok) {
    if (ok) conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) {
      SwigDirector_CallConferenceListener_onConferenceRequestSucceeded(l, call, request.swigValue(), participantId); } });
    else conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) {
      SwigDirector_CallConferenceListener_onConferenceRequestFailed(l, call, request.swigValue()); } });
  }
  private static long party(long call) {
    long p = rec("CallParty");
    set(p, "ParticipantId", str(call, "UniqueId")); set(p, "RemotePartyId", str(call, "RemotePartyId"));
    set(p, "RemotePartyDisplayName", str(call, "RemotePartyDisplayName")); set(p, "RemotePartyDisplayNumber", str(call, "RemotePartyDisplayNumber"));
    return p;
  }

  /** Merges the other call into this one, which becomes (or stays) a conference. */
  static void Call_addParticipant(final long a0, Call a1, long a2, ICall a3) {
    if (a2 == a0 || !calls.contains(a2) || !established(a0) || !established(a2)) {
      conferenceRequest(a0, CallConferenceRequest.CallConferenceRequestAdd, "", false);
      return;
    }
    List<Object> parties = vec(l(a0, "Parties"));
    if (!b(a0, "Conference")) {
      set(a0, "Conference", true);
      parties.add(party(a0));
      conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) { SwigDirector_CallConferenceListener_onConferenceCreated(l, a0); } });
    }
    long p = party(a2);
    parties.add(p);
    final String id = str(p, "ParticipantId");
    set(a2, "TerminatedReasonCause", ICall.TerminatedReasonCause.Merged.swigValue());
    end(a2, ICall.TerminatedReason.Transferred, ICall.CallState.Disconnected);
    conferenceRequest(a0, CallConferenceRequest.CallConferenceRequestAdd, id, true);
    conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) { SwigDirector_CallConferenceListener_onConferenceParticipantJoined(l, a0, id); } });
    if (cs(a0) == ICall.CallState.OnHold) Call_resume(a0, a1);
  }
  static void Call_removeParticipant(final long a0, Call a1, final String a2) {
    Object found = null;
    for (Object p : vec(l(a0, "Parties"))) if (str((Long) p, "ParticipantId").equals(a2)) found = p;
    boolean ok = found != null && b(a0, "Conference") && vec(l(a0, "Parties")).remove(found);
    conferenceRequest(a0, CallConferenceRequest.CallConferenceRequestRemove, a2, ok);
    if (ok) conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) { SwigDirector_CallConferenceListener_onConferenceParticipantLeft(l, a0, a2); } });
  }
  static void Call_leaveConference(final long a0, Call a1) {
    boolean ok = b(a0, "Conference") && !ending(a0);
    conferenceRequest(a0, CallConferenceRequest.CallConferenceRequestLeave, "", ok);
    if (!ok) return;
    conferenceEvent(new ConferenceEvent() { public void on(CallConferenceListener l) { SwigDirector_CallConferenceListener_onConferenceLeave(l, a0); } });
    Call_hangup(a0, a1);
  }

  // ---- Scheduled conferences, kept per organizer ----
  private static String me() { return str(configuration, "UserId") + "@" + str(configuration, "Domain"); }
  private static long result(int code, long value) { long h = rec("ConferenceAsyncResult"); set(h, "ResultCode", code); set(h, "Value", value); return h; }
  private static long copyConference(long h) {
    long c = copy(h);
    set(c, "DialInNumbers", copyVec(l(h, "DialInNumbers"), false));
    set(c, "Participants", copyVec(l(h, "Participants"), true));
    set(c, "Organizer", copy(l(h, "Organizer")));
    return c;
  }
  /** A conference needs a start before its end (ISO-8601 UTC, so the strings compare in time order). */
  private static boolean valid(long h) {
    String start = str(h, "StartTime"), end = str(h, "EndTime");
    return !start.isEmpty() && !end.isEmpty() && start.compareTo(end) < 0;
  }
  static long new_Conference() {
    long h = rec("Conference");
    set(h, "DialInNumbers", vector(new ArrayList<>())); set(h, "Participants", vector(new ArrayList<>())); set(h, "Organizer", rec("Conference_Organizer"));
    return h;
  }
  static void Conference_setDialInNumbers(long a0, Conference a1, long a2, StringVector a3) { set(a0, "DialInNumbers", copyVec(a2, false)); }
  static void Conference_setOrganizer(long a0, Conference a1, long a2, Conference.Organizer a3) { set(a0, "Organizer", copy(a2)); }
  static void Conference_setParticipants(long a0, Conference a1, long a2, Participants a3) { set(a0, "Participants", copyVec(a2, true)); }
  static long Conference_getSMSTimeout(long a0, Conference a1) { return l(a0, "SmsTimeout"); }
  static long Conference_Organizer_SWIGUpcast(long a0) { return a0; }

  static long ConferenceService_createConference(long a0, ConferenceService a1, long a2, Conference a3) {
    if (!loggedIn) return result(401, 0);
    if (!valid(a2)) return result(400, 0);
    long c = copyConference(a2);
    String id = UUID.randomUUID().toString();
    // Its meeting is a meet on the chat stand-in (the same backend), hosted by the organiser, in its room if it has one.
    List<String> invitees = new ArrayList<>();
    for (Object p : vec(l(c, "Participants"))) invitees.add(str((Long) p, "Id"));
    String room = str(c, "BinderId");
    set(c, "Id", id); set(c, "Pincode", digits(6));
    set(c, "MeetId", com.belrazo.sdk.common.impl.ChatService.get().createMeet(me(), str(c, "Name"), room.isEmpty() ? null : room, invitees).id);
    long organizer = l(c, "Organizer");
    set(organizer, "Id", me());
    if (str(organizer, "FirstName").isEmpty()) set(organizer, "FirstName", str(configuration, "UserId"));
    conferences.put(id, c);
    return result(200, copyConference(c));
  }
  static long ConferenceService_updateConference(long a0, ConferenceService a1, long a2, Conference a3) {
    if (!loggedIn) return result(401, 0);
    Long old = conferences.get(str(a2, "Id"));
    if (old == null) return result(404, 0);
    if (!str(l(old, "Organizer"), "Id").equals(me())) return result(403, 0);
    if (!valid(a2)) return result(400, 0);
    long c = copyConference(a2);
    set(c, "MeetId", str(old, "MeetId")); set(c, "Pincode", str(old, "Pincode")); set(c, "Organizer", copy(l(old, "Organizer")));
    conferences.put(str(c, "Id"), c);
    return result(200, copyConference(c));
  }
  static long ConferenceService_getConference(long a0, ConferenceService a1, String a2) {
    if (!loggedIn) return result(401, 0);
    Long c = conferences.get(a2);
    return c == null ? result(404, 0) : result(200, copyConference(c));
  }
  /** The user's conferences, by start time. */
  static int ConferenceService_listConferences(long a0, ConferenceService a1, long a2, StringVector a3) {
    if (!loggedIn) return 401;
    List<Long> mine = new ArrayList<>();
    for (Long c : new ArrayList<>(conferences.values())) if (str(l(c, "Organizer"), "Id").equals(me())) mine.add(c);
    Collections.sort(mine, new java.util.Comparator<Long>() { public int compare(Long x, Long y) { return str(x, "StartTime").compareTo(str(y, "StartTime")); } });
    for (Long c : mine) vec(a2).add(str(c, "Id"));
    return 200;
  }
  static int ConferenceService_deleteConference(long a0, ConferenceService a1, String a2) {
    if (!loggedIn) return 401;
    Long c = conferences.get(a2);
    if (c == null) return 404;
    if (!str(l(c, "Organizer"), "Id").equals(me())) return 403;
    conferences.remove(a2);
    return 200;
  }
  /** The conference calls the user back: an incoming call from the conference rings. */
  static int ConferenceService_joinConference(long a0, ConferenceService a1, String a2, String a3) {
    if (!loggedIn) return 401;
    Long c = conferences.get(a2);
    if (c == null) return 404;
    if (!incomingAllowed()) return 409;
    long call = newCall(UUID.randomUUID().toString(), str(c, "MeetId"), str(c, "Name"), str(c, "MeetId"), true);
    state(call, ICall.CallState.Ringing);
    log(LoggerListener.Severity.Info, "conference " + a2 + " calls back (" + a3 + ")");
    return 200;
  }
  static long new_CallParty(String a0, String a1, String a2, String a3) {
    long p = rec("CallParty");
    set(p, "ParticipantId", a0); set(p, "RemotePartyId", a1); set(p, "RemotePartyDisplayName", a2); set(p, "RemotePartyDisplayNumber", a3);
    return p;
  }
  static long new_StringPair__SWIG_1(String a0, String a1) { long h = rec("StringPair"); set(h, "First", a0); set(h, "Second", a1); return h; }
  static long new_DiversionMapping__SWIG_2(String a0, String a1) { long h = rec("DiversionMapping"); set(h, "ActivityId", a0); set(h, "PhoneNumber", a1); return h; }
  static boolean PhoneNumber_equals(long a0, PhoneNumber a1, long a2, PhoneNumber a3) { return r(a0).equals(r(a2)); }
  static boolean DiversionMapping_equals(long a0, DiversionMapping a1, long a2, DiversionMapping a3) { return r(a0).equals(r(a2)); }

  // ---- Runnable and Executor ----
  static void Runnable_run(long a0, Runnable a1) {
    Object task = objects.get(a0);
    if (task instanceof java.lang.Runnable) { free(a0); ((java.lang.Runnable) task).run(); }
  }
  static void Executor_execute(long a0, Executor a1, long a2, Runnable a3) { Runnable_run(a2, a3); }

  // ---- Director upcalls: the native side calling the Java overrides ----
  public static void SwigDirector_Executor_execute(Executor jself, long runnable) { jself.execute(new Runnable(runnable, false)); }
  public static void SwigDirector_Runnable_run(Runnable jself) { jself.run(); }
  public static void SwigDirector_EngineListener_onSigningIn(EngineListener jself) { jself.onSigningIn(); }
  public static void SwigDirector_EngineListener_onSignedIn(EngineListener jself) { jself.onSignedIn(); }
  public static void SwigDirector_EngineListener_onSigningInFailed(EngineListener jself, int failure) { jself.onSigningInFailed(SigningInFailure.swigToEnum(failure)); }
  public static void SwigDirector_EngineListener_onSigningOut(EngineListener jself, int reason) { jself.onSigningOut(SignoutReason.swigToEnum(reason)); }
  public static void SwigDirector_EngineListener_onSignedOut(EngineListener jself, int reason) { jself.onSignedOut(SignoutReason.swigToEnum(reason)); }
  public static void SwigDirector_LoggerListener_onLogMessage(LoggerListener jself, int severity, String tag, String date, long threadId, String message, long info) {
    jself.onLogMessage(LoggerListener.Severity.swigToEnum(severity), tag, date, threadId, message, info == 0 ? null : new LoggerListener.AdditionalInfo(info, false));
  }
  public static void SwigDirector_NetworkListener_onConnectionStateChanged(NetworkListener jself, int state) { jself.onConnectionStateChanged(ConnectionState.swigToEnum(state)); }
  public static void SwigDirector_NetworkListener_onIpChanged(NetworkListener jself, String ip) { jself.onIpChanged(ip); }
  public static void SwigDirector_CallLifecycleListener_onCallCreated(CallLifecycleListener jself, long call) { jself.onCallCreated(new Call(call, false)); }
  public static void SwigDirector_CallLifecycleListener_onCallTerminated(CallLifecycleListener jself, long call) { jself.onCallTerminated(new Call(call, false)); }
  public static void SwigDirector_CallStateListener_onCallStateChanged(CallStateListener jself, long call, int state) { jself.onCallStateChanged(new Call(call, false), ICall.CallState.swigToEnum(state)); }
  public static void SwigDirector_CallStateListener_onCallDurationChanged(CallStateListener jself, long call, long duration) { jself.onCallDurationChanged(new Call(call, false), duration); }
  public static void SwigDirector_CallStateListener_onCallQualityChanged(CallStateListener jself, long call, double quality) { jself.onCallQualityChanged(new Call(call, false), quality); }
  public static void SwigDirector_CallStateListener_onCallRemotePartyChanged(CallStateListener jself, long call) { jself.onCallRemotePartyChanged(new Call(call, false)); }
  public static void SwigDirector_CallStateListener_onCallCapabilitiesChanged(CallStateListener jself, long call) { jself.onCallCapabilitiesChanged(new Call(call, false)); }
  public static void SwigDirector_CallStateListener_onCallTransferStatusChanged(CallStateListener jself, long call, int status) { jself.onCallTransferStatusChanged(new Call(call, false), TransferStatus.swigToEnum(status)); }
  public static void SwigDirector_CallDtmfToneListener_onDtmfTone(CallDtmfToneListener jself, long call, int tone) { jself.onDtmfTone(new Call(call, false), ICall.DtmfTone.swigToEnum(tone)); }
  public static void SwigDirector_CallControlListener_onCallAnswerRequested(CallControlListener jself, long call) { jself.onCallAnswerRequested(new Call(call, false)); }
  public static void SwigDirector_CallControlListener_onCallHoldRequested(CallControlListener jself, long call) { jself.onCallHoldRequested(new Call(call, false)); }
  public static void SwigDirector_CallControlListener_onCallResumeRequested(CallControlListener jself, long call) { jself.onCallResumeRequested(new Call(call, false)); }
  public static void SwigDirector_CallConferenceListener_onConferenceCreated(CallConferenceListener jself, long call) { jself.onConferenceCreated(new Call(call, false)); }
  public static void SwigDirector_CallConferenceListener_onConferenceLeave(CallConferenceListener jself, long call) { jself.onConferenceLeave(new Call(call, false)); }
  public static void SwigDirector_CallConferenceListener_onConferenceParticipantJoined(CallConferenceListener jself, long call, String id) { jself.onConferenceParticipantJoined(new Call(call, false), id); }
  public static void SwigDirector_CallConferenceListener_onConferenceParticipantLeft(CallConferenceListener jself, long call, String id) { jself.onConferenceParticipantLeft(new Call(call, false), id); }
  public static void SwigDirector_CallConferenceListener_onConferenceRequestFailed(CallConferenceListener jself, long call, int request) { jself.onConferenceRequestFailed(new Call(call, false), CallConferenceRequest.swigToEnum(request)); }
  public static void SwigDirector_CallConferenceListener_onConferenceRequestSucceeded(CallConferenceListener jself, long call, int request, String id) { jself.onConferenceRequestSucceeded(new Call(call, false), CallConferenceRequest.swigToEnum(request), id); }
  public static boolean SwigDirector_PersistenceStrategy_hasValueForKey(PersistenceStrategy jself, String key) { return jself.hasValueForKey(key); }
  public static boolean SwigDirector_PersistenceStrategy_readBoolValue(PersistenceStrategy jself, String key) { return jself.readBoolValue(key); }
  public static int SwigDirector_PersistenceStrategy_readIntValue(PersistenceStrategy jself, String key) { return jself.readIntValue(key); }
  public static String SwigDirector_PersistenceStrategy_readStringValue(PersistenceStrategy jself, String key) { return jself.readStringValue(key); }
  public static void SwigDirector_PersistenceStrategy_writeBoolValue(PersistenceStrategy jself, String key, boolean value) { jself.writeBoolValue(key, value); }
  public static void SwigDirector_PersistenceStrategy_writeIntValue(PersistenceStrategy jself, String key, int value) { jself.writeIntValue(key, value); }
  public static void SwigDirector_PersistenceStrategy_writeStringValue(PersistenceStrategy jself, String key, String value) { jself.writeStringValue(key, value); }
  public static String SwigDirector_PathStrategy_getUserPath(PathStrategy jself) { return jself.getUserPath(); }
  public static void SwigDirector_DiversionServiceListener_OnDiversionStatusChanged(DiversionServiceListener jself, String status) { jself.OnDiversionStatusChanged(status); }
  public static void SwigDirector_DiversionServiceListener_OnGetRequestStatusChanged(DiversionServiceListener jself, int status, long result) { jself.OnGetRequestStatusChanged(RequestStatus.swigToEnum(status), new OperationResult(result, false)); }
  public static void SwigDirector_DiversionServiceListener_OnSetRequestStatusChanged(DiversionServiceListener jself, int status, long result) { jself.OnSetRequestStatusChanged(RequestStatus.swigToEnum(status), new OperationResult(result, false)); }
  public static void SwigDirector_DiversionMappingServiceListener_OnDiversionsUpdated(DiversionMappingServiceListener jself, long diversions) { jself.OnDiversionsUpdated(new Diversions(diversions, false)); }
  public static void SwigDirector_DiversionMappingServiceListener_OnQueryDiversionsMapping(DiversionMappingServiceListener jself, int status, long result) { jself.OnQueryDiversionsMapping(RequestStatus.swigToEnum(status), new OperationResult(result, false)); }
  public static void SwigDirector_DiversionMappingServiceListener_OnSetDiversionsMapping(DiversionMappingServiceListener jself, int status, long result) { jself.OnSetDiversionsMapping(RequestStatus.swigToEnum(status), new OperationResult(result, false)); }
  public static void SwigDirector_PhoneLabelsAsyncResultListener_onFailure(PhoneLabelsAsyncResultListener jself, long result) { jself.onFailure(new PhoneLabelsAsyncResult(result, false)); }
  public static void SwigDirector_PhoneLabelsAsyncResultListener_onSuccess(PhoneLabelsAsyncResultListener jself, long result) { jself.onSuccess(new PhoneLabelsAsyncResult(result, false)); }
  public static void SwigDirector_PhoneLabelsAsyncResultListener_onTimeout(PhoneLabelsAsyncResultListener jself, long result) { jself.onTimeout(new PhoneLabelsAsyncResult(result, false)); }

  // ---- Members the wrappers call that keep or read plain values, and those no test reaches ----
  // Call
  static void delete_Call(long a0) { free(a0); }
  static String Call_getCallId(long a0, Call a1) { return str(a0, "CallId"); }
  static int Call_getCallState(long a0, Call a1) { return i(a0, "CallState"); }
  static String Call_getCtiCallId(long a0, Call a1) { return str(a0, "CtiCallId"); }
  static int Call_getLastCallFailure(long a0, Call a1) { return i(a0, "LastCallFailure"); }
  static String Call_getLastCallFailureReason(long a0, Call a1) { return str(a0, "LastCallFailureReason"); }
  static String Call_getRemotePartyDisplayName(long a0, Call a1) { return str(a0, "RemotePartyDisplayName"); }
  static String Call_getRemotePartyDisplayNumber(long a0, Call a1) { return str(a0, "RemotePartyDisplayNumber"); }
  static String Call_getRemotePartyId(long a0, Call a1) { return str(a0, "RemotePartyId"); }
  static long Call_getStartTime(long a0, Call a1) { return l(a0, "StartTime"); }
  static int Call_getTerminatedReason(long a0, Call a1) { return i(a0, "TerminatedReason"); }
  static int Call_getTerminatedReasonCause(long a0, Call a1) { return i(a0, "TerminatedReasonCause"); }
  static String Call_getUniqueId(long a0, Call a1) { return str(a0, "UniqueId"); }
  static boolean Call_isConference(long a0, Call a1) { return b(a0, "Conference"); }
  static boolean Call_isIncoming(long a0, Call a1) { return b(a0, "Incoming"); }
  static boolean Call_isMuted(long a0, Call a1) { return b(a0, "Muted"); }
  static boolean Call_isPending(long a0, Call a1) { return b(a0, "Pending"); }
  static boolean Call_isRecording(long a0, Call a1) { return b(a0, "Recording"); }
  static boolean Call_isReferred(long a0, Call a1) { return b(a0, "Referred"); }
  static boolean Call_isTransferring(long a0, Call a1) { return b(a0, "Transferring"); }
  // CallConferenceListener
  static void delete_CallConferenceListener(long a0) { free(a0); }
  /**
   * An empty body, as in every change_ownership member here. In SWIG's director support, this call
   * swaps the director's global reference to the Java object between weak and strong as Java takes
   * or releases ownership.
   */
  static void CallConferenceListener_change_ownership(CallConferenceListener a0, long a1, boolean a2) {}
  static long new_CallConferenceListener() { return rec("CallConferenceListener"); }
  /**
   * Keeps a strong Java reference to the listener under the handle and ignores both flags, as
   * every director_connect here does. A SWIG director holds a JNI global reference that is weak
   * when the flags ask for it, so the Java object can still be collected.
   */
  static void CallConferenceListener_director_connect(CallConferenceListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void CallConferenceListener_onConferenceCreated(long a0, CallConferenceListener a1, long a2, Call a3) {}
  static void CallConferenceListener_onConferenceCreatedSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3) {}
  static void CallConferenceListener_onConferenceLeave(long a0, CallConferenceListener a1, long a2, Call a3) {}
  static void CallConferenceListener_onConferenceLeaveSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3) {}
  static void CallConferenceListener_onConferenceParticipantJoined(long a0, CallConferenceListener a1, long a2, Call a3, String a4) {}
  static void CallConferenceListener_onConferenceParticipantJoinedSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3, String a4) {}
  static void CallConferenceListener_onConferenceParticipantLeft(long a0, CallConferenceListener a1, long a2, Call a3, String a4) {}
  static void CallConferenceListener_onConferenceParticipantLeftSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3, String a4) {}
  static void CallConferenceListener_onConferenceRequestFailed(long a0, CallConferenceListener a1, long a2, Call a3, int a4) {}
  static void CallConferenceListener_onConferenceRequestFailedSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3, int a4) {}
  static void CallConferenceListener_onConferenceRequestSucceeded(long a0, CallConferenceListener a1, long a2, Call a3, int a4, String a5) {}
  static void CallConferenceListener_onConferenceRequestSucceededSwigExplicitCallConferenceListener(long a0, CallConferenceListener a1, long a2, Call a3, int a4, String a5) {}
  // CallControlListener
  static void delete_CallControlListener(long a0) { free(a0); }
  static void CallControlListener_change_ownership(CallControlListener a0, long a1, boolean a2) {}
  static long new_CallControlListener() { return rec("CallControlListener"); }
  static void CallControlListener_director_connect(CallControlListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void CallControlListener_onCallAnswerRequested(long a0, CallControlListener a1, long a2, Call a3) {}
  static void CallControlListener_onCallAnswerRequestedSwigExplicitCallControlListener(long a0, CallControlListener a1, long a2, Call a3) {}
  static void CallControlListener_onCallHoldRequested(long a0, CallControlListener a1, long a2, Call a3) {}
  static void CallControlListener_onCallHoldRequestedSwigExplicitCallControlListener(long a0, CallControlListener a1, long a2, Call a3) {}
  static void CallControlListener_onCallResumeRequested(long a0, CallControlListener a1, long a2, Call a3) {}
  static void CallControlListener_onCallResumeRequestedSwigExplicitCallControlListener(long a0, CallControlListener a1, long a2, Call a3) {}
  // CallDtmfToneListener
  static void delete_CallDtmfToneListener(long a0) { free(a0); }
  static void CallDtmfToneListener_change_ownership(CallDtmfToneListener a0, long a1, boolean a2) {}
  static long new_CallDtmfToneListener() { return rec("CallDtmfToneListener"); }
  static void CallDtmfToneListener_director_connect(CallDtmfToneListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void CallDtmfToneListener_onDtmfTone(long a0, CallDtmfToneListener a1, long a2, Call a3, int a4) {}
  static void CallDtmfToneListener_onDtmfToneSwigExplicitCallDtmfToneListener(long a0, CallDtmfToneListener a1, long a2, Call a3, int a4) {}
  // CallLifecycleListener
  static void delete_CallLifecycleListener(long a0) { free(a0); }
  static void CallLifecycleListener_change_ownership(CallLifecycleListener a0, long a1, boolean a2) {}
  static long new_CallLifecycleListener() { return rec("CallLifecycleListener"); }
  static void CallLifecycleListener_director_connect(CallLifecycleListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void CallLifecycleListener_onCallCreated(long a0, CallLifecycleListener a1, long a2, Call a3) {}
  static void CallLifecycleListener_onCallCreatedSwigExplicitCallLifecycleListener(long a0, CallLifecycleListener a1, long a2, Call a3) {}
  static void CallLifecycleListener_onCallTerminated(long a0, CallLifecycleListener a1, long a2, Call a3) {}
  static void CallLifecycleListener_onCallTerminatedSwigExplicitCallLifecycleListener(long a0, CallLifecycleListener a1, long a2, Call a3) {}
  // CallParties
  static void CallParties_doAdd__SWIG_0(long a0, CallParties a1, long a2, CallParty a3) { vec(a0).add(elem(a2, true)); }
  static void delete_CallParties(long a0) { free(a0); }
  static void CallParties_doAdd__SWIG_1(long a0, CallParties a1, int a2, long a3, CallParty a4) { vec(a0).add(a2, elem(a3, true)); }
  static long new_CallParties__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_CallParties__SWIG_1(long a0, CallParties a1) { return copyVec(a0, true); }
  static long new_CallParties__SWIG_2(int a0, long a1, CallParty a2) { return fill(a0, elem(a1, true)); }
  static long CallParties_doGet(long a0, CallParties a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long CallParties_doRemove(long a0, CallParties a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static void CallParties_doRemoveRange(long a0, CallParties a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static long CallParties_doSet(long a0, CallParties a1, int a2, long a3, CallParty a4) { return ptr(vec(a0).set(a2, elem(a3, true))); }
  static int CallParties_doSize(long a0, CallParties a1) { return vec(a0).size(); }
  /**
   * Gives the size, as the capacity member of every vector type here does. std::vector::capacity
   * can exceed the size after growth or after reserve.
   */
  static long CallParties_capacity(long a0, CallParties a1) { return vec(a0).size(); }
  static void CallParties_clear(long a0, CallParties a1) { vec(a0).clear(); }
  static boolean CallParties_isEmpty(long a0, CallParties a1) { return vec(a0).isEmpty(); }
  /**
   * Does nothing, like every reserve member here. std::vector::reserve raises the capacity to at
   * least the given count.
   */
  static void CallParties_reserve(long a0, CallParties a1, long a2) {}
  // CallParty
  static void delete_CallParty(long a0) { free(a0); }
  static String CallParty_getParticipantId(long a0, CallParty a1) { return str(a0, "ParticipantId"); }
  static String CallParty_getRemotePartyDisplayName(long a0, CallParty a1) { return str(a0, "RemotePartyDisplayName"); }
  static String CallParty_getRemotePartyDisplayNumber(long a0, CallParty a1) { return str(a0, "RemotePartyDisplayNumber"); }
  static String CallParty_getRemotePartyId(long a0, CallParty a1) { return str(a0, "RemotePartyId"); }
  // CallService
  static void delete_CallService(long a0) { free(a0); }
  // CallStateListener
  static void delete_CallStateListener(long a0) { free(a0); }
  static void CallStateListener_change_ownership(CallStateListener a0, long a1, boolean a2) {}
  static void CallStateListener_onCallStateChanged(long a0, CallStateListener a1, long a2, Call a3, int a4) {}
  static void CallStateListener_onCallStateChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3, int a4) {}
  static void CallStateListener_onCallDurationChanged(long a0, CallStateListener a1, long a2, Call a3, long a4) {}
  static void CallStateListener_onCallDurationChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3, long a4) {}
  static void CallStateListener_onCallQualityChanged(long a0, CallStateListener a1, long a2, Call a3, double a4) {}
  static void CallStateListener_onCallQualityChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3, double a4) {}
  static void CallStateListener_onCallRemotePartyChanged(long a0, CallStateListener a1, long a2, Call a3) {}
  static void CallStateListener_onCallRemotePartyChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3) {}
  static void CallStateListener_onCallCapabilitiesChanged(long a0, CallStateListener a1, long a2, Call a3) {}
  static void CallStateListener_onCallCapabilitiesChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3) {}
  static void CallStateListener_onCallTransferStatusChanged(long a0, CallStateListener a1, long a2, Call a3, int a4) {}
  static void CallStateListener_onCallTransferStatusChangedSwigExplicitCallStateListener(long a0, CallStateListener a1, long a2, Call a3, int a4) {}
  static long new_CallStateListener() { return rec("CallStateListener"); }
  static void CallStateListener_director_connect(CallStateListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // Calls
  static void delete_Calls(long a0) { free(a0); }
  static long Calls_capacity(long a0, Calls a1) { return vec(a0).size(); }
  static void Calls_reserve(long a0, Calls a1, long a2) {}
  static long new_Calls__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_Calls__SWIG_1(long a0, Calls a1) { return copyVec(a0, false); }
  static long new_Calls__SWIG_2(int a0, long a1, Call a2) { return fill(a0, elem(a1, false)); }
  static boolean Calls_isEmpty(long a0, Calls a1) { return vec(a0).isEmpty(); }
  static void Calls_clear(long a0, Calls a1) { vec(a0).clear(); }
  static void Calls_doAdd__SWIG_0(long a0, Calls a1, long a2, Call a3) { vec(a0).add(elem(a2, false)); }
  static void Calls_doAdd__SWIG_1(long a0, Calls a1, int a2, long a3, Call a4) { vec(a0).add(a2, elem(a3, false)); }
  static long Calls_doRemove(long a0, Calls a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static long Calls_doGet(long a0, Calls a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long Calls_doSet(long a0, Calls a1, int a2, long a3, Call a4) { return ptr(vec(a0).set(a2, elem(a3, false))); }
  static int Calls_doSize(long a0, Calls a1) { return vec(a0).size(); }
  static void Calls_doRemoveRange(long a0, Calls a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  // Conference
  static void delete_Conference(long a0) { free(a0); }
  static String Conference_getMeetId(long a0, Conference a1) { return str(a0, "MeetId"); }
  static String Conference_getId(long a0, Conference a1) { return str(a0, "Id"); }
  static String Conference_getName(long a0, Conference a1) { return str(a0, "Name"); }
  static String Conference_getMeetingNote(long a0, Conference a1) { return str(a0, "MeetingNote"); }
  static String Conference_getStartTime(long a0, Conference a1) { return str(a0, "StartTime"); }
  static String Conference_getEndTime(long a0, Conference a1) { return str(a0, "EndTime"); }
  static long Conference_getDialInNumbers(long a0, Conference a1) { return l(a0, "DialInNumbers"); }
  static String Conference_getPincode(long a0, Conference a1) { return str(a0, "Pincode"); }
  static String Conference_getBinderId(long a0, Conference a1) { return str(a0, "BinderId"); }
  static int Conference_getFrequency(long a0, Conference a1) { return i(a0, "Frequency"); }
  static long Conference_getReminderTimeout(long a0, Conference a1) { return l(a0, "ReminderTimeout"); }
  static String Conference_getTimezone(long a0, Conference a1) { return str(a0, "Timezone"); }
  static String Conference_getWebMeetAllowed(long a0, Conference a1) { return str(a0, "WebMeetAllowed"); }
  static long Conference_getOrganizer(long a0, Conference a1) { return l(a0, "Organizer"); }
  static long Conference_getParticipants(long a0, Conference a1) { return l(a0, "Participants"); }
  static void Conference_setMeetId(long a0, Conference a1, String a2) { set(a0, "MeetId", a2); }
  static void Conference_setId(long a0, Conference a1, String a2) { set(a0, "Id", a2); }
  static void Conference_setName(long a0, Conference a1, String a2) { set(a0, "Name", a2); }
  static void Conference_setMeetingNote(long a0, Conference a1, String a2) { set(a0, "MeetingNote", a2); }
  static void Conference_setStartTime(long a0, Conference a1, String a2) { set(a0, "StartTime", a2); }
  static void Conference_setEndTime(long a0, Conference a1, String a2) { set(a0, "EndTime", a2); }
  static void Conference_setPincode(long a0, Conference a1, String a2) { set(a0, "Pincode", a2); }
  static void Conference_setBinderId(long a0, Conference a1, String a2) { set(a0, "BinderId", a2); }
  static void Conference_setFrequency(long a0, Conference a1, int a2) { set(a0, "Frequency", a2); }
  static void Conference_setReminderTimeout(long a0, Conference a1, long a2) { set(a0, "ReminderTimeout", a2); }
  static void Conference_setSmsTimeout(long a0, Conference a1, long a2) { set(a0, "SmsTimeout", a2); }
  static void Conference_setTimezone(long a0, Conference a1, String a2) { set(a0, "Timezone", a2); }
  static void Conference_setWebMeetAllowed(long a0, Conference a1, String a2) { set(a0, "WebMeetAllowed", a2); }
  static void delete_Conference_Organizer(long a0) { free(a0); }
  static long new_Conference_Organizer() { return rec("Conference_Organizer"); }
  static void delete_Conference_Participant(long a0) { free(a0); }
  static long new_Conference_Participant() { return rec("Conference_Participant"); }
  static String Conference_Participant_getId(long a0, Conference.Participant a1) { return str(a0, "Id"); }
  static String Conference_Participant_getFirstName(long a0, Conference.Participant a1) { return str(a0, "FirstName"); }
  static String Conference_Participant_getLastName(long a0, Conference.Participant a1) { return str(a0, "LastName"); }
  static String Conference_Participant_getEmail(long a0, Conference.Participant a1) { return str(a0, "Email"); }
  static String Conference_Participant_getMobilePhone(long a0, Conference.Participant a1) { return str(a0, "MobilePhone"); }
  static String Conference_Participant_getBusinessPhone(long a0, Conference.Participant a1) { return str(a0, "BusinessPhone"); }
  static void Conference_Participant_setId(long a0, Conference.Participant a1, String a2) { set(a0, "Id", a2); }
  static void Conference_Participant_setFirstName(long a0, Conference.Participant a1, String a2) { set(a0, "FirstName", a2); }
  static void Conference_Participant_setLastName(long a0, Conference.Participant a1, String a2) { set(a0, "LastName", a2); }
  static void Conference_Participant_setEmail(long a0, Conference.Participant a1, String a2) { set(a0, "Email", a2); }
  static void Conference_Participant_setMobilePhone(long a0, Conference.Participant a1, String a2) { set(a0, "MobilePhone", a2); }
  static void Conference_Participant_setBusinessPhone(long a0, Conference.Participant a1, String a2) { set(a0, "BusinessPhone", a2); }
  // ConferenceAsyncResult
  static void delete_ConferenceAsyncResult(long a0) { free(a0); }
  static int ConferenceAsyncResult_getResultCode(long a0, ConferenceAsyncResult a1) { return i(a0, "ResultCode"); }
  static long ConferenceAsyncResult_getValue(long a0, ConferenceAsyncResult a1) { return l(a0, "Value"); }
  // DiversionMapping
  static void delete_DiversionMapping(long a0) { free(a0); }
  static long new_DiversionMapping__SWIG_0() { return rec("DiversionMapping"); }
  static long new_DiversionMapping__SWIG_1(long a0, DiversionMapping a1) { return copy(a0); }
  static String DiversionMapping_GetActivityId(long a0, DiversionMapping a1) { return str(a0, "ActivityId"); }
  static String DiversionMapping_GetPhoneNumber(long a0, DiversionMapping a1) { return str(a0, "PhoneNumber"); }
  static void DiversionMapping_SetActivityId(long a0, DiversionMapping a1, String a2) { set(a0, "ActivityId", a2); }
  static void DiversionMapping_SetPhoneNumber(long a0, DiversionMapping a1, String a2) { set(a0, "PhoneNumber", a2); }
  // DiversionMappingService
  static void delete_DiversionMappingService(long a0) { free(a0); }
  static void DiversionMappingService_AddDiversionMappingListener(long a0, DiversionMappingService a1, long a2, DiversionMappingServiceListener a3) {}
  static long DiversionMappingService_GetDiversions(long a0, DiversionMappingService a1) { return l(a0, "Diversions"); }
  static void DiversionMappingService_QueryDiversions(long a0, DiversionMappingService a1, String a2, String a3, String a4, String a5) {}
  static void DiversionMappingService_RemoveDiversionMappingListener(long a0, DiversionMappingService a1, long a2, DiversionMappingServiceListener a3) {}
  static void DiversionMappingService_SetDiversions(long a0, DiversionMappingService a1, String a2, String a3, String a4, String a5, long a6, Diversions a7) {}
  // DiversionMappingServiceListener
  static void delete_DiversionMappingServiceListener(long a0) { free(a0); }
  static void DiversionMappingServiceListener_change_ownership(DiversionMappingServiceListener a0, long a1, boolean a2) {}
  static long new_DiversionMappingServiceListener() { return rec("DiversionMappingServiceListener"); }
  static void DiversionMappingServiceListener_director_connect(DiversionMappingServiceListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void DiversionMappingServiceListener_OnDiversionsUpdated(long a0, DiversionMappingServiceListener a1, long a2, Diversions a3) {}
  static void DiversionMappingServiceListener_OnQueryDiversionsMapping(long a0, DiversionMappingServiceListener a1, int a2, long a3, OperationResult a4) {}
  static void DiversionMappingServiceListener_OnSetDiversionsMapping(long a0, DiversionMappingServiceListener a1, int a2, long a3, OperationResult a4) {}
  // DiversionService
  static void DiversionService_SetDiversionPhoneNumber__SWIG_0(long a0, DiversionService a1, String a2, String a3, String a4, String a5, String a6, boolean a7) {}
  static void delete_DiversionService(long a0) { free(a0); }
  static void DiversionService_SetDiversionPhoneNumber__SWIG_1(long a0, DiversionService a1, String a2, String a3, String a4, String a5, String a6) {}
  static void DiversionService_AddDiversionServiceListener(long a0, DiversionService a1, long a2, DiversionServiceListener a3) {}
  static String DiversionService_GetDiversionPhoneNumber(long a0, DiversionService a1) { return str(a0, "DiversionPhoneNumber"); }
  static int DiversionService_GetQueryDiversionRequestStatus(long a0, DiversionService a1) { return i(a0, "QueryDiversionRequestStatus"); }
  static int DiversionService_GetSetDiversionRequestStatus(long a0, DiversionService a1) { return i(a0, "SetDiversionRequestStatus"); }
  static void DiversionService_QueryDiversionPhoneNumber(long a0, DiversionService a1, String a2, String a3, String a4, String a5) {}
  static void DiversionService_RemoveDiversionServiceListener(long a0, DiversionService a1, long a2, DiversionServiceListener a3) {}
  // DiversionServiceListener
  static void delete_DiversionServiceListener(long a0) { free(a0); }
  static void DiversionServiceListener_change_ownership(DiversionServiceListener a0, long a1, boolean a2) {}
  static long new_DiversionServiceListener() { return rec("DiversionServiceListener"); }
  static void DiversionServiceListener_director_connect(DiversionServiceListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void DiversionServiceListener_OnDiversionStatusChanged(long a0, DiversionServiceListener a1, String a2) {}
  static void DiversionServiceListener_OnGetRequestStatusChanged(long a0, DiversionServiceListener a1, int a2, long a3, OperationResult a4) {}
  static void DiversionServiceListener_OnSetRequestStatusChanged(long a0, DiversionServiceListener a1, int a2, long a3, OperationResult a4) {}
  // Diversions
  static void Diversions_doAdd__SWIG_0(long a0, Diversions a1, long a2, DiversionMapping a3) { vec(a0).add(elem(a2, true)); }
  static void delete_Diversions(long a0) { free(a0); }
  static void Diversions_doAdd__SWIG_1(long a0, Diversions a1, int a2, long a3, DiversionMapping a4) { vec(a0).add(a2, elem(a3, true)); }
  static long new_Diversions__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_Diversions__SWIG_1(long a0, Diversions a1) { return copyVec(a0, true); }
  static long new_Diversions__SWIG_2(int a0, long a1, DiversionMapping a2) { return fill(a0, elem(a1, true)); }
  static long Diversions_doGet(long a0, Diversions a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long Diversions_doRemove(long a0, Diversions a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static void Diversions_doRemoveRange(long a0, Diversions a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static long Diversions_doSet(long a0, Diversions a1, int a2, long a3, DiversionMapping a4) { return ptr(vec(a0).set(a2, elem(a3, true))); }
  static int Diversions_doSize(long a0, Diversions a1) { return vec(a0).size(); }
  static long Diversions_capacity(long a0, Diversions a1) { return vec(a0).size(); }
  static void Diversions_clear(long a0, Diversions a1) { vec(a0).clear(); }
  static boolean Diversions_isEmpty(long a0, Diversions a1) { return vec(a0).isEmpty(); }
  static void Diversions_reserve(long a0, Diversions a1, long a2) {}
  // DocumentObject
  static void delete_DocumentObject(long a0) { free(a0); }
  static long new_DocumentObject() { return rec("DocumentObject"); }
  // Engine
  static void Engine_setAndroidContext(long a0, long a1, long a2) { set(a0, "AndroidContext", a2); }
  static void Engine_setPathStrategy(long a0, Engine a1, long a2, PathStrategy a3) {}
  // LoggerListener
  static void delete_LoggerListener(long a0) { free(a0); }
  static void LoggerListener_change_ownership(LoggerListener a0, long a1, boolean a2) {}
  static long new_LoggerListener() { return rec("LoggerListener"); }
  static void LoggerListener_director_connect(LoggerListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void LoggerListener_onLogMessage(long a0, LoggerListener a1, int a2, String a3, String a4, long a5, String a6, long a7, LoggerListener.AdditionalInfo a8) {}
  static void LoggerListener_onLogMessageSwigExplicitLoggerListener(long a0, LoggerListener a1, int a2, String a3, String a4, long a5, String a6, long a7, LoggerListener.AdditionalInfo a8) {}
  static void delete_LoggerListener_AdditionalInfo(long a0) { free(a0); }
  static long new_LoggerListener_AdditionalInfo() { return rec("LoggerListener_AdditionalInfo"); }
  static String LoggerListener_AdditionalInfo_file_get(long a0, LoggerListener.AdditionalInfo a1) { return str(a0, "File"); }
  static String LoggerListener_AdditionalInfo_function_get(long a0, LoggerListener.AdditionalInfo a1) { return str(a0, "Function"); }
  static int LoggerListener_AdditionalInfo_line_get(long a0, LoggerListener.AdditionalInfo a1) { return i(a0, "Line"); }
  static String LoggerListener_AdditionalInfo_useCase_get(long a0, LoggerListener.AdditionalInfo a1) { return str(a0, "UseCase"); }
  static void LoggerListener_AdditionalInfo_file_set(long a0, LoggerListener.AdditionalInfo a1, String a2) { set(a0, "File", a2); }
  static void LoggerListener_AdditionalInfo_function_set(long a0, LoggerListener.AdditionalInfo a1, String a2) { set(a0, "Function", a2); }
  static void LoggerListener_AdditionalInfo_line_set(long a0, LoggerListener.AdditionalInfo a1, int a2) { set(a0, "Line", a2); }
  static void LoggerListener_AdditionalInfo_useCase_set(long a0, LoggerListener.AdditionalInfo a1, String a2) { set(a0, "UseCase", a2); }
  // NetworkListener
  static void delete_NetworkListener(long a0) { free(a0); }
  static void NetworkListener_change_ownership(NetworkListener a0, long a1, boolean a2) {}
  static long new_NetworkListener() { return rec("NetworkListener"); }
  static void NetworkListener_director_connect(NetworkListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  static void NetworkListener_onConnectionStateChanged(long a0, NetworkListener a1, int a2) {}
  static void NetworkListener_onConnectionStateChangedSwigExplicitNetworkListener(long a0, NetworkListener a1, int a2) {}
  static void NetworkListener_onIpChanged(long a0, NetworkListener a1, String a2) {}
  static void NetworkListener_onIpChangedSwigExplicitNetworkListener(long a0, NetworkListener a1, String a2) {}
  // NetworkService
  static void delete_NetworkService(long a0) { free(a0); }
  static String NetworkService_getLocalIpAddress(long a0, NetworkService a1) { return str(a0, "LocalIpAddress"); }
  static int NetworkService_getNetworkPolicy(long a0, NetworkService a1) { return i(a0, "NetworkPolicy"); }
  static int NetworkService_getNetworkType(long a0, NetworkService a1) { return i(a0, "NetworkType"); }
  // OperationResult
  static void delete_OperationResult(long a0) { free(a0); }
  static long new_OperationResult() { return rec("OperationResult"); }
  static int OperationResult_curlCode__get(long a0, OperationResult a1) { return i(a0, "CurlCode"); }
  static int OperationResult_httpResponseCode__get(long a0, OperationResult a1) { return i(a0, "HttpResponseCode"); }
  static void OperationResult_curlCode__set(long a0, OperationResult a1, int a2) { set(a0, "CurlCode", a2); }
  static void OperationResult_httpResponseCode__set(long a0, OperationResult a1, int a2) { set(a0, "HttpResponseCode", a2); }
  // Participants
  static void delete_Participants(long a0) { free(a0); }
  static void Participants_doAdd__SWIG_1(long a0, Participants a1, int a2, long a3, Conference.Participant a4) { vec(a0).add(a2, elem(a3, true)); }
  static void Participants_doAdd__SWIG_0(long a0, Participants a1, long a2, Conference.Participant a3) { vec(a0).add(elem(a2, true)); }
  static long Participants_doGet(long a0, Participants a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long Participants_doRemove(long a0, Participants a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static void Participants_doRemoveRange(long a0, Participants a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static long Participants_doSet(long a0, Participants a1, int a2, long a3, Conference.Participant a4) { return ptr(vec(a0).set(a2, elem(a3, true))); }
  static int Participants_doSize(long a0, Participants a1) { return vec(a0).size(); }
  static long new_Participants__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_Participants__SWIG_1(long a0, Participants a1) { return copyVec(a0, true); }
  static long new_Participants__SWIG_2(int a0, long a1, Conference.Participant a2) { return fill(a0, elem(a1, true)); }
  static long Participants_capacity(long a0, Participants a1) { return vec(a0).size(); }
  static void Participants_reserve(long a0, Participants a1, long a2) {}
  static boolean Participants_isEmpty(long a0, Participants a1) { return vec(a0).isEmpty(); }
  static void Participants_clear(long a0, Participants a1) { vec(a0).clear(); }
  // PathStrategy
  static void delete_PathStrategy(long a0) { free(a0); }
  static String PathStrategy_getUserPath(long a0, PathStrategy a1) { return str(a0, "UserPath"); }
  static String PathStrategy_getUserPathSwigExplicitPathStrategy(long a0, PathStrategy a1) { return ""; }
  static void PathStrategy_change_ownership(PathStrategy a0, long a1, boolean a2) {}
  static long new_PathStrategy() { return rec("PathStrategy"); }
  static void PathStrategy_director_connect(PathStrategy a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // PersistenceStrategy
  static void delete_PersistenceStrategy(long a0) { free(a0); }
  static boolean PersistenceStrategy_hasValueForKey(long a0, PersistenceStrategy a1, String a2) { return false; }
  static boolean PersistenceStrategy_hasValueForKeySwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2) { return false; }
  static boolean PersistenceStrategy_readBoolValue(long a0, PersistenceStrategy a1, String a2) { return false; }
  static boolean PersistenceStrategy_readBoolValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2) { return false; }
  static int PersistenceStrategy_readIntValue(long a0, PersistenceStrategy a1, String a2) { return 0; }
  static int PersistenceStrategy_readIntValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2) { return 0; }
  static String PersistenceStrategy_readStringValue(long a0, PersistenceStrategy a1, String a2) { return ""; }
  static String PersistenceStrategy_readStringValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2) { return ""; }
  static void PersistenceStrategy_writeBoolValue(long a0, PersistenceStrategy a1, String a2, boolean a3) {}
  static void PersistenceStrategy_writeBoolValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2, boolean a3) {}
  static void PersistenceStrategy_writeIntValue(long a0, PersistenceStrategy a1, String a2, int a3) {}
  static void PersistenceStrategy_writeIntValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2, int a3) {}
  static void PersistenceStrategy_writeStringValue(long a0, PersistenceStrategy a1, String a2, String a3) {}
  static void PersistenceStrategy_writeStringValueSwigExplicitPersistenceStrategy(long a0, PersistenceStrategy a1, String a2, String a3) {}
  static void PersistenceStrategy_change_ownership(PersistenceStrategy a0, long a1, boolean a2) {}
  static long new_PersistenceStrategy() { return rec("PersistenceStrategy"); }
  static void PersistenceStrategy_director_connect(PersistenceStrategy a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // PersonalContactService
  static void delete_PersonalContactService(long a0) { free(a0); }
  static long PersonalContactService_deletePersonalContact(long a0, PersonalContactService a1, String a2, long a3, AsyncTransactionListener a4) { return 0; }
  static long PersonalContactService_getPersonalContact(long a0, PersonalContactService a1, String a2, long a3, ContactDocumentAsyncResultListener a4) { return 0; }
  static long PersonalContactService_updatePersonalContact(long a0, PersonalContactService a1, long a2, ContactDocument a3, long a4, AsyncTransactionListener a5) { return 0; }
  static long PersonalContactService_createPersonalContact(long a0, PersonalContactService a1, long a2, ContactDocument a3, long a4, ContactDocumentAsyncResultListener a5) { return 0; }
  // PhoneLabelService
  static void delete_PhoneLabelService(long a0) { free(a0); }
  static long PhoneLabelService_getLabels(long a0, PhoneLabelService a1, String a2, long a3, PhoneLabelsAsyncResultListener a4) { return 0; }
  // PhoneLabelsAsyncResult
  static void delete_PhoneLabelsAsyncResult(long a0) { free(a0); }
  static int PhoneLabelsAsyncResult_getResultCode(long a0, PhoneLabelsAsyncResult a1) { return i(a0, "ResultCode"); }
  static long PhoneLabelsAsyncResult_getValue(long a0, PhoneLabelsAsyncResult a1) { return l(a0, "Value"); }
  // PhoneLabelsAsyncResultListener
  static void delete_PhoneLabelsAsyncResultListener(long a0) { free(a0); }
  static void PhoneLabelsAsyncResultListener_onFailure(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_onFailureSwigExplicitPhoneLabelsAsyncResultListener(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_onSuccess(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_onSuccessSwigExplicitPhoneLabelsAsyncResultListener(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_onTimeout(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_onTimeoutSwigExplicitPhoneLabelsAsyncResultListener(long a0, PhoneLabelsAsyncResultListener a1, long a2, PhoneLabelsAsyncResult a3) {}
  static void PhoneLabelsAsyncResultListener_change_ownership(PhoneLabelsAsyncResultListener a0, long a1, boolean a2) {}
  static long new_PhoneLabelsAsyncResultListener() { return rec("PhoneLabelsAsyncResultListener"); }
  static void PhoneLabelsAsyncResultListener_director_connect(PhoneLabelsAsyncResultListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // PhoneNumber
  static void delete_PhoneNumber(long a0) { free(a0); }
  static void PhoneNumber_abbreviatedNumber_set(long a0, PhoneNumber a1, String a2) { set(a0, "AbbreviatedNumber", a2); }
  static String PhoneNumber_abbreviatedNumber_get(long a0, PhoneNumber a1) { return str(a0, "AbbreviatedNumber"); }
  static void PhoneNumber_phoneNumber_set(long a0, PhoneNumber a1, String a2) { set(a0, "PhoneNumber", a2); }
  static String PhoneNumber_phoneNumber_get(long a0, PhoneNumber a1) { return str(a0, "PhoneNumber"); }
  static void PhoneNumber_preferredNumber_set(long a0, PhoneNumber a1, boolean a2) { set(a0, "PreferredNumber", a2); }
  static boolean PhoneNumber_preferredNumber_get(long a0, PhoneNumber a1) { return b(a0, "PreferredNumber"); }
  static void PhoneNumber_type_set(long a0, PhoneNumber a1, String a2) { set(a0, "Type", a2); }
  static String PhoneNumber_type_get(long a0, PhoneNumber a1) { return str(a0, "Type"); }
  static long new_PhoneNumber__SWIG_0() { return rec("PhoneNumber"); }
  static long new_PhoneNumber__SWIG_1(long a0, PhoneNumber a1) { return copy(a0); }
  // PhoneNumbers
  static void PhoneNumbers_doAdd__SWIG_0(long a0, PhoneNumbers a1, long a2, PhoneNumber a3) { vec(a0).add(elem(a2, true)); }
  static void delete_PhoneNumbers(long a0) { free(a0); }
  static void PhoneNumbers_doAdd__SWIG_1(long a0, PhoneNumbers a1, int a2, long a3, PhoneNumber a4) { vec(a0).add(a2, elem(a3, true)); }
  static long new_PhoneNumbers__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_PhoneNumbers__SWIG_1(long a0, PhoneNumbers a1) { return copyVec(a0, true); }
  static long new_PhoneNumbers__SWIG_2(int a0, long a1, PhoneNumber a2) { return fill(a0, elem(a1, true)); }
  static long PhoneNumbers_doGet(long a0, PhoneNumbers a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long PhoneNumbers_doRemove(long a0, PhoneNumbers a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static void PhoneNumbers_doRemoveRange(long a0, PhoneNumbers a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static long PhoneNumbers_doSet(long a0, PhoneNumbers a1, int a2, long a3, PhoneNumber a4) { return ptr(vec(a0).set(a2, elem(a3, true))); }
  static int PhoneNumbers_doSize(long a0, PhoneNumbers a1) { return vec(a0).size(); }
  static long PhoneNumbers_capacity(long a0, PhoneNumbers a1) { return vec(a0).size(); }
  static void PhoneNumbers_clear(long a0, PhoneNumbers a1) { vec(a0).clear(); }
  static boolean PhoneNumbers_isEmpty(long a0, PhoneNumbers a1) { return vec(a0).isEmpty(); }
  static void PhoneNumbers_reserve(long a0, PhoneNumbers a1, long a2) {}
  // Runnable
  static void delete_Runnable(long a0) { free(a0); }
  static void Runnable_change_ownership(Runnable a0, long a1, boolean a2) {}
  static long new_Runnable() { return rec("Runnable"); }
  static void Runnable_director_connect(Runnable a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // StringPair
  static void delete_StringPair(long a0) { free(a0); }
  static long new_StringPair__SWIG_0() { return rec("StringPair"); }
  static long new_StringPair__SWIG_2(long a0, StringPair a1) { return copy(a0); }
  static String StringPair_first_get(long a0, StringPair a1) { return str(a0, "First"); }
  static String StringPair_second_get(long a0, StringPair a1) { return str(a0, "Second"); }
  static void StringPair_first_set(long a0, StringPair a1, String a2) { set(a0, "First", a2); }
  static void StringPair_second_set(long a0, StringPair a1, String a2) { set(a0, "Second", a2); }
  // StringPairVector
  static void StringPairVector_doAdd__SWIG_0(long a0, StringPairVector a1, long a2, StringPair a3) { vec(a0).add(elem(a2, true)); }
  static void delete_StringPairVector(long a0) { free(a0); }
  static void StringPairVector_doAdd__SWIG_1(long a0, StringPairVector a1, int a2, long a3, StringPair a4) { vec(a0).add(a2, elem(a3, true)); }
  static long new_StringPairVector__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_StringPairVector__SWIG_1(long a0, StringPairVector a1) { return copyVec(a0, true); }
  static long new_StringPairVector__SWIG_2(int a0, long a1, StringPair a2) { return fill(a0, elem(a1, true)); }
  static long StringPairVector_doGet(long a0, StringPairVector a1, int a2) { return ptr(vec(a0).get(a2)); }
  static long StringPairVector_doRemove(long a0, StringPairVector a1, int a2) { return ptr(vec(a0).remove(a2)); }
  static void StringPairVector_doRemoveRange(long a0, StringPairVector a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static long StringPairVector_doSet(long a0, StringPairVector a1, int a2, long a3, StringPair a4) { return ptr(vec(a0).set(a2, elem(a3, true))); }
  static int StringPairVector_doSize(long a0, StringPairVector a1) { return vec(a0).size(); }
  static long StringPairVector_capacity(long a0, StringPairVector a1) { return vec(a0).size(); }
  static void StringPairVector_clear(long a0, StringPairVector a1) { vec(a0).clear(); }
  static boolean StringPairVector_isEmpty(long a0, StringPairVector a1) { return vec(a0).isEmpty(); }
  static void StringPairVector_reserve(long a0, StringPairVector a1, long a2) {}
  // StringVector
  static void StringVector_doAdd__SWIG_0(long a0, StringVector a1, String a2) { vec(a0).add(a2); }
  static void delete_StringVector(long a0) { free(a0); }
  static void StringVector_doAdd__SWIG_1(long a0, StringVector a1, int a2, String a3) { vec(a0).add(a2, a3); }
  static long new_StringVector__SWIG_0() { return vector(new ArrayList<>()); }
  static long new_StringVector__SWIG_1(long a0, StringVector a1) { return copyVec(a0, false); }
  static long new_StringVector__SWIG_2(int a0, String a1) { return fill(a0, a1); }
  static String StringVector_doGet(long a0, StringVector a1, int a2) { return (String) vec(a0).get(a2); }
  static String StringVector_doRemove(long a0, StringVector a1, int a2) { return (String) vec(a0).remove(a2); }
  static void StringVector_doRemoveRange(long a0, StringVector a1, int a2, int a3) { vec(a0).subList(a2, a3).clear(); }
  static String StringVector_doSet(long a0, StringVector a1, int a2, String a3) { return (String) vec(a0).set(a2, a3); }
  static int StringVector_doSize(long a0, StringVector a1) { return vec(a0).size(); }
  static long StringVector_capacity(long a0, StringVector a1) { return vec(a0).size(); }
  static void StringVector_clear(long a0, StringVector a1) { vec(a0).clear(); }
  static boolean StringVector_isEmpty(long a0, StringVector a1) { return vec(a0).isEmpty(); }
  static void StringVector_reserve(long a0, StringVector a1, long a2) {}
  // Version
  static void delete_Version(long a0) { free(a0); }
  // ICall
  static void delete_ICall(long a0) { free(a0); }
  // Executor
  static void delete_Executor(long a0) { free(a0); }
  static void Executor_change_ownership(Executor a0, long a1, boolean a2) {}
  static long new_Executor() { return rec("Executor"); }
  static void Executor_director_connect(Executor a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // EngineListener
  static void delete_EngineListener(long a0) { free(a0); }
  static void EngineListener_onSigningIn(long a0, EngineListener a1) {}
  static void EngineListener_onSigningInSwigExplicitEngineListener(long a0, EngineListener a1) {}
  static void EngineListener_onSignedIn(long a0, EngineListener a1) {}
  static void EngineListener_onSignedInSwigExplicitEngineListener(long a0, EngineListener a1) {}
  static void EngineListener_onSigningInFailed(long a0, EngineListener a1, int a2) {}
  static void EngineListener_onSigningInFailedSwigExplicitEngineListener(long a0, EngineListener a1, int a2) {}
  static void EngineListener_onSigningOut(long a0, EngineListener a1, int a2) {}
  static void EngineListener_onSigningOutSwigExplicitEngineListener(long a0, EngineListener a1, int a2) {}
  static void EngineListener_onSignedOut(long a0, EngineListener a1, int a2) {}
  static void EngineListener_onSignedOutSwigExplicitEngineListener(long a0, EngineListener a1, int a2) {}
  static void EngineListener_change_ownership(EngineListener a0, long a1, boolean a2) {}
  static long new_EngineListener() { return rec("EngineListener"); }
  static void EngineListener_director_connect(EngineListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // AsyncTransactionListener
  static void delete_AsyncTransactionListener(long a0) { free(a0); }
  static void AsyncTransactionListener_change_ownership(AsyncTransactionListener a0, long a1, boolean a2) {}
  static long new_AsyncTransactionListener() { return rec("AsyncTransactionListener"); }
  static void AsyncTransactionListener_director_connect(AsyncTransactionListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // ContactDocumentAsyncResultListener
  static void delete_ContactDocumentAsyncResultListener(long a0) { free(a0); }
  static void ContactDocumentAsyncResultListener_change_ownership(ContactDocumentAsyncResultListener a0, long a1, boolean a2) {}
  static long new_ContactDocumentAsyncResultListener() { return rec("ContactDocumentAsyncResultListener"); }
  static void ContactDocumentAsyncResultListener_director_connect(ContactDocumentAsyncResultListener a0, long a1, boolean a2, boolean a3) { connect(a1, a0); }
  // handles
  static void delete_AsyncTransaction(long a0) { free(a0); }
  static void delete_ContactDocument(long a0) { free(a0); }
  static void delete_ContactDocumentAsyncResult(long a0) { free(a0); }
  static void delete_ContactListService(long a0) { free(a0); }
  static void delete_KeepAliveService(long a0) { free(a0); }
  // ApiAccessStrategy
  static void delete_ApiAccessStrategy(long a0) { free(a0); }
  static String ApiAccessStrategy_getServerAddress(long a0, ApiAccessStrategy a1) { return str(a0, "ServerAddress"); }
  static String ApiAccessStrategy_getTicket(long a0, ApiAccessStrategy a1) { return str(a0, "Ticket"); }
  static String ApiAccessStrategy_getDomain(long a0, ApiAccessStrategy a1) { return str(a0, "Domain"); }
  static String ApiAccessStrategy_getUser(long a0, ApiAccessStrategy a1) { return str(a0, "User"); }
  // DeviceActivationInfo
  static void delete_DeviceActivationInfo(long a0) { free(a0); }
  static long new_DeviceActivationInfo__SWIG_0() { return rec("DeviceActivationInfo"); }
  static String DeviceActivationInfo_getUserId(long a0, DeviceActivationInfo a1) { return str(a0, "UserId"); }
  static String DeviceActivationInfo_getDomain(long a0, DeviceActivationInfo a1) { return str(a0, "Domain"); }
  static String DeviceActivationInfo_getTicket(long a0, DeviceActivationInfo a1) { return str(a0, "Ticket"); }
  static String DeviceActivationInfo_getBaseUrl(long a0, DeviceActivationInfo a1) { return str(a0, "BaseUrl"); }
  // DeviceActivationService
  static void delete_DeviceActivationService(long a0) { free(a0); }
  // ConferenceService
  static void delete_ConferenceService(long a0) { free(a0); }
  // Configuration
  static void delete_Configuration(long a0) { free(a0); }
}
