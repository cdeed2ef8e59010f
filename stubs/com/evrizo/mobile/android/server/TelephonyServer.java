package com.evrizo.mobile.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the telephony server's REST API, which can't be had here: the server the app
 * reaches under its ServerAddress setting (ContactsUris builds every URL from it). A small HTTPS
 * server on 127.0.0.1 (the app's HTTP client speaks TLS only), keeping its state in memory: the
 * organisation's mobile configuration (features, activities, roles, answer places, directory
 * fields, emergency numbers, links), the user directory, the VoIP settings of each SIP instance
 * and the VoIP calls offered to those instances. Each endpoint works from the request it gets.
 *
 * Start it with {@link #start()} (tests, and the host that starts the program, do this before the
 * app is created); it makes its self-signed certificate trusted by the process, and
 * {@link #getAddress()} is the value for the ServerAddress setting (or the "host" extra of the
 * sign-in screen, without "https://"). Endpoints are added with one {@link #handle} call each.
 */
public final class TelephonyServer {

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Reply serve(Request request) throws Exception;
    }

    /** A request as the endpoint sees it: path variables ({name} in the pattern), query, headers, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> vars = new LinkedHashMap<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        /** Header names in lower case. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }

        /** The bearer ticket of the Authorization header, "" when there is none. */
        public String ticket() {
            String auth = headers.get("authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }
    }

    /** A reply: status and an optional JSON body. */
    public static final class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(Object body) {
            return new Reply(200, body.toString());
        }

        public static Reply status(int status) {
            return new Reply(status, "");
        }
    }

    /** A user of the directory. */
    public static final class User {
        public final String userId;
        public final String domain;
        public final String displayName;
        public final String phoneNumber;

        public User(String userId, String domain, String displayName, String phoneNumber) {
            this.userId = userId;
            this.domain = domain;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
        }
    }

    // ---- The organisation's configuration, as an administrator would set it ----
    /** Feature name to its setting: "enabled" and, for some, "value". */
    public final Map<String, JSONObject> features = new ConcurrentHashMap<>();
    /** Activities: id, name per language ("en" is the fallback), available. */
    public final List<JSONObject> activities = new CopyOnWriteArrayList<>();
    public final List<JSONObject> roles = new CopyOnWriteArrayList<>();
    public final List<JSONObject> answerPlaces = new CopyOnWriteArrayList<>();
    public final List<JSONObject> directoryFields = new CopyOnWriteArrayList<>();
    public final List<String> emergencyNumbers = new CopyOnWriteArrayList<>();
    /** legalUrl, privacyUrl, ucAnalyticsPortalUrl, cardDAVUrl. */
    public final Map<String, String> links = new ConcurrentHashMap<>();
    public volatile String callControlPrefix = "";
    public volatile String serverVersion = "3.5";
    public volatile boolean smsAllowed = true;
    /** "user@domain" to user. */
    public final Map<String, User> users = new ConcurrentHashMap<>();

    // ---- State the endpoints keep ----
    /** SIP instance id to its VoIP settings ("pn-uri", "disable-incoming-voip-call"). */
    public final Map<String, JSONObject> sipInstances = new ConcurrentHashMap<>();
    /** Call id to the SIP instances the call is still offered to. */
    public final Map<String, Set<String>> offeredCalls = new ConcurrentHashMap<>();

    private static TelephonyServer instance;
    private final HttpsServer server;
    private final List<Object[]> routes = new CopyOnWriteArrayList<>();

    private TelephonyServer(HttpsServer server) {
        this.server = server;
        configure();
        // Mobile configuration: the newer path has no user in it, the 3.4 path names the user.
        handle("GET", "/api/mobile/config", r -> Reply.json(mobileConfig(r, null)));
        handle("GET", "/api/config/user/{domain}/{user}", r -> {
            User user = users.get(r.vars.get("user") + "@" + r.vars.get("domain"));
            return user == null ? Reply.status(404) : Reply.json(mobileConfig(r, user));
        });
        // VoIP settings of one SIP instance: stored from the body, answered with what is stored.
        handle("PUT", "/api/mobile/voip/settings/{instance}", this::putVoipSettings);
        handle("GET", "/api/mobile/voip/settings/{instance}", r -> {
            JSONObject settings = sipInstances.get(r.vars.get("instance"));
            return settings == null ? Reply.status(404) : Reply.json(publicSettings(settings));
        });
        // Withdraws an offered call from one SIP instance (the app declines a push call it can't take).
        handle("DELETE", "/api/calls/{callId}/mvoip/sip-instances/{instance}", r -> {
            Set<String> offered = offeredCalls.get(r.vars.get("callId"));
            if (offered == null || !offered.remove(r.vars.get("instance"))) return Reply.status(404);
            if (offered.isEmpty()) offeredCalls.remove(r.vars.get("callId"));
            return Reply.status(204);
        });

        // Collaboration (rooms, chat, meetings): the chat account's credentials of a signed-in user,
        // and the organisations linked for collaboration.
        handle("GET", "/api/collaboration/{domain}/{user}", r -> {
            JSONObject feature = features.get("collaboration");
            if (feature == null || !feature.optBoolean("enabled")) return Reply.status(403);
            if (!users.containsKey(r.vars.get("user") + "@" + r.vars.get("domain"))) return Reply.status(404);
            JSONObject credentials = new JSONObject(collaborationAccount.toString());
            credentials.put("linkedOrganisations", new JSONArray(linkedOrganisations));
            return Reply.json(credentials);
        });
        // A new room (binder) of the user on the chat service, with the participants invited.
        handle("POST", "/api/collaboration/{domain}/{user}/binder", r -> {
            String me = r.vars.get("user") + "@" + r.vars.get("domain");
            if (!users.containsKey(me)) return Reply.status(404);
            JSONObject body = r.json();
            String name = body.optString("name").trim();
            if (name.isEmpty()) return Reply.json(object("message", "A name is required"));
            com.belrazo.sdk.common.impl.ChatService chats = com.belrazo.sdk.common.impl.ChatService.get();
            String chatId = chats.createGroupChat(me, name).getId();
            JSONArray participants = body.optJSONArray("participants");
            List<String> invited = new ArrayList<>();
            for (int i = 0; participants != null && i < participants.length(); i++) invited.add(participants.getString(i));
            if (!invited.isEmpty()) chats.inviteMembers(me, chatId, collaborationAccount.getString("orgId"), invited);
            return Reply.json(object("data", object("binder_id", chatId)));
        });
        // Events (enhanced conferences) of the ticket's user: those the user organises or is invited to.
        handle("GET", "/api/event/v1", r -> {
            String me = sessions.get(r.ticket());
            if (me == null) return Reply.status(401);
            JSONArray mine = new JSONArray();
            for (JSONObject event : events.values()) {
                if (involves(event, me)) mine.put(event);
            }
            return Reply.json(object("events", mine));
        });
        handle("POST", "/api/event/v1", r -> {
            String me = sessions.get(r.ticket());
            if (me == null) return Reply.status(401);
            JSONObject event = r.json();
            String start = event.optString("dateTimeStart"), end = event.optString("dateTimeEnd");
            if (event.optString("name").trim().isEmpty() || start.isEmpty() || end.isEmpty() || start.compareTo(end) >= 0) {
                return Reply.status(400);
            }
            int id = nextEventId.incrementAndGet();
            User organizer = users.get(me);
            String[] names = organizer == null ? new String[] {me, ""} : (organizer.displayName + " ").split(" ", 2);
            event.put("id", id);
            event.put("organizer", object("id", me, "firstName", names[0], "lastName", names[1].trim(), "email", me));
            event.put("pincode", String.format(Locale.ROOT, "%06d", id * 7919 % 1000000));
            if (!event.has("participants")) event.put("participants", new JSONArray());
            if (!event.has("webmeetAllowed")) {
                JSONObject collaboration = features.get("collaboration");
                event.put("webmeetAllowed", collaboration != null && collaboration.optBoolean("enabled"));
            }
            events.put(String.valueOf(id), event);
            return Reply.json(event);
        });
        handle("GET", "/api/event/v1/{id}", r -> {
            String me = sessions.get(r.ticket());
            JSONObject event = events.get(r.vars.get("id"));
            if (me == null) return Reply.status(401);
            return event == null || !involves(event, me) ? Reply.status(404) : Reply.json(event);
        });
        // The event's web meeting: started on the chat service the first time, then the same meet.
        handle("GET", "/api/event/v1/{id}/webmeet", r -> {
            String me = sessions.get(r.ticket());
            JSONObject event = events.get(r.vars.get("id"));
            if (me == null) return Reply.status(401);
            if (event == null || !involves(event, me)) return Reply.status(404);
            if (!event.optBoolean("webmeetAllowed")) return Reply.status(403);
            if (event.optString("belrazoMeetId").isEmpty()) {
                List<String> invitees = new ArrayList<>();
                JSONArray participants = event.optJSONArray("participants");
                for (int i = 0; participants != null && i < participants.length(); i++) invitees.add(participants.getJSONObject(i).optString("id"));
                com.belrazo.sdk.common.impl.ChatService chats = com.belrazo.sdk.common.impl.ChatService.get();
                String binderId = event.optString("belrazoBinderId", null);
                event.put("belrazoMeetId", chats.createMeet(event.getJSONObject("organizer").getString("id"), event.getString("name"),
                        binderId == null || binderId.isEmpty() ? null : binderId, invitees).id);
            }
            return Reply.json(object("code", "RESPONSE_SUCCESS", "data", object("id", event.getString("belrazoMeetId"))));
        });
        handle("DELETE", "/api/event/v1/{id}", r -> {
            String me = sessions.get(r.ticket());
            JSONObject event = events.get(r.vars.get("id"));
            if (me == null) return Reply.status(401);
            if (event == null) return Reply.status(404);
            if (!me.equals(event.getJSONObject("organizer").optString("id"))) return Reply.status(403);
            events.remove(r.vars.get("id"));
            return Reply.status(204);
        });
    }

    /** Which user each ticket belongs to ("user@domain"), as the server knows from the device's activation. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Events by id (the JSON the events API answers). */
    public final Map<String, JSONObject> events = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger nextEventId = new java.util.concurrent.atomic.AtomicInteger();

    private static boolean involves(JSONObject event, String user) throws JSONException {
        JSONObject organizer = event.optJSONObject("organizer");
        if (organizer != null && user.equals(organizer.optString("id"))) return true;
        JSONArray participants = event.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            if (user.equals(participants.getJSONObject(i).optString("id"))) return true;
        }
        return false;
    }

    /** The organisation's chat account (clientId, clientSecret, orgId, mode, appUrl, wssUrl, apiUrl, jsUrl). */
    public final JSONObject collaborationAccount = object("clientId", "evrizo-mobile", "clientSecret", "collaboration-secret",
            "orgId", "org-example", "mode", "production", "appUrl", "https://chat.example.org", "wssUrl", "wss://chat.example.org",
            "apiUrl", "https://chat.example.org/api", "jsUrl", "https://chat.example.org/js");
    /** Organisations linked for collaboration: each {"domain", "orgId"}. */
    public final List<JSONObject> linkedOrganisations = new CopyOnWriteArrayList<>();

    /** The organisation's starting configuration. */
    private void configure() {
        for (String on : new String[] {"commLog", "acdAttendantGroups", "mobileVoIP", "scheduledPresence",
                "presenceUntilNextWorkingDay", "availabilityOverride", "diversion", "activityDiversion", "contactStatus",
                "conference", "directoryFields", "httpInitiatedTransfer", "contactScheduledPresence", "outboundCallerId",
                "groupsCallLog", "groupsCallLogv2", "downloadVoiceMail", "groups", "mobileVoIPSettings", "callRecordingControl",
                "updateUserPhoto", "conferenceEnhanced", "linksAPI"}) {
            feature(on, true, null);
        }
        for (String off : new String[] {"federatedQueues", "collaboration", "cyriTecCollaboration", "linkedOrgCollaboration",
                "cardDav", "cardDavConfig", "ctiv5", "userDefinedDiversion"}) {
            feature(off, false, null);
        }
        feature("mobileTransferType", true, "ATTENDED_TRANSFER");
        activity("available", true, "Available", "Beschikbaar");
        activity("meeting", false, "In a meeting", "In vergadering");
        activity("lunch", false, "At lunch", "Lunchpauze");
        activity("away", false, "Away", "Afwezig");
        activity("holiday", false, "On holiday", "Met vakantie");
        roles.add(object("id", "office", "name", "Office"));
        roles.add(object("id", "mobile", "name", "Mobile"));
        answerPlaces.add(object("id", "desk", "name", "Desk phone"));
        answerPlaces.add(object("id", "mobile", "name", "Mobile"));
        answerPlaces.add(object("id", "app", "name", "App"));
        directoryFields.add(object("id", "department", "label", "Department"));
        directoryFields.add(object("id", "location", "label", "Location"));
        emergencyNumbers.addAll(Arrays.asList("112", "911"));
    }

    /** Sets one feature of the organisation's configuration. */
    public void feature(String name, boolean enabled, String value) {
        features.put(name, object("name", name, "enabled", enabled, "value", value));
    }

    private void activity(String id, boolean available, String en, String nl) {
        activities.add(object("id", id, "available", available, "en", en, "nl", nl));
    }

    /** Adds a user to the directory. */
    public User addUser(String userId, String domain, String displayName, String phoneNumber) {
        User user = new User(userId, domain, displayName, phoneNumber);
        users.put(userId + "@" + domain, user);
        return user;
    }

    /** Offers a VoIP call to the SIP instances registered for incoming calls (as the server does before it pushes). */
    public Set<String> offerCall(String callId) {
        Set<String> targets = ConcurrentHashMap.newKeySet();
        for (Map.Entry<String, JSONObject> e : sipInstances.entrySet()) {
            if (!e.getValue().optBoolean("disable-incoming-voip-call")) targets.add(e.getKey());
        }
        offeredCalls.put(callId, targets);
        return targets;
    }

    /**
     * The mobile configuration: the features the client lists in X-Evrizo-Supported (all when it
     * lists none), activity names in the "lang" asked for, and the user's own fields when known.
     */
    private JSONObject mobileConfig(Request r, User user) throws JSONException {
        String supportedHeader = r.headers.get("x-evrizo-supported");
        Set<String> supported = supportedHeader == null ? null : new HashSet<>(Arrays.asList(supportedHeader.split("\\s*,\\s*")));
        JSONArray featureList = new JSONArray();
        for (JSONObject f : features.values()) {
            if (supported == null || supported.contains(f.getString("name"))) featureList.put(f);
        }
        String lang = r.query.containsKey("lang") ? r.query.get("lang").toLowerCase(Locale.ROOT) : "en";
        JSONArray activityList = new JSONArray();
        for (JSONObject a : activities) {
            activityList.put(object("id", a.getString("id"), "name", a.optString(lang, a.getString("en")),
                    "available", a.getBoolean("available")));
        }
        JSONObject userConfig = object("sms-allowed", smsAllowed, "activities", activityList,
                "roles", new JSONArray(roles), "answerplaces", new JSONArray(answerPlaces), "fields", new JSONArray(directoryFields));
        JSONObject config = object("features", object("feature", featureList), "userconfig", userConfig,
                "emergency-number", new JSONArray(emergencyNumbers), "callControlPrefix", callControlPrefix,
                "serverVersion", serverVersion);
        for (Map.Entry<String, String> link : links.entrySet()) config.put(link.getKey(), link.getValue());
        if (user != null) {
            config.put("userId", user.userId).put("domain", user.domain).put("displayName", user.displayName)
                    .put("phoneNumber", user.phoneNumber);
        }
        return config;
    }

    /**
     * Stores the instance's push URI and whether it takes incoming VoIP calls. Users without mobile
     * VoIP have no VoIP settings (404).
     */
    private Reply putVoipSettings(Request r) throws JSONException {
        JSONObject mobileVoip = features.get("mobileVoIP");
        if (mobileVoip == null || !mobileVoip.getBoolean("enabled")) return Reply.status(404);
        JSONObject body = r.json();
        if (!body.has("pn-uri") || !body.has("disable-incoming-voip-call")) return Reply.status(400);
        JSONObject settings = object("pn-uri", body.getString("pn-uri"),
                "disable-incoming-voip-call", body.getBoolean("disable-incoming-voip-call"));
        sipInstances.put(r.vars.get("instance"), settings);
        return Reply.json(publicSettings(settings));
    }

    private static JSONObject publicSettings(JSONObject settings) throws JSONException {
        return object("pn-uri", settings.getString("pn-uri"),
                "disable-incoming-voip-call", settings.getBoolean("disable-incoming-voip-call"));
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---- Serving ----

    /** Registers an endpoint: method and a path pattern whose {name} segments become variables. */
    public void handle(String method, String pattern, Endpoint endpoint) {
        routes.add(new Object[] {method, split(pattern), endpoint});
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            Request request = new Request(exchange.getRequestMethod(), rawPath, read(exchange.getRequestBody()));
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    request.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            reply = route(request);
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        if (body.length > 0) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** 401 without a bearer ticket; 404 for an unknown path, 405 for a known path with another method. */
    private Reply route(Request request) throws Exception {
        if (request.ticket().isEmpty()) return Reply.status(401);
        List<String> path = split(request.path);
        boolean pathKnown = false;
        for (Object[] route : routes) {
            @SuppressWarnings("unchecked") List<String> pattern = (List<String>) route[1];
            if (pattern.size() != path.size()) continue;
            Map<String, String> vars = new LinkedHashMap<>();
            boolean match = true;
            for (int i = 0; i < path.size() && match; i++) {
                String p = pattern.get(i);
                if (p.startsWith("{") && p.endsWith("}")) vars.put(p.substring(1, p.length() - 1), decode(path.get(i)));
                else match = p.equals(path.get(i));
            }
            if (!match) continue;
            pathKnown = true;
            if (!route[0].equals(request.method)) continue;
            request.vars.putAll(vars);
            return ((Endpoint) route[2]).serve(request);
        }
        return Reply.status(pathKnown ? 405 : 404);
    }

    private static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        return segments;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- Start ----

    /** Starts the one server of this process (or returns it when running). */
    public static synchronized TelephonyServer start() {
        if (instance != null) return instance;
        try {
            char[] password = "stand-in".toCharArray();
            File dir = Files.createTempDirectory("telephony-server").toFile();
            File keys = new File(dir, "server.p12");
            File trust = new File(dir, "trust.p12");
            File cert = new File(dir, "server.cer");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", new String(password), "-keypass", new String(password));
            keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", new String(password),
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trust.getPath(), "-storepass", new String(password));
            // The app's HTTP client trusts what the process trusts.
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            instance = new TelephonyServer(https);
            https.createContext("/", instance::serve);
            https.start();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("the telephony server stand-in did not start", e);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(p.getInputStream());
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + output);
    }

    /** The value for the ServerAddress setting, e.g. "https://127.0.0.1:43210". */
    public String getAddress() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "127.0.0.1:port": the sign-in screen's "host" extra, to which it adds "https://". */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }
}
