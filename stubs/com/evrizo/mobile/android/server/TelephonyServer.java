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
 * the VoIP calls offered to those instances, the callback calls asked for and the HTTP transfers
 * of the user's cellular call. Each endpoint works from the request it gets.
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
        /** Every value of each query parameter, for the ones that repeat (type=A&type=B). */
        public final Map<String, List<String>> queryValues = new LinkedHashMap<>();
        /** Header names in lower case. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        /** The body's bytes as sent (for bodies that are not text, such as an image). */
        public byte[] raw;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }

        /**
         * The bearer ticket of the Authorization header, else the "t" query parameter (links the
         * server hands out, such as a voicemail's callback URL, carry the ticket there); "" when
         * there is none.
         */
        public String ticket() {
            String auth = headers.get("authorization");
            if (auth != null && auth.startsWith("Bearer ")) return auth.substring(7).trim();
            String t = query.get("t");
            return t == null ? "" : t;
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

        /** Set for a reply that stays open and writes its body as it comes (server-sent events). */
        public Streamer stream;

        public static Reply stream(Streamer stream) {
            Reply reply = new Reply(200, "");
            reply.stream = stream;
            return reply;
        }

        /** Set for a reply whose body is bytes of its own content type (an image). */
        public byte[] bytes;
        public String contentType;

        public static Reply bytes(String contentType, byte[] bytes) {
            Reply reply = new Reply(200, "");
            reply.bytes = bytes;
            reply.contentType = contentType;
            return reply;
        }
    }

    /** Writes an open reply's body until the client goes away. */
    public interface Streamer {
        void write(OutputStream out) throws IOException, InterruptedException, JSONException;
    }

    /** A user of the directory. */
    public static final class User {
        public final String userId;
        public final String domain;
        public final String displayName;
        public final String phoneNumber;
        /** Has the chat (collaboration) capability: listed as one who can be invited to a chat. */
        public boolean collaboration;
        /** The capabilities of the user's presence as the app reads them: MESSAGE, SMS, and FULL_COLLABORATION with collaboration. */
        public final Set<String> capabilities = new java.util.LinkedHashSet<>();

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
    /** legalUrl, privacyUrl, ucAnalyticsPortalUrl, cardDAVUrl; adminPortalUrl (a link by id only). */
    public final Map<String, String> links = new ConcurrentHashMap<>();
    public volatile String callControlPrefix = "";
    public volatile String serverVersion = "3.5";
    public volatile boolean smsAllowed = true;
    /** "user@domain" to user. */
    public final Map<String, User> users = new ConcurrentHashMap<>();

    // ---- State the endpoints keep ----
    /** SIP instance id to its VoIP settings ("pn-uri", "disable-incoming-voip-call"). */
    public final Map<String, JSONObject> sipInstances = new ConcurrentHashMap<>();
    /** The organisation's address book settings for the phone's contact sync (orgId, username, syncConfigType). */
    public volatile JSONObject addressBook = object("orgId", 1, "username", "", "syncConfigType", "OFF");
    /** Call id to the SIP instances the call is still offered to. */
    public final Map<String, Set<String>> offeredCalls = new ConcurrentHashMap<>();
    /** Callback calls asked for: id, user ("user@domain"), destination, state. */
    public final List<JSONObject> callbackCalls = new CopyOnWriteArrayList<>();
    /** Every HTTP transfer asked for (id, user, destination, transferType, state), and the attended ones in progress by user. */
    public final List<JSONObject> transferLog = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> transfers = new ConcurrentHashMap<>();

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

        // ---- Contacts: the directory search, each user's contact list (favourites and statuses),
        // personal contacts, pings, and a contact's details and vCard ----
        handle("GET", "/api/contacts/list/{domain}/{user}", r -> Reply.json(contactList(owner(r), r.query.get("query"))));
        handle("PUT", "/api/contacts/list/{domain}/{user}/{id}", r -> {
            if (directoryContact(owner(r), r.vars.get("id")) == null) return Reply.status(404);
            listOf(owner(r)).put(r.vars.get("id"), "FAVORITE");
            return Reply.json(new JSONObject());
        });
        handle("DELETE", "/api/contacts/list/{domain}/{user}/{id}", r -> {
            String id = r.vars.get("id");
            boolean removed = listOf(owner(r)).remove(id) != null;
            removed |= personalOf(owner(r)).remove(id) != null;
            return Reply.status(removed ? 204 : 404);
        });
        // A contact's status on the user's list: FAVORITE, CONTACT, VIP or BLOCKED.
        handle("POST", "/api/contacts/update/{domain}/{user}/{id}", r -> {
            String id = r.vars.get("id");
            String status = r.json().optString("contactStatus", "");
            if (directoryContact(owner(r), id) == null || status.isEmpty()) return Reply.status(status.isEmpty() ? 400 : 404);
            listOf(owner(r)).put(id, status);
            return Reply.json(directoryContact(owner(r), id));
        });
        handle("DELETE", "/api/buddy_list/{domain}/{user}/{id}", r ->
                Reply.status(listOf(owner(r)).remove(r.vars.get("id")) != null ? 204 : 404));
        handle("POST", "/api/buddy_list/{domain}/{user}/{id}", r -> {
            if (directoryContact(owner(r), r.vars.get("id")) == null) return Reply.status(404);
            pings.add(owner(r) + " " + r.vars.get("id"));
            return Reply.json(new JSONObject());
        });
        handle("POST", "/api/personal_contacts/user/{domain}/{user}", this::addPersonalContact);
        handle("DELETE", "/api/personal_contacts/user/{domain}/{user}/{id}", r ->
                Reply.status(personalOf(owner(r)).remove(r.vars.get("id")) != null ? 204 : 404));
        // A contact's details carry the asking user's list status (the ticket's user, when known).
        handle("GET", "/api/contacts/info/{domain}/{id}", r -> {
            JSONObject contact = directoryContact(sessions.get(r.ticket()), r.vars.get("id"));
            return contact == null ? Reply.status(404) : Reply.json(contact);
        });
        handle("GET", "/api/contacts/info/{domain}/{id}/{part}", r -> {
            JSONObject contact = directoryContact(null, r.vars.get("id"));
            if (contact == null) return Reply.status(404);
            switch (r.vars.get("part")) {
                case "vcard": return Reply.json(vcard(contact));
                case "presence": return Reply.json(presence(r.vars.get("id")));
                case "image": {
                    byte[] photo = photos.get(r.vars.get("id"));
                    return photo == null ? Reply.status(404) : Reply.bytes("image/jpeg", photo);
                }
                default: return Reply.status(404);
            }
        });
        // ---- Groups area: the user's ACD distribution groups, agents' log-in state ----
        handle("GET", "/api/user/acd-attendant-group/{domain}/{user}", r -> {
            JSONArray list = new JSONArray();
            for (Integer id : acdGroups.keySet()) {
                JSONObject group = acdGroup(id, memberKey(r), false);
                if (group != null) list.put(group);
            }
            return Reply.json(object("groups", list));
        });
        // The group call log: pages by filter with the counts of the whole filter, assigned calls, assignments
        // (before the group path, which would take "calllog" for a group id).
        handle("GET", "/api/user/acd-attendant-group/{domain}/{user}/calllog", this::groupCallLog);
        handle("GET", "/api/user/acd-attendant-group/{domain}/{user}/calllog/assigned", this::groupCallLog);
        handle("PUT", "/api/user/acd-attendant-group/{domain}/{user}/calllog/{logId}/assignment", this::assignGroupCall);
        handle("GET", "/api/user/acd-attendant-group/{domain}/{user}/{groupId}", r -> {
            JSONObject group = acdGroup(Integer.valueOf(r.vars.get("groupId")), memberKey(r), false);
            return group == null ? Reply.status(404) : Reply.json(group);
        });
        handle("PUT", "/api/user/acd-attendant-group/{domain}/{user}/{groupId}/login", r -> agentState(r, true));
        handle("PUT", "/api/user/acd-attendant-group/{domain}/{user}/{groupId}/logout", r -> agentState(r, false));
        handle("GET", "/api/user/distgroup/{domain}/{groupId}", r -> {
            JSONObject group = acdGroup(Integer.valueOf(r.vars.get("groupId")), null, true);
            return group == null ? Reply.status(404) : Reply.json(group);
        });

        // ---- History area: the user's recorded calls in progress and their recording actions ----
        handle("GET", "/api/call/recording/{domain}/{user}/list", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject recording : recordings.values()) {
                if (recording.getString("owner").equals(memberKey(r))) list.put(recordingJson(recording));
            }
            return Reply.json(object("callRecordings", list));
        });
        handle("POST", "/api/call/recording/{domain}/{user}/update/{id}", this::recordingAction);
        // ---- History area (communication history): the user's log of calls, voicemails, recordings and faxes ----
        // GET answers {"items":[...]} newest first, of the asked types, older than "before", at most "count".
        handle("GET", "/api/communicationlog/{domain}/{user}", r -> {
            List<String> types = r.queryValues.getOrDefault("type", new ArrayList<>());
            String before = r.query.get("before");
            int count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count")) : Integer.MAX_VALUE;
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject item : historyOf(owner(r))) {
                if (!types.isEmpty() && !types.contains(item.getString("type"))) continue;
                if (before != null && item.getString("startTime").compareTo(before) >= 0) continue;
                page.add(item);
            }
            page.sort((a, b) -> b.optString("startTime").compareTo(a.optString("startTime")));
            JSONArray items = new JSONArray();
            for (JSONObject item : page.subList(0, Math.min(count, page.size()))) items.put(item);
            return Reply.json(object("items", items));
        });
        handle("PUT", "/api/communicationlog/{domain}/{user}/seen", r -> {
            String type = r.query.get("type");
            for (JSONObject item : historyOf(owner(r))) {
                if (type == null || type.equals(item.getString("type"))) item.put("seen", true);
            }
            return Reply.status(204);
        });
        handle("PUT", "/api/communicationlog/{domain}/{user}/{id}/played", r -> {
            JSONObject item = historyItem(owner(r), r.vars.get("id"));
            if (item == null) return Reply.status(404);
            item.put("played", true);
            return Reply.status(204);
        });
        handle("DELETE", "/api/communicationlog/{domain}/{user}/{id}", r -> {
            JSONObject item = historyItem(owner(r), r.vars.get("id"));
            if (item == null) return Reply.status(404);
            historyOf(owner(r)).remove(item);
            return Reply.status(204);
        });
        // A voicemail's callback URL: the server rings the user back, then connects the voicemail's caller.
        handle("POST", "/api/communicationlog/{domain}/{user}/{id}/callback", r -> {
            JSONObject item = historyItem(owner(r), r.vars.get("id"));
            if (item == null || !"VOICEMAIL".equals(item.getString("type"))) return Reply.status(404);
            JSONObject call = object("id", "cb-" + (callbackCalls.size() + 1), "user", owner(r),
                    "destination", item.getString("number"), "state", "ringing-user", "voicemail", item.getString("id"));
            callbackCalls.add(call);
            return Reply.json(call);
        });
        // Deletes every item of the given types; without a type nothing is deleted.
        handle("DELETE", "/api/communicationlog/{domain}/{user}", r -> {
            List<String> types = r.queryValues.get("type");
            if (types == null || types.isEmpty()) return Reply.status(400);
            historyOf(owner(r)).removeIf(item -> types.contains(item.optString("type")));
            return Reply.status(204);
        });
        // ---- Calls: callback calls ----
        // A callback call: the server rings the user back, then connects the destination.
        handle("POST", "/api/calls/{domain}/{user}/callback", r -> {
            String destination = r.query.get("destination");
            if (destination == null || destination.isEmpty()) return Reply.status(400);
            JSONObject call = object("id", "cb-" + (callbackCalls.size() + 1), "user", r.vars.get("user") + "@" + r.vars.get("domain"),
                    "destination", destination, "state", "ringing-user");
            callbackCalls.add(call);
            return Reply.json(call);
        });
        // HTTP-initiated transfer of the user's cellular call. A blind transfer is done at once; an
        // attended one stays in progress (GET answers it, 404 once there is none) until the user
        // ends the consultation or cancels it (DELETE).
        handle("POST", "/api/calls/{domain}/{user}/transfer", r -> {
            String user = r.vars.get("user") + "@" + r.vars.get("domain");
            String destination = r.query.get("destination");
            String type = r.query.get("transferType");
            if (destination == null || destination.isEmpty() || !("ATTENDED_TRANSFER".equals(type) || "BLIND_TRANSFER".equals(type))) {
                return transferError(400, "calls.transfer.invalid");
            }
            if (transfers.containsKey(user)) return transferError(409, "calls.transfer.already_in_progress");
            boolean blind = "BLIND_TRANSFER".equals(type);
            JSONObject transfer = object("id", "tr-" + (transferLog.size() + 1), "user", user, "destination", destination,
                    "transferType", type, "state", blind ? "transferred" : "consulting");
            transferLog.add(transfer);
            if (!blind) transfers.put(user, transfer);
            return Reply.json(object("transferId", object("id", transfer.getString("id"))));
        });
        handle("GET", "/api/calls/{domain}/{user}/transfer", r -> {
            JSONObject transfer = transfers.get(r.vars.get("user") + "@" + r.vars.get("domain"));
            return transfer == null ? Reply.status(404) : Reply.json(transfer);
        });
        handle("DELETE", "/api/calls/{domain}/{user}/transfer/{id}", r -> {
            String user = r.vars.get("user") + "@" + r.vars.get("domain");
            JSONObject transfer = transfers.get(user);
            if (transfer == null || !transfer.getString("id").equals(r.vars.get("id"))) return Reply.status(404);
            transfers.remove(user);
            transfer.put("state", "cancelled");
            return Reply.status(204);
        });
        // Settings area: the address book settings the phone's contact sync follows (GET, PUT replaces them).
        handle("GET", "/api/mobile/v1/addressbook/", r -> Reply.json(addressBook));
        handle("PUT", "/api/mobile/v1/addressbook/", r -> {
            JSONObject settings = r.json();
            String type = settings.optString("syncConfigType", "");
            if (!Arrays.asList("OFF", "FAVOURITES", "ALL").contains(type)) return Reply.status(400);
            addressBook = settings;
            return Reply.json(addressBook);
        });
        // The user's external links by id (linksAPI): "uc-analytics" is links' ucAnalyticsPortalUrl and
        // "admin-portal" its adminPortalUrl; an id is listed while links has its URL, and resolves to
        // that URL for the user (with a "user" parameter).
        Map<String, String> linkKeys = Map.of("uc-analytics", "ucAnalyticsPortalUrl", "admin-portal", "adminPortalUrl");
        handle("GET", "/api/config/v1/user/links/{domain}/{user}", r -> {
            JSONArray ids = new JSONArray();
            for (Map.Entry<String, String> link : linkKeys.entrySet()) if (links.containsKey(link.getValue())) ids.put(link.getKey());
            return Reply.json(object("linkIds", ids));
        });
        handle("GET", "/api/config/v1/user/links/{domain}/{user}/{id}", r -> {
            String url = links.get(linkKeys.getOrDefault(r.vars.get("id"), ""));
            return url == null ? Reply.status(404) : Reply.json(object("linkId", r.vars.get("id"),
                    "url", url + (url.contains("?") ? "&" : "?") + "user=" + r.vars.get("user") + "@" + r.vars.get("domain")));
        });
        // Presence area: own and contacts' presence.
        presenceEndpoints();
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
            if (body.optBoolean("stream")) {
                // A stream carries the tag of the app's own stream record (MeetItemRecord.createStreamBinder).
                JSONObject tag = app.chat.settings.MeetItemRecord.createStreamBinder(name).toJson().getJSONArray("tags").getJSONObject(0);
                chats.chatData(chatId).tags.put(tag.getString("name"), tag.getString("value"));
                chats.touch(chatId);
            }
            return Reply.json(object("data", object("binder_id", chatId)));
        });
        // Participants invited by the user into a room of theirs.
        handle("POST", "/api/collaboration/{domain}/{user}/binder/{chat}/participants", r -> {
            String me = r.vars.get("user") + "@" + r.vars.get("domain");
            if (!users.containsKey(me)) return Reply.status(404);
            JSONArray participants = r.json().optJSONArray("participants");
            List<String> invited = new ArrayList<>();
            for (int i = 0; participants != null && i < participants.length(); i++) invited.add(participants.getString(i));
            com.belrazo.sdk.common.impl.ChatService.get().inviteMembers(me, r.vars.get("chat"), collaborationAccount.getString("orgId"), invited);
            return Reply.json(object("data", object("binder_id", r.vars.get("chat"))));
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
            // A field sent as null is a field not given.
            List<String> nulls = new ArrayList<>();
            for (java.util.Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (event.isNull(key)) nulls.add(key);
            }
            for (String key : nulls) event.remove(key);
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
        // The organiser's edit of an event: the sent fields replace the event's; its id, organiser,
        // PIN code and meeting stay the server's.
        handle("PUT", "/api/event/v1/{id}", r -> {
            int refused = organiserRefusal(r);
            if (refused != 0) return Reply.status(refused);
            JSONObject kept = events.get(r.vars.get("id"));
            JSONObject event = r.json();
            String start = event.optString("dateTimeStart"), end = event.optString("dateTimeEnd");
            if (event.optString("name").trim().isEmpty() || start.isEmpty() || end.isEmpty() || start.compareTo(end) >= 0) {
                return Reply.status(400);
            }
            for (String key : new String[] {"id", "organizer", "pincode", "webmeetAllowed", "belrazoMeetId"}) {
                if (kept.has(key)) event.put(key, kept.get(key));
            }
            events.put(r.vars.get("id"), event);
            return Reply.json(event);
        });
        handle("DELETE", "/api/event/v1/{id}", r -> {
            int refused = organiserRefusal(r);
            if (refused != 0) return Reply.status(refused);
            events.remove(r.vars.get("id"));
            return Reply.status(204);
        });
        // Presence menu and diversion area: diversion number, forwarding rules, activity diversion
        // mappings, presence shortcuts and the outbound caller id.
        presenceMenuEndpoints();
        // Profile area: the user's own directory fields and photo.
        profileEndpoints();
        // ---- History area (legacy IM): the event channel's long poll ----
        handle("PUT", "/api/eventchannel/{domain}/{user}", this::eventChannelPoll);
    }

    // ---- Presence area: presence documents ----
    /** "user@domain" to its presence document {activity: {id, expiration, available}, note, role}. */
    public final Map<String, JSONObject> presences = new ConcurrentHashMap<>();

    /** "user@domain" to its scheduled presence events, each with its "presenceId". */
    public final Map<String, List<JSONObject>> scheduledPresence = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger nextPresenceId = new java.util.concurrent.atomic.AtomicInteger(1);

    /** A user's scheduled presence events (created empty). */
    public List<JSONObject> scheduledPresence(String userAddress) {
        return scheduledPresence.computeIfAbsent(userAddress, a -> new CopyOnWriteArrayList<>());
    }

    /** A user's presence; a user who never set one is available, with no note and no role. */
    public JSONObject presence(String userAddress) {
        return presences.computeIfAbsent(userAddress,
                a -> object("activity", object("id", "available", "available", true), "note", ""));
    }

    private void presenceEndpoints() {
        // Scheduled presence: the events that overlap [start, end]; add, replace and delete by presenceId.
        handle("GET", "/api/contacts/info/{domain}/{id}/presence/events", r -> {
            if (!users.containsKey(r.vars.get("id"))) return Reply.status(404);
            JSONArray list = new JSONArray();
            for (JSONObject e : scheduledPresence(r.vars.get("id"))) {
                if (overlaps(e, r.query.get("start"), r.query.get("end"))) list.put(e);
            }
            return Reply.json(object("presence", list));
        });
        handle("POST", "/api/contacts/info/{domain}/{id}/presence/events", r -> {
            if (!users.containsKey(r.vars.get("id"))) return Reply.status(404);
            JSONObject event = r.json();
            if (!validEvent(event)) return Reply.status(400);
            event.put("presenceId", "p" + nextPresenceId.getAndIncrement()).put("modifiable", true).put("deleted", false).put("source", "INTERNAL");
            scheduledPresence(r.vars.get("id")).add(event);
            return new Reply(201, event.toString());
        });
        handle("PUT", "/api/contacts/info/{domain}/{id}/presence/events/{presenceId}", r -> {
            List<JSONObject> events = scheduledPresence(r.vars.get("id"));
            JSONObject event = r.json();
            if (!validEvent(event)) return Reply.status(400);
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getString("presenceId").equals(r.vars.get("presenceId"))) {
                    event.put("presenceId", r.vars.get("presenceId")).put("modifiable", true).put("deleted", false);
                    events.set(i, event);
                    return Reply.json(event);
                }
            }
            return Reply.status(404);
        });
        handle("DELETE", "/api/contacts/info/{domain}/{id}/presence/events/{presenceId}", r -> {
            List<JSONObject> events = scheduledPresence(r.vars.get("id"));
            for (JSONObject e : events) {
                if (e.getString("presenceId").equals(r.vars.get("presenceId"))) {
                    events.remove(e);
                    return Reply.status(204);
                }
            }
            return Reply.status(404);
        });
        // Sets what the body names; an activity the organisation does not have is a validation error.
        handle("PUT", "/api/contacts/info/{domain}/{id}/presence", r -> {
            if (!users.containsKey(r.vars.get("id"))) return Reply.status(404);
            JSONObject body = r.json();
            JSONObject current = presence(r.vars.get("id"));
            JSONObject updated = new JSONObject(current.toString());
            if (body.has("activity")) {
                JSONObject activity = body.getJSONObject("activity");
                JSONObject known = null;
                for (JSONObject a : activities) if (a.getString("id").equals(activity.optString("id"))) known = a;
                if (known == null) {
                    return new Reply(400, object("validationResult",
                            object("field", object("name", "activity", "code", "UNKNOWN_ACTIVITY"))).toString());
                }
                String expiration = activity.optString("expiration", "never");
                if ("nextworkingday".equals(expiration)) expiration = nextWorkdayStart();
                updated.put("activity", object("id", known.getString("id"), "available", activity.optBoolean("available", known.getBoolean("available")),
                        "expiration", "never".equals(expiration) ? null : expiration));
            }
            if (body.has("note")) updated.put("note", body.getString("note"));
            if (body.has("role")) updated.put("role", body.getString("role"));
            presences.put(r.vars.get("id"), updated);
            return Reply.json(updated);
        });
    }

    /** "Until next workday" ends at the start (08:00) of the next weekday after today, in the server's zone. */
    private static String nextWorkdayStart() {
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() == java.time.DayOfWeek.SATURDAY || day.getDayOfWeek() == java.time.DayOfWeek.SUNDAY) day = day.plusDays(1);
        return day.atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ---- Profile area: a user's directory field values and photo ----
    /** "user@domain" to field id to {currentValue, requestedValue}; a requested value waits for approval. */
    public final Map<String, Map<String, JSONObject>> fieldValues = new ConcurrentHashMap<>();
    /** "user@domain" to the JPEG bytes of the photo last uploaded. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    /** A user's value of one field (created empty). */
    public JSONObject fieldValue(String userAddress, String fieldId) {
        return fieldValues.computeIfAbsent(userAddress, a -> new ConcurrentHashMap<>())
                .computeIfAbsent(fieldId, f -> new JSONObject());
    }

    /** An administrator approves the user's requested value: it becomes the current one. */
    public void approveField(String userAddress, String fieldId) throws JSONException {
        JSONObject value = fieldValue(userAddress, fieldId);
        if (value.has("requestedValue")) value.put("currentValue", value.remove("requestedValue"));
    }

    /** The organisation's fields with the user's values: {"field": [{id, label, editable, currentValue, requestedValue}]}. */
    private JSONObject fieldsOf(String userAddress) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject f : directoryFields) {
            JSONObject value = fieldValue(userAddress, f.getString("id"));
            list.put(object("id", f.getString("id"), "label", f.optString("label", null),
                    "editable", f.optBoolean("editable", true),
                    "currentValue", value.opt("currentValue"), "requestedValue", value.opt("requestedValue")));
        }
        return object("field", list);
    }

    private void profileEndpoints() {
        handle("GET", "/api/user/info/{domain}/{user}/fields", r -> Reply.json(fieldsOf(owner(r))));
        // A change is asked for with {"requestedValue"}; it waits for approval. Unknown fields are 404, read-only ones 403.
        handle("PUT", "/api/user/info/{domain}/{user}/fields/{id}", r -> {
            JSONObject field = null;
            for (JSONObject f : directoryFields) if (f.getString("id").equals(r.vars.get("id"))) field = f;
            if (field == null) return Reply.status(404);
            if (!field.optBoolean("editable", true)) return Reply.status(403);
            JSONObject body = r.json();
            if (!body.has("requestedValue")) return Reply.status(400);
            fieldValue(owner(r), r.vars.get("id")).put("requestedValue", body.getString("requestedValue"));
            return Reply.json(fieldsOf(owner(r)));
        });
        // The photo: the body is the image itself (image/jpeg).
        handle("PUT", "/api/user/info/{domain}/{user}/photo", r -> {
            if (r.raw == null || r.raw.length == 0 || !String.valueOf(r.headers.get("content-type")).startsWith("image/")) {
                return Reply.status(400);
            }
            photos.put(owner(r), r.raw);
            return Reply.status(204);
        });
    }

    /** An event needs a known activity and a start before its end. */
    private boolean validEvent(JSONObject event) throws JSONException {
        boolean known = false;
        for (JSONObject a : activities) known |= a.getString("id").equals(event.optString("activity"));
        java.time.OffsetDateTime start = isoTime(event.optString("dt-start", null));
        java.time.OffsetDateTime end = isoTime(event.optString("dt-end", null));
        return known && start != null && end != null && start.isBefore(end);
    }

    private static boolean overlaps(JSONObject event, String from, String to) {
        java.time.OffsetDateTime start = isoTime(event.optString("dt-start", null));
        java.time.OffsetDateTime end = isoTime(event.optString("dt-end", null));
        java.time.OffsetDateTime rangeStart = isoTime(from);
        java.time.OffsetDateTime rangeEnd = isoTime(to);
        return (rangeEnd == null || start.isBefore(rangeEnd)) && (rangeStart == null || end.isAfter(rangeStart));
    }

    /** ISO 8601 with an offset ("2026-12-01T09:00:00+01:00" or "...+0100" or "...Z"); null when absent or unreadable. */
    private static java.time.OffsetDateTime isoTime(String value) {
        if (value == null || value.isEmpty()) return null;
        String v = value.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            return java.time.OffsetDateTime.parse(v);
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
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

    // ---- Contacts ----
    /** Owner ("user@domain") to the ids on that user's contact list and their status (FAVORITE, VIP, BLOCKED, ...). */
    public final Map<String, Map<String, String>> contactLists = new ConcurrentHashMap<>();
    /** Owner to that user's personal contacts by id, as stored from the posted body. */
    public final Map<String, Map<String, JSONObject>> personalContacts = new ConcurrentHashMap<>();
    /** "owner contactId" of each ping sent. */
    public final List<String> pings = new CopyOnWriteArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger personalIds = new java.util.concurrent.atomic.AtomicInteger();
    /** A user ("user@domain") to the right others have on that user's presence (NONE, READ, WRITE); READ when unset. */
    public final Map<String, String> presenceAccess = new ConcurrentHashMap<>();

    // ---- History area: communication log items by owner ("user@domain") ----
    /** Owner to the items of that user's communication log, as the log endpoints answer them. */
    public final Map<String, List<JSONObject>> communicationLog = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger historyIds = new java.util.concurrent.atomic.AtomicInteger();

    public List<JSONObject> historyOf(String owner) {
        return communicationLog.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>());
    }

    private JSONObject historyItem(String owner, String id) {
        for (JSONObject item : historyOf(owner)) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * Logs an item for the owner: type (INCOMING_CALL, OUTGOING_CALL, MISSED_CALL, VOICEMAIL,
     * RECORDING, FAX), the other party (contactId "" for an external number), its ISO start time
     * and duration in seconds; voicemails and recordings have a media URL, and a voicemail without a
     * callback URL of its own gets the server's.
     */
    public JSONObject addHistoryItem(String owner, String type, String contactId, String number, String displayName,
            String startTime, long duration, String mediaUrl, String callbackUrl) {
        String id = "h" + historyIds.incrementAndGet();
        if ("VOICEMAIL".equals(type) && callbackUrl == null) {
            String[] userAndDomain = owner.split("@");
            callbackUrl = getAddress() + "/api/communicationlog/" + userAndDomain[1] + "/" + userAndDomain[0] + "/" + id + "/callback";
        }
        JSONObject item = object("id", id, "type", type, "contactId", contactId,
                "number", number, "displayName", displayName, "startTime", startTime, "duration", duration,
                "callItemId", "call-" + id, "mediaUrl", mediaUrl == null ? "" : mediaUrl,
                "callbackUrl", callbackUrl == null ? "" : callbackUrl, "played", false, "seen", false, "hidden", false);
        historyOf(owner).add(item);
        return item;
    }

    /** Why an event's change is refused: 401 without a session, 404 for an unknown event, 403 for another user's; 0 for its organiser. */
    private int organiserRefusal(Request r) throws JSONException {
        String me = sessions.get(r.ticket());
        JSONObject event = events.get(r.vars.get("id"));
        if (me == null) return 401;
        if (event == null) return 404;
        return me.equals(event.getJSONObject("organizer").optString("id")) ? 0 : 403;
    }

    private static String owner(Request r) {
        return r.vars.get("user") + "@" + r.vars.get("domain");
    }

    public Map<String, String> listOf(String owner) {
        return contactLists.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
    }

    public Map<String, JSONObject> personalOf(String owner) {
        return personalContacts.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
    }

    /** A directory user as a contact (id "user@domain"), with the owner's list status; null when unknown. */
    private JSONObject directoryContact(String owner, String id) throws JSONException {
        User user = users.get(id);
        if (user == null) return null;
        String[] names = user.displayName.split(" ", 2);
        String status = owner == null ? null : listOf(owner).get(id);
        // The presence the user set (presence area), with the line state the list rows show.
        JSONObject presence = new JSONObject(presence(id).toString()).put("status", "AVAILABLE").put("lineStatus", "NONE")
                .put("idle", false);
        presence.put("available", presence.getJSONObject("activity").getBoolean("available"));
        String access = presenceAccess.getOrDefault(id, "READ");
        // The image flag is the version of the photo the user uploaded (0: none), so a new photo has a new one.
        byte[] photo = photos.get(id);
        presence.put("activityAccess", access).put("futurePresenceAccess", access).put("roleAccess", access).put("noteAccess", access);
        return object("id", id, "firstname", names[0], "lastname", names.length > 1 ? names[1] : "",
                "preferredNumber", user.phoneNumber, "type", "INTERNAL", "inlist", status != null,
                "contactStatus", status, "image", photo == null ? 0 : 1 + Math.floorMod(Arrays.hashCode(photo), 1 << 30), "vcard", 1, "incall", false, "collaboration", user.collaboration,
                "presence", presence.put("capabilities", user.collaboration ? new JSONArray(user.capabilities).put("FULL_COLLABORATION")
                        : new JSONArray(user.capabilities)));
    }

    /**
     * The owner's list (no query), or the users of the owner's domain and the owner's personal
     * contacts whose name or number holds the query.
     */
    private JSONObject contactList(String owner, String query) throws JSONException {
        JSONArray contacts = new JSONArray();
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        String domain = owner.substring(owner.indexOf('@'));
        for (String id : new java.util.TreeSet<>(users.keySet())) {
            if (id.equals(owner) || !id.endsWith(domain)) continue;
            JSONObject c = directoryContact(owner, id);
            boolean match = q.isEmpty() ? c.getBoolean("inlist")
                    : (c.getString("firstname") + " " + c.getString("lastname") + " " + c.getString("preferredNumber"))
                            .toLowerCase(Locale.ROOT).contains(q);
            if (match) contacts.put(c);
        }
        for (JSONObject c : personalOf(owner).values()) {
            String text = (c.optString("firstname") + " " + c.optString("lastname") + " " + c.optString("preferredNumber"))
                    .toLowerCase(Locale.ROOT);
            if (q.isEmpty() || text.contains(q)) contacts.put(c);
        }
        return object("contact", contacts, "query", query);
    }

    /** Stores a personal contact (id "internal-N"); its first (or favourite) number becomes the preferred one. */
    private Reply addPersonalContact(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONArray numbers = body.optJSONArray("phoneNumbers");
        if (!body.has("firstname") && !body.has("lastname") || numbers == null || numbers.length() == 0) return Reply.status(400);
        String id = "internal-" + personalIds.incrementAndGet();
        String preferred = numbers.getJSONObject(0).optString("phoneNumber");
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.getJSONObject(i).optBoolean("preferredNumber")) preferred = numbers.getJSONObject(i).optString("phoneNumber");
        }
        JSONObject contact = object("id", id, "firstname", body.optString("firstname"), "lastname", body.optString("lastname"),
                "company", body.optString("company", null), "preferredNumber", preferred, "type", "PERSONAL",
                "inlist", true, "contactStatus", body.optString("contactStatus", body.optBoolean("favorite") ? "FAVORITE" : null),
                "phoneNumbers", numbers, "image", 0, "vcard", 0);
        personalOf(owner(r)).put(id, contact);
        return Reply.json(contact);
    }

    /** The vCard of a directory contact in the JSON form the app reads. */
    private static JSONObject vcard(JSONObject contact) throws JSONException {
        JSONArray tel = new JSONArray().put(object("value", contact.getString("preferredNumber"),
                "type", new JSONArray().put(object("resource", "work"))));
        return object("Description", object("FN", contact.getString("firstname") + " " + contact.getString("lastname"),
                "N", object("Given", contact.getString("firstname"), "Family", contact.getString("lastname")), "TEL", tel,
                "EMAIL", object("value", contact.getString("id"), "type", object("resource", "work"))));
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

    // ---- History area: recorded calls ----
    /** Recording id to the recorded call: owner, id, callId, displayName, number, contactId, startedAt, recorded (ms before the last resume), resumedAt (0 while paused), isSaved. */
    public final Map<String, JSONObject> recordings = new ConcurrentHashMap<>();
    /** Recording id to how many more actions the recorder refuses (409) while it is still switching. */
    public final Map<String, Integer> recorderBusy = new ConcurrentHashMap<>();

    /** Starts recording a call of the user ("user@domain"), unsaved and running. */
    public void startRecording(String owner, String id, String displayName, String number) {
        long now = System.currentTimeMillis();
        recordings.put(id, object("owner", owner, "id", id, "callId", "call-" + id, "displayName", displayName,
                "number", number, "contactId", "", "deviceType", "desk", "startedAt", now, "recorded", 0L,
                "resumedAt", now, "isSaved", false));
    }

    private static JSONObject recordingJson(JSONObject rec) throws JSONException {
        long now = System.currentTimeMillis();
        boolean paused = rec.getLong("resumedAt") == 0;
        long recorded = rec.getLong("recorded") + (paused ? 0 : now - rec.getLong("resumedAt"));
        boolean saved = rec.getBoolean("isSaved");
        return object("id", rec.getString("id"), "callId", rec.getString("callId"),
                "displayName", rec.getString("displayName"), "number", rec.getString("number"),
                "contactId", rec.getString("contactId"), "deviceType", rec.getString("deviceType"), "isLocalDevice", false,
                "duration", (int) ((now - rec.getLong("startedAt")) / 1000), "recordDuration", (int) (recorded / 1000),
                "isPaused", paused, "isSaved", saved,
                "allowedActions", new JSONArray(Arrays.asList(saved ? "DISCARD" : "SAVE", paused ? "RESUME" : "PAUSE")));
    }

    /** SAVE, DISCARD, PAUSE or RESUME on one of the user's recordings; 409 while the recorder is busy. */
    private Reply recordingAction(Request r) throws JSONException {
        JSONObject rec = recordings.get(r.vars.get("id"));
        if (rec == null || !rec.getString("owner").equals(memberKey(r))) return Reply.status(404);
        Integer busy = recorderBusy.get(rec.getString("id"));
        if (busy != null && busy > 0) {
            recorderBusy.put(rec.getString("id"), busy - 1);
            return Reply.status(409);
        }
        long now = System.currentTimeMillis();
        boolean paused = rec.getLong("resumedAt") == 0;
        String action = r.query.get("action");
        if ("SAVE".equals(action)) rec.put("isSaved", true);
        else if ("DISCARD".equals(action)) rec.put("isSaved", false);
        else if ("PAUSE".equals(action) && !paused) rec.put("recorded", rec.getLong("recorded") + now - rec.getLong("resumedAt")).put("resumedAt", 0L);
        else if ("RESUME".equals(action) && paused) rec.put("resumedAt", now);
        else return Reply.status(400);
        return Reply.json(recordingJson(rec));
    }

    // ---- Calls area (CTI): live calls and their personal recording ----
    /**
     * "user@domain" to call id to the call: its state as the stream sends it (stateToken, callId,
     * userId, remoteParty, status, event, recordable, recording, recordingDuration, actions, ...)
     * plus "recorded" (ms before the last start or resume) and "resumedAt" (0 while not recording).
     */
    public final Map<String, Map<String, JSONObject>> ctiCalls = new ConcurrentHashMap<>();
    /** "user@domain" to its open call state streams, each a queue of states to send. */
    private final Map<String, List<java.util.concurrent.BlockingQueue<String>>> ctiStreams = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger ctiTokens = new java.util.concurrent.atomic.AtomicInteger();

    /** A live, connected call of the user ("user@domain") with someone, recordable and not recorded yet. */
    public JSONObject addCtiCall(String owner, String callId, String displayName, String number) {
        JSONObject call = object("callId", callId, "userId", owner, "conference", false, "conferenceId", "",
                "remoteParty", object("displayName", displayName, "displayNumber", number, "telUri", "tel:" + number,
                        "partyId", number, "type", "CONTACT_ID"),
                "inbound", true, "intruded", false, "status", "ACTIVE", "muted", false,
                "startedAt", System.currentTimeMillis(), "recordable", true, "recording", false, "recorded", 0L, "resumedAt", 0L,
                "externalRecording", false, "externalRecordingDuration", 0, "externalRecordingPaused", false,
                "deviceIds", new JSONArray());
        ctiCalls.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(callId, call);
        ctiChanged(owner, call, null, "START_REC");
        return call;
    }

    /** A call's state as the app reads it. */
    private static JSONObject ctiState(JSONObject call) throws JSONException {
        long now = System.currentTimeMillis();
        long recorded = call.getLong("recorded") + (call.getLong("resumedAt") == 0 ? 0 : now - call.getLong("resumedAt"));
        JSONObject state = new JSONObject(call.toString());
        state.remove("recorded");
        state.remove("resumedAt");
        state.remove("startedAt");
        return state.put("duration", (int) ((now - call.getLong("startedAt")) / 1000)).put("recordingDuration", (int) (recorded / 1000));
    }

    /** The call took a new state: a new token, its event and offered actions, sent to the user's streams. */
    private void ctiChanged(String owner, JSONObject call, String event, String... actions) {
        JSONArray offered = new JSONArray();
        for (String action : actions) offered.put(object("action", action, "deviceIds", new JSONArray()));
        try {
            call.put("stateToken", "s" + ctiTokens.incrementAndGet()).put("event", event == null ? JSONObject.NULL : event).put("actions", offered);
            String state = ctiState(call).toString();
            for (java.util.concurrent.BlockingQueue<String> stream : ctiStreams.getOrDefault(owner, new ArrayList<>())) stream.add(state);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends the user's calls, then each new state, as server-sent events, while the client listens. */
    private Reply ctiCallStates(Request r) {
        String owner = owner(r);
        java.util.concurrent.BlockingQueue<String> queue = new java.util.concurrent.LinkedBlockingQueue<>();
        return Reply.stream(out -> {
            ctiStreams.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>()).add(queue);
            try {
                for (JSONObject call : ctiCalls.getOrDefault(owner, new ConcurrentHashMap<>()).values()) queue.add(ctiState(call).toString());
                while (true) {
                    String state = queue.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                    // A comment line while nothing changes finds out when the client has gone.
                    out.write((state == null ? ":\n\n" : "data: " + state + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } finally {
                ctiStreams.get(owner).remove(queue);
            }
        });
    }

    /**
     * start, stop, pause or resume (an offered action's api value) on the user's call in the state
     * stateToken names: 404 for no such call, 409 when its state has moved on, 400 for an action
     * not offered now.
     */
    private Reply ctiCallAction(Request r) throws JSONException {
        String owner = owner(r);
        JSONObject call = ctiCalls.getOrDefault(owner, new ConcurrentHashMap<>()).get(r.vars.get("callId"));
        if (call == null) return Reply.status(404);
        if (!call.getString("stateToken").equals(r.query.get("stateToken"))) return Reply.status(409);
        String action = r.query.get("action");
        String name = action == null ? "" : action.toUpperCase(Locale.ROOT) + "_REC";
        boolean offered = false;
        JSONArray actions = call.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) offered |= actions.getJSONObject(i).getString("action").equals(name);
        if (!offered) return Reply.status(400);
        long now = System.currentTimeMillis();
        boolean running = call.getLong("resumedAt") != 0;
        if (running) call.put("recorded", call.getLong("recorded") + now - call.getLong("resumedAt")).put("resumedAt", 0L);
        switch (name) {
            case "START_REC":
            case "RESUME_REC":
                call.put("recording", true).put("resumedAt", now);
                ctiChanged(owner, call, "RECORDING_STARTED", "STOP_REC", "PAUSE_REC");
                break;
            case "PAUSE_REC":
                call.put("recording", false);
                ctiChanged(owner, call, null, "STOP_REC", "RESUME_REC");
                break;
            default:
                call.put("recording", false).put("recorded", 0L);
                ctiChanged(owner, call, "RECORDING_STOPPED", "START_REC");
        }
        return Reply.json(ctiState(call));
    }

    // ---- History area (legacy IM): the event channel ----
    /**
     * One client's channel session: its user ("user@domain") and the messages waiting for its next
     * poll, in wire form.
     */
    private static final class ChannelSession {
        final String user;
        final java.util.concurrent.LinkedBlockingQueue<String> outbox = new java.util.concurrent.LinkedBlockingQueue<>();
        /** Counts the session's polls; a poll still held when a newer one arrives is answered at once. */
        final java.util.concurrent.atomic.AtomicInteger polls = new java.util.concurrent.atomic.AtomicInteger();

        ChannelSession(String user) {
            this.user = user;
        }
    }

    /** Seconds a channel session lasts between polls (the Expires of its CONNECTED event). */
    public static final int CHANNEL_SESSION_EXPIRES = 60;
    /** How long a poll is held while nothing is waiting for its session. */
    public volatile long channelPollHoldMs = 20000;
    private final Map<String, ChannelSession> channelSessions = new ConcurrentHashMap<>();
    /** Requests for users without a channel session, delivered when one connects. */
    private final Map<String, List<String>> channelWaiting = new ConcurrentHashMap<>();
    /** Request id to the session that sent it, so the answer goes back there. */
    private final Map<String, String> channelRequests = new ConcurrentHashMap<>();
    /** Every instant message the channel carried: from, to ("user@domain"), body. */
    public final List<JSONObject> instantMessages = new CopyOnWriteArrayList<>();

    /**
     * A poll of the event channel (PUT ?t=ticket[&id=session|&device=...]). The body holds the
     * client's messages; the reply holds the messages for its session. Without a session the poll
     * opens one ("EVENT CONNECTED" with Session-Id and Expires); an unknown session is gone (410).
     * Requests (MESSAGE) go to the target's session, or to all of the target user's sessions, and
     * are answered by the receiving client; other requests (PUBLISH-CAPS, SUBSCRIBE) are answered
     * here with 200.
     */
    private Reply eventChannelPoll(Request r) throws InterruptedException {
        String id = r.query.get("id");
        ChannelSession session;
        StringBuilder reply = new StringBuilder();
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            session = new ChannelSession(owner(r));
            channelSessions.put(id, session);
            reply.append(channelMessage("EVENT CONNECTED", "Session-Id: " + id + "\r\nExpires: " + CHANNEL_SESSION_EXPIRES, ""));
            List<String> waiting = channelWaiting.remove(session.user);
            if (waiting != null) session.outbox.addAll(waiting);
        } else {
            session = channelSessions.get(id);
            if (session == null || !session.user.equals(owner(r))) return Reply.status(410);
        }
        for (String[] message : parseChannelMessages(r.body)) {
            String[] start = message[0].split(" ", 3);
            String messageId = channelHeader(message[1], "Id");
            if ("REQUEST".equals(start[0]) && "MESSAGE".equals(start[1])) {
                String target = start.length > 2 ? start[2] : "";
                String text = message[0] + "\r\n" + message[1] + "\r\n" + message[2];
                channelRequests.put(messageId, id);
                String to = channelUser(target);
                instantMessages.add(object("from", session.user, "to", to, "body", message[2]));
                int gr = target.indexOf(";gr=");
                ChannelSession targetSession = gr < 0 ? null : channelSessions.get(target.substring(gr + 4).split(";")[0]);
                boolean delivered = false;
                if (targetSession != null) {
                    targetSession.outbox.add(text);
                    delivered = true;
                } else {
                    for (ChannelSession other : channelSessions.values()) {
                        if (other.user.equals(to)) {
                            other.outbox.add(text);
                            delivered = true;
                        }
                    }
                }
                if (!delivered) channelWaiting.computeIfAbsent(to, k -> new CopyOnWriteArrayList<>()).add(text);
            } else if ("REQUEST".equals(start[0])) {
                reply.append(channelMessage("RESPONSE " + start[1] + " 200 OK", "Id: " + messageId, ""));
            } else if ("RESPONSE".equals(start[0]) || "RELIABLE_RESPONSE".equals(start[0])) {
                ChannelSession requester = messageId == null ? null : channelSessions.get(channelRequests.remove(messageId) + "");
                if (requester != null) requester.outbox.add(message[0] + "\r\n" + message[1] + "\r\n" + message[2]);
            }
        }
        // Held until something is waiting, a newer poll of the session arrives or the hold ends.
        int poll = session.polls.incrementAndGet();
        long until = System.currentTimeMillis() + channelPollHoldMs;
        String next = session.outbox.poll();
        while (next == null && reply.length() == 0 && session.polls.get() == poll && System.currentTimeMillis() < until) {
            next = session.outbox.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        for (; next != null; next = session.outbox.poll()) reply.append(next);
        return new Reply(200, reply.toString());
    }

    /** "user@domain" of a target such as sip:bob@example.org;gr=... */
    private static String channelUser(String target) {
        String user = target.startsWith("sip:") ? target.substring(4) : target;
        int semicolon = user.indexOf(';');
        return semicolon < 0 ? user : user.substring(0, semicolon);
    }

    private static String channelMessage(String startLine, String headers, String body) {
        return startLine + "\r\n" + headers + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private static String channelHeader(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    /** Each message of a poll body as {start line, header lines (with the empty line's CRLF), body}. */
    private static List<String[]> parseChannelMessages(String data) {
        List<String[]> messages = new ArrayList<>();
        int pos = 0;
        while (pos < data.length()) {
            while (data.startsWith("\r\n", pos)) pos += 2;
            int lineEnd = data.indexOf("\r\n", pos);
            int headersEnd = data.indexOf("\r\n\r\n", pos);
            if (lineEnd < 0 || headersEnd < 0) break;
            String start = data.substring(pos, lineEnd);
            String headers = headersEnd > lineEnd ? data.substring(lineEnd + 2, headersEnd + 2) : "";
            String length = channelHeader(headers, "Content-Length");
            int bodyStart = headersEnd + 4;
            int bodyEnd = Math.min(data.length(), bodyStart + (length == null ? 0 : Integer.parseInt(length)));
            messages.add(new String[] {start, headers, data.substring(bodyStart, bodyEnd)});
            pos = bodyEnd;
        }
        return messages;
    }

    // ---- Groups area ----
    /** Group id to the group: id, name, groupName, domain, nightMode, callCount (calls waiting). */
    public final Map<Integer, JSONObject> acdGroups = new ConcurrentHashMap<>();
    /** Group id to its members, "user@domain" to role names ("agent", "supervisor"). */
    public final Map<Integer, Map<String, List<String>>> acdMembers = new ConcurrentHashMap<>();
    /** Group id to the agents ("user@domain") logged in to it. */
    public final Map<Integer, Set<String>> acdLoggedIn = new ConcurrentHashMap<>();

    /** Adds a distribution group; callCount -1 when the server keeps no call count for it. */
    public void addAcdGroup(int id, String name, String domain, boolean nightMode, int callCount) {
        acdGroups.put(id, object("id", id, "name", name, "groupName", name.toLowerCase(Locale.ROOT).replace(' ', '-'),
                "domain", domain, "nightMode", nightMode, "callCount", callCount));
        acdMembers.put(id, new ConcurrentHashMap<>());
        acdLoggedIn.put(id, ConcurrentHashMap.newKeySet());
    }

    /** Gives a user ("user@domain") roles in a group. */
    public void addAcdMember(int groupId, String member, String... roleNames) {
        acdMembers.get(groupId).put(member, Arrays.asList(roleNames));
    }

    private static String memberKey(Request r) {
        return r.vars.get("user") + "@" + r.vars.get("domain");
    }

    /**
     * A group as the user sees it (null when the user has no role in it): the user's roles and
     * log-in state and the group's statistics; with agents, every agent member and its state.
     */
    private JSONObject acdGroup(int id, String member, boolean withAgents) throws JSONException {
        JSONObject base = acdGroups.get(id);
        if (base == null) return null;
        Map<String, List<String>> members = acdMembers.get(id);
        if (member != null && !members.containsKey(member)) return null;
        Set<String> loggedIn = acdLoggedIn.get(id);
        int agentCount = 0;
        JSONArray agents = new JSONArray();
        for (Map.Entry<String, List<String>> m : members.entrySet()) {
            if (!m.getValue().contains("agent")) continue;
            agentCount++;
            User user = users.get(m.getKey());
            String name = user == null ? m.getKey() : user.displayName;
            int space = name.indexOf(' ');
            agents.put(object("id", m.getKey(), "firstName", space < 0 ? name : name.substring(0, space),
                    "lastName", space < 0 ? "" : name.substring(space + 1), "skillSet", 1,
                    "loggedIn", loggedIn.contains(m.getKey())));
        }
        JSONObject group = object("id", id, "name", base.getString("name"), "groupName", base.getString("groupName"),
                "domain", base.getString("domain"), "nightMode", base.getBoolean("nightMode"),
                "statistics", object("callCount", base.getInt("callCount"), "agentCount", agentCount,
                        "freeAgentCount", loggedIn.size()));
        if (member != null) {
            JSONArray roleList = new JSONArray();
            for (String role : members.get(member)) roleList.put(object("name", role));
            group.put("roles", roleList).put("loggedIn", loggedIn.contains(member));
        }
        if (withAgents) group.put("agents", agents);
        return group;
    }

    /** The calls of the groups' log, oldest first: logId, groupId, type, callerId, timestamp, agent, assignment (missed calls). */
    public final List<JSONObject> groupCalls = new CopyOnWriteArrayList<>();

    /** Logs a call to a group: type ANSWERED (by agent), FORWARDED or MISSED (unhandled, nobody's yet). */
    public JSONObject logGroupCall(int groupId, String type, String callerId, String timestamp, String agent) {
        JSONObject call = object("logId", (long) groupCalls.size() + 1, "groupId", groupId, "type", type,
                "callerId", callerId, "timestamp", timestamp, "callCount", 1);
        try {
            if (agent != null) call.put("agent", agentInfo(agent));
            if ("MISSED".equals(type)) call.put("assignment", object("state", "UNHANDLED"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        groupCalls.add(call);
        return call;
    }

    private JSONObject agentInfo(String address) {
        User user = users.get(address);
        return object("id", address, "address", address, "name", user == null ? address : user.displayName,
                "number", user == null ? null : user.phoneNumber);
    }

    /**
     * A page of the log, newest first, for the user's groups (group -1: all of them), one caller
     * and one type; the counts cover every type of the same groups and caller. The assigned path
     * keeps to missed calls assigned to the user.
     */
    private Reply groupCallLog(Request r) throws JSONException {
        String me = memberKey(r);
        boolean assigned = r.path.contains("/calllog/assigned");
        int group = Integer.parseInt(r.query.containsKey("group") ? r.query.get("group") : "-1");
        String type = r.query.get("type");
        String caller = r.query.get("caller");
        long before = r.query.containsKey("before") ? Long.parseLong(r.query.get("before")) : Long.MAX_VALUE;
        int limit = r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit")) : 25;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String t : new String[] {"ANSWERED", "MISSED", "FORWARDED"}) counts.put(t, 0);
        JSONArray entries = new JSONArray();
        for (int i = groupCalls.size() - 1; i >= 0; i--) {
            JSONObject call = groupCalls.get(i);
            int groupId = call.getInt("groupId");
            Map<String, List<String>> members = acdMembers.get(groupId);
            if (members == null || !members.containsKey(me)) continue;
            if (group != -1 && group != groupId) continue;
            if (caller != null && !caller.equals(call.getString("callerId"))) continue;
            JSONObject assignment = call.optJSONObject("assignment");
            if (assigned && (assignment == null || assignment.optJSONObject("agent") == null
                    || !me.equals(assignment.getJSONObject("agent").getString("address")))) continue;
            counts.put(call.getString("type"), counts.get(call.getString("type")) + 1);
            if (type != null && !type.equals(call.getString("type"))) continue;
            if (call.getLong("logId") >= before || entries.length() >= limit) continue;
            entries.put(call);
        }
        return Reply.json(object("entries", entries, "answeredCount", counts.get("ANSWERED"),
                "missedCount", counts.get("MISSED"), "forwardedCount", counts.get("FORWARDED"),
                "totalCount", counts.get("ANSWERED") + counts.get("MISSED") + counts.get("FORWARDED")));
    }

    /**
     * Sets a missed call's assignment: assign=true hands it to the agent (an agent of its group);
     * otherwise the agent is the user who asks, who takes the call with INPROGRESS and gives it
     * back with UNHANDLED. The body's state and note replace the present ones. Answers the entry.
     */
    private Reply assignGroupCall(Request r) throws JSONException {
        JSONObject call = null;
        for (JSONObject c : groupCalls) if (c.getLong("logId") == Long.parseLong(r.vars.get("logId"))) call = c;
        if (call == null) return Reply.status(404);
        Map<String, List<String>> members = acdMembers.get(call.getInt("groupId"));
        if (!members.containsKey(memberKey(r))) return Reply.status(403);
        JSONObject assignment = call.optJSONObject("assignment");
        if (assignment == null) return Reply.status(409);
        JSONObject body = r.json();
        String agent = r.query.get("agent");
        if (agent != null && !agent.contains("@")) agent = agent + "@" + r.vars.get("domain");
        String state = body.optString("state", null);
        if ("true".equals(r.query.get("assign")) || "INPROGRESS".equals(state)) {
            // Handed to an agent, or taken by the agent who asks.
            if (agent == null || !members.containsKey(agent) || !members.get(agent).contains("agent")) return Reply.status(400);
            assignment.put("agent", agentInfo(agent));
        } else if ("UNHANDLED".equals(state)) {
            assignment.remove("agent");
        }
        if (state != null) assignment.put("state", state);
        if (body.has("note")) assignment.put("note", body.getString("note"));
        return Reply.json(call);
    }

    /** Logs the agent named in the body in or out; only agents of the group may (403). */
    private Reply agentState(Request r, boolean login) throws JSONException {
        int id = Integer.parseInt(r.vars.get("groupId"));
        Map<String, List<String>> members = acdMembers.get(id);
        if (members == null) return Reply.status(404);
        String agent = r.json().optString("agent");
        if (agent.isEmpty()) return Reply.status(400);
        if (!members.containsKey(agent) || !members.get(agent).contains("agent")) return Reply.status(403);
        if (login) acdLoggedIn.get(id).add(agent);
        else acdLoggedIn.get(id).remove(agent);
        return Reply.status(204);
    }

    /** The user ends the consultation call of an attended transfer: the caller is put through. */
    public void completeTransfer(String user) throws JSONException {
        JSONObject transfer = transfers.remove(user);
        if (transfer != null) transfer.put("state", "transferred");
    }

    private static Reply transferError(int status, String code) {
        return new Reply(status, object("field", new JSONArray().put(object("code", code))).toString());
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
        JSONObject userConfig = object("sms-allowed", smsAllowed, "activities", object("activity", activityList),
                "roles", object("role", new JSONArray(roles)), "answerplaces", object("answerplace", new JSONArray(answerPlaces)),
                "fields", object("field", new JSONArray(directoryFields)));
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

    // ---- Presence menu and diversion area ----
    /** "user@domain" to the number calls are diverted to now ("" when none). */
    public final Map<String, String> diversionNumbers = new ConcurrentHashMap<>();
    /**
     * "user@domain" to the user's lines, each {lineNumber, lineOrderType (PRIMARY/SECONDARY), lineType,
     * userDiversionRules: [{phoneNumber, diversionRoutingRulesType}]}; a user starts with one PRIMARY
     * line on the directory number and no rules.
     */
    public final Map<String, List<JSONObject>> diversionLines = new ConcurrentHashMap<>();
    /** "user@domain" to its activity diversion mappings, each {activityId, phoneNumber}. */
    public final Map<String, List<JSONObject>> diversionMappings = new ConcurrentHashMap<>();
    /** "user@domain" to its presence shortcuts, as the app stored them (id, name, activityId, ...). */
    public final Map<String, List<JSONObject>> presenceShortcuts = new ConcurrentHashMap<>();
    /** "user@domain" to its outbound caller ids, each {groupId, type, number, name}; the user's own is OFFICE_FIXED. */
    public final Map<String, List<JSONObject>> callerIds = new ConcurrentHashMap<>();
    /** "user@domain" to its selected outbound caller id {groupId, type}. */
    public final Map<String, JSONObject> selectedCallerIds = new ConcurrentHashMap<>();

    public List<JSONObject> diversionLinesOf(String owner) {
        return diversionLines.computeIfAbsent(owner, o -> {
            List<JSONObject> lines = new CopyOnWriteArrayList<>();
            User user = users.get(o);
            lines.add(object("lineNumber", user == null ? "" : user.phoneNumber, "lineOrderType", "PRIMARY",
                    "lineType", "OFFICE", "userDiversionRules", new JSONArray()));
            return lines;
        });
    }

    public List<JSONObject> mappingsOf(String owner) {
        return diversionMappings.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<>());
    }

    public List<JSONObject> shortcutsOf(String owner) {
        return presenceShortcuts.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<>());
    }

    public List<JSONObject> callerIdsOf(String owner) {
        return callerIds.computeIfAbsent(owner, o -> {
            List<JSONObject> ids = new CopyOnWriteArrayList<>();
            User user = users.get(o);
            ids.add(object("groupId", "0", "type", "OFFICE_FIXED", "number", user == null ? "" : user.phoneNumber,
                    "name", user == null ? "" : user.displayName));
            ids.add(object("groupId", "0", "type", "ANONYMOUS", "number", "", "name", ""));
            return ids;
        });
    }

    private JSONObject diversionLine(String owner, String lineOrderType) throws JSONException {
        for (JSONObject line : diversionLinesOf(owner)) {
            if (line.getString("lineOrderType").equals(lineOrderType)) return line;
        }
        return null;
    }

    private JSONObject diversionOf(String owner, String lineOrderType) throws JSONException {
        String[] userAndDomain = owner.split("@");
        JSONArray lines = new JSONArray();
        for (JSONObject line : diversionLinesOf(owner)) {
            if (lineOrderType == null || line.getString("lineOrderType").equals(lineOrderType)) lines.put(line);
        }
        return object("user", object("domain", userAndDomain[1], "userid", userAndDomain[0]), "userDiversionLineRules", lines);
    }

    private void presenceMenuEndpoints() {
        // The diversion number: read, set (activity scoped) and clear.
        handle("GET", "/api/diversion/{domain}/{user}", r ->
                Reply.json(object("diversion-number", diversionNumbers.getOrDefault(owner(r), ""))));
        handle("POST", "/api/diversion/{domain}/{user}", r -> {
            String number = r.query.get("phoneNumber");
            if (number == null || number.isEmpty()) return Reply.status(400);
            diversionNumbers.put(owner(r), number);
            return Reply.json(object("diversion-number", number));
        });
        handle("DELETE", "/api/diversion/{domain}/{user}", r -> {
            diversionNumbers.put(owner(r), "");
            return Reply.json(object("diversion-number", ""));
        });
        // Forwarding rules per line: the numbers the body names replace those of the same rule type.
        handle("GET", "/api/diversion/{domain}/{user}/rules", r -> Reply.json(diversionOf(owner(r), null)));
        handle("GET", "/api/diversion/{domain}/{user}/rules/{line}", r -> {
            if (diversionLine(owner(r), r.vars.get("line")) == null) return Reply.status(404);
            return Reply.json(diversionOf(owner(r), r.vars.get("line")));
        });
        Endpoint putRules = r -> {
            JSONArray body = r.json().optJSONArray("userDiversionLineRules");
            if (body == null) return Reply.status(400);
            for (int i = 0; i < body.length(); i++) {
                String lineOrderType = r.vars.containsKey("line") ? r.vars.get("line")
                        : body.getJSONObject(i).optString("lineOrderType", "PRIMARY");
                JSONObject line = diversionLine(owner(r), lineOrderType);
                if (line == null) return Reply.status(404);
                JSONArray rules = body.getJSONObject(i).optJSONArray("userDiversionRules");
                for (int j = 0; rules != null && j < rules.length(); j++) {
                    JSONObject rule = rules.getJSONObject(j);
                    String type = rule.optString("diversionRoutingRulesType");
                    String number = rule.optString("phoneNumber");
                    if (type.isEmpty() || number.isEmpty()) return Reply.status(400);
                    JSONArray kept = new JSONArray();
                    JSONArray existing = line.getJSONArray("userDiversionRules");
                    for (int k = 0; k < existing.length(); k++) {
                        if (!existing.getJSONObject(k).getString("diversionRoutingRulesType").equals(type)) kept.put(existing.get(k));
                    }
                    kept.put(object("lineNumber", line.getString("lineNumber"), "lineOrderType", lineOrderType,
                            "lineType", line.getString("lineType"), "phoneNumber", number, "diversionRoutingRulesType", type));
                    line.put("userDiversionRules", kept);
                }
            }
            return Reply.json(diversionOf(owner(r), null));
        };
        handle("PUT", "/api/diversion/{domain}/{user}/rules", putRules);
        handle("PUT", "/api/diversion/{domain}/{user}/rules/{line}", putRules);
        handle("DELETE", "/api/diversion/{domain}/{user}/rules/{line}/{rule}", r -> {
            JSONObject line = diversionLine(owner(r), r.vars.get("line"));
            if (line == null) return Reply.status(404);
            JSONArray kept = new JSONArray();
            JSONArray existing = line.getJSONArray("userDiversionRules");
            boolean found = false;
            for (int k = 0; k < existing.length(); k++) {
                if (existing.getJSONObject(k).getString("diversionRoutingRulesType").equals(r.vars.get("rule"))) found = true;
                else kept.put(existing.get(k));
            }
            if (!found) return Reply.status(404);
            line.put("userDiversionRules", kept);
            return Reply.json(diversionOf(owner(r), null));
        });
        // Activity diversion mappings: list, replace all, add (one per activity).
        handle("GET", "/api/activitydiversionmapping/{domain}/{user}", r ->
                Reply.json(object("diversion-mapping", new JSONArray(mappingsOf(owner(r))))));
        handle("PUT", "/api/activitydiversionmapping/{domain}/{user}", r -> {
            JSONArray list = r.json().optJSONArray("diversion-mapping");
            if (list == null) return Reply.status(400);
            List<JSONObject> mappings = mappingsOf(owner(r));
            mappings.clear();
            for (int i = 0; i < list.length(); i++) mappings.add(list.getJSONObject(i));
            return Reply.json(object("diversion-mapping", new JSONArray(mappings)));
        });
        handle("POST", "/api/activitydiversionmapping/{domain}/{user}", r -> {
            JSONObject mapping = r.json();
            if (mapping.optString("activityId").isEmpty()) return Reply.status(400);
            List<JSONObject> mappings = mappingsOf(owner(r));
            for (JSONObject m : mappings) if (m.getString("activityId").equals(mapping.getString("activityId"))) mappings.remove(m);
            mappings.add(mapping);
            return Reply.json(mapping);
        });
        // Presence shortcuts: list, create, replace and delete by id.
        handle("GET", "/api/presence/shortcut/{domain}/{user}", r ->
                Reply.json(object("presenceShortcut", new JSONArray(shortcutsOf(owner(r))))));
        handle("POST", "/api/presence/shortcut/{domain}/{user}", r -> {
            JSONObject shortcut = r.json();
            if (shortcut.optString("id").isEmpty()) return Reply.status(400);
            shortcutsOf(owner(r)).add(shortcut);
            return new Reply(201, shortcut.toString());
        });
        handle("PUT", "/api/presence/shortcut/{domain}/{user}/{id}", r -> {
            List<JSONObject> shortcuts = shortcutsOf(owner(r));
            for (int i = 0; i < shortcuts.size(); i++) {
                if (shortcuts.get(i).optString("id").equals(r.vars.get("id"))) {
                    JSONObject shortcut = r.json().put("id", r.vars.get("id"));
                    shortcuts.set(i, shortcut);
                    return Reply.json(shortcut);
                }
            }
            return Reply.status(404);
        });
        handle("DELETE", "/api/presence/shortcut/{domain}/{user}/{id}", r -> {
            List<JSONObject> shortcuts = shortcutsOf(owner(r));
            for (JSONObject s : shortcuts) {
                if (s.optString("id").equals(r.vars.get("id"))) {
                    shortcuts.remove(s);
                    return Reply.status(204);
                }
            }
            return Reply.status(404);
        });
        // Outbound caller id: the user's choices, and the selected one (read and set).
        handle("GET", "/api/user/line/{domain}/{user}", r ->
                Reply.json(object("lines", new JSONArray(callerIdsOf(owner(r))))));
        handle("GET", "/api/user/line/{domain}/{user}/status", r -> {
            JSONObject selected = selectedCallerIds.get(owner(r));
            return Reply.json(selected != null ? selected : callerIdsOf(owner(r)).get(0));
        });
        handle("PUT", "/api/user/line/{domain}/{user}/status", r -> {
            JSONObject body = r.json();
            for (JSONObject id : callerIdsOf(owner(r))) {
                if (id.getString("type").equals(body.optString("type")) && id.getString("groupId").equals(body.optString("groupId"))) {
                    selectedCallerIds.put(owner(r), id);
                    return Reply.json(id);
                }
            }
            return Reply.status(400);
        });
        // ---- Calls area (CTI): the stream of the user's live call states and the recording actions on a call ----
        handle("GET", "/api/call/state/v1/sse/{domain}/{user}", this::ctiCallStates);
        handle("POST", "/api/call/state/v1/action/{domain}/{user}/{callId}", this::ctiCallAction);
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
            byte[] raw = readBytes(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), rawPath, new String(raw, StandardCharsets.UTF_8));
            request.raw = raw;
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    request.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                    request.queryValues.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), k -> new ArrayList<>())
                            .add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            reply = route(request);
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e));
        }
        if (reply.stream != null) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                reply.stream.write(out);
            } catch (IOException | InterruptedException | JSONException e) {
                // the client closed the stream
            }
            exchange.close();
            return;
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        if (body.length > 0) exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.contentType : "application/json; charset=utf-8");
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
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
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
            // Event channel polls are held open, so exchanges are served on threads of their own.
            https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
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
