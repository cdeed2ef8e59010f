package com.belrazo.sdk.common.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the service's whole state, in memory, in one
 * place. It keeps the user directory, the linked account and its domain, the chats (topic, description,
 * cover, tags, individual or group, feed), each chat's members (access type, accepted, muted, favourite,
 * read mark), the meets, and the device token per user. The other stand-in classes of com.belrazo.sdk are
 * handles on this state; their calls run on the main thread, as a service's answers would arrive, and
 * report through ApiCallback. Operations named by actor may also be called directly to act as another user.
 */
public final class ChatService {
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_NOT_LINKED = 401;
    public static final int ERROR_FORBIDDEN = 403;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_IO = 500;

    /** A failed call; its code and message reach ApiCallback.onError. */
    public static final class Failure extends RuntimeException {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class UserData {
        public final String uniqueId;
        public String orgId;
        public String firstName;
        public String lastName;
        public String title;
        public String avatarPath;

        UserData(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public static final class MemberData {
        public final String uniqueId;
        public String orgId;
        public Chat.MemberAccessType accessType;
        public boolean accepted;
        public boolean muted;
        public boolean favorite;
        public int readCount;

        MemberData(String uniqueId, String orgId, Chat.MemberAccessType accessType) {
            this.uniqueId = uniqueId;
            this.orgId = orgId;
            this.accessType = accessType;
        }
    }

    public static final class FeedEntry {
        public final String authorId;
        public final String text;
        public final String fileName;
        public final byte[] content;
        public final long time = System.currentTimeMillis();
        /** For a file: the file in the chat's binder (the binder core's side of the chat). */
        public String binderFileId;

        FeedEntry(String authorId, String text, String fileName, byte[] content) {
            this.authorId = authorId;
            this.text = text;
            this.fileName = fileName;
            this.content = content;
        }
    }

    public static final class ChatData {
        public final String id;
        public final boolean individual;
        public final long created = System.currentTimeMillis();
        public String topic;
        public String description = "";
        public String coverPath;
        public boolean deleted;
        public final Map<String, String> tags = new HashMap<>();
        public final Map<String, MemberData> members = new LinkedHashMap<>();
        public final List<FeedEntry> feed = new ArrayList<>();

        ChatData(String id, boolean individual) {
            this.id = id;
            this.individual = individual;
        }
    }

    public static final class MeetData {
        public final String id;
        public final String topic;
        public final String hostId;
        public final String chatId;
        public final List<String> invitees = new ArrayList<>();

        MeetData(String id, String topic, String hostId, String chatId) {
            this.id = id;
            this.topic = topic;
            this.hostId = hostId;
            this.chatId = chatId;
        }
    }

    private static final ChatService INSTANCE = new ChatService();

    public final Map<String, UserData> users = new LinkedHashMap<>();
    public final Map<String, ChatData> chats = new LinkedHashMap<>();
    public final Map<String, MeetData> meets = new LinkedHashMap<>();
    public final Map<String, String> deviceTokens = new HashMap<>();
    public String httpsDomain;
    public String wssDomain;
    public String linkedUserId;
    private Context context;
    private int nextId = 1;
    private final List<BaseRepo.OnRepoChangedListener<Chat>> chatListeners = new CopyOnWriteArrayList<>();
    private Handler handler;

    public static ChatService get() {
        return INSTANCE;
    }

    /** Runs the work on the main thread and reports its result or failure to the callback. */
    public static <T> void call(final ApiCallback<T> callback, final Callable<T> work) {
        get().mainHandler().post(() -> {
            T result;
            try {
                result = work.call();
            } catch (Failure e) {
                if (callback != null) {
                    callback.onError(e.code, e.getMessage());
                }
                return;
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(ERROR_IO, e.getMessage());
                }
                return;
            }
            if (callback != null) {
                callback.onCompleted(result);
            }
        });
    }

    private synchronized Handler mainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void setupDomain(String httpsDomain, String wssDomain) {
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    /** Adds or updates a directory entry; null fields keep what is known. */
    public synchronized UserData addUser(String uniqueId, String orgId, String firstName, String lastName, String title) {
        UserData user = user(uniqueId);
        if (orgId != null) user.orgId = orgId;
        if (firstName != null) user.firstName = firstName;
        if (lastName != null) user.lastName = lastName;
        if (title != null) user.title = title;
        return user;
    }

    public synchronized UserData user(String uniqueId) {
        UserData user = users.get(uniqueId);
        if (user == null) {
            user = new UserData(uniqueId);
            users.put(uniqueId, user);
        }
        return user;
    }

    // ---- account ----

    public synchronized void link(String uniqueId, String clientId, String clientSecret, String orgId) {
        if (TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(orgId)) {
            throw new Failure(ERROR_BAD_REQUEST, "missing credentials");
        }
        if (TextUtils.isEmpty(httpsDomain)) {
            throw new Failure(ERROR_BAD_REQUEST, "no domain set up");
        }
        addUser(uniqueId, orgId, null, null, null);
        linkedUserId = uniqueId;
        // The last linked user, whom a push must name to be shown.
        if (context != null) {
            context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit().putString("userId", uniqueId).apply();
        }
        // The binder core signs in with the same account.
        SdkFactory.getBinderSdk().setUserState(uniqueId, MxBinderSdk.UserState.ONLINE, 0);
    }

    public synchronized void unlink() {
        String me = me();
        deviceTokens.remove(me);
        linkedUserId = null;
        SdkFactory.getBinderSdk().setUserState(null, MxBinderSdk.UserState.NONE, 0);
    }

    public synchronized boolean isLinked() {
        return linkedUserId != null;
    }

    /** The linked user's id; fails when no account is linked. */
    public synchronized String me() {
        if (linkedUserId == null) {
            throw new Failure(ERROR_NOT_LINKED, "not linked");
        }
        return linkedUserId;
    }

    /** Taken only while an account is linked. */
    public synchronized void setDeviceToken(String token) {
        if (linkedUserId != null) {
            deviceTokens.put(linkedUserId, token);
        }
    }

    // ---- chats ----

    public synchronized ChatData chatData(String chatId) {
        return chats.get(chatId);
    }

    /** The chat as its member sees it; fails when it is gone or the user is no member. */
    public synchronized ChatData memberChat(String actor, String chatId) {
        ChatData data = chats.get(chatId);
        if (data == null || data.deleted || !data.members.containsKey(actor)) {
            throw new Failure(ERROR_NOT_FOUND, "chat not found");
        }
        return data;
    }

    private synchronized MemberData member(String actor, String chatId) {
        return memberChat(actor, chatId).members.get(actor);
    }

    private synchronized void requireAccess(String actor, String chatId, Chat.MemberAccessType... allowed) {
        Chat.MemberAccessType access = member(actor, chatId).accessType;
        for (Chat.MemberAccessType type : allowed) {
            if (type == access) {
                return;
            }
        }
        throw new Failure(ERROR_FORBIDDEN, "not allowed for " + access);
    }

    public synchronized List<Chat> chatsOf(String uniqueId) {
        List<Chat> list = new ArrayList<>();
        for (ChatData data : chats.values()) {
            if (!data.deleted && data.members.containsKey(uniqueId)) {
                list.add(new Chat(data));
            }
        }
        return list;
    }

    public synchronized Chat findChat(String uniqueId, String chatId) {
        ChatData data = chats.get(chatId);
        return data != null && !data.deleted && data.members.containsKey(uniqueId) ? new Chat(data) : null;
    }

    private ChatData newChat(String actor, boolean individual, String topic) {
        ChatData data = new ChatData("chat-" + (nextId++), individual);
        data.topic = topic;
        MemberData owner = new MemberData(actor, user(actor).orgId, Chat.MemberAccessType.OWNER);
        owner.accepted = true;
        data.members.put(actor, owner);
        chats.put(data.id, data);
        return data;
    }

    /** Returns the individual chat of the two users, creating it when there is none. */
    public Chat startIndividualChat(String actor, String peerId, String peerOrgId) {
        ChatData data = null;
        synchronized (this) {
            if (TextUtils.isEmpty(peerId) || TextUtils.equals(actor, peerId)) {
                throw new Failure(ERROR_BAD_REQUEST, "no peer");
            }
            for (ChatData c : chats.values()) {
                if (!c.deleted && c.individual && c.members.containsKey(actor) && c.members.containsKey(peerId)) {
                    return new Chat(c);
                }
            }
            addUser(peerId, peerOrgId, null, null, null);
            data = newChat(actor, true, null);
            data.members.put(peerId, new MemberData(peerId, peerOrgId, Chat.MemberAccessType.EDITOR));
        }
        fire(0, data);
        return new Chat(data);
    }

    public Chat createGroupChat(String actor, String topic) {
        ChatData data;
        synchronized (this) {
            data = newChat(actor, false, topic);
        }
        fire(0, data);
        return new Chat(data);
    }

    public void acceptChat(String actor, String chatId) {
        synchronized (this) {
            member(actor, chatId).accepted = true;
        }
        fire(1, chatData(chatId));
    }

    /** The owner deletes the chat; any other member leaves it. */
    public void deleteOrLeaveChat(String actor, String chatId) {
        ChatData data;
        boolean wasMine;
        synchronized (this) {
            MemberData member = member(actor, chatId);
            data = chats.get(chatId);
            wasMine = linkedUserId != null && data.members.containsKey(linkedUserId);
            if (member.accessType == Chat.MemberAccessType.OWNER) {
                data.deleted = true;
            } else {
                data.members.remove(actor);
            }
        }
        fire(wasMine && findChat(linkedUserId, chatId) == null ? 2 : 1, data);
    }

    public void inviteMembers(String actor, String chatId, String orgId, List<String> uniqueIds) {
        ChatData data;
        boolean newToMe;
        synchronized (this) {
            requireAccess(actor, chatId, Chat.MemberAccessType.OWNER, Chat.MemberAccessType.EDITOR);
            data = chats.get(chatId);
            newToMe = linkedUserId != null && uniqueIds.contains(linkedUserId) && !data.members.containsKey(linkedUserId);
            for (String id : uniqueIds) {
                if (!data.members.containsKey(id)) {
                    addUser(id, orgId, null, null, null);
                    data.members.put(id, new MemberData(id, orgId, Chat.MemberAccessType.EDITOR));
                }
            }
        }
        // A chat the linked user was just invited to is new to that user.
        fire(newToMe ? 0 : 1, data);
    }

    public void removeMember(String actor, String chatId, String uniqueId) {
        ChatData data;
        synchronized (this) {
            requireAccess(actor, chatId, Chat.MemberAccessType.OWNER);
            data = chats.get(chatId);
            MemberData target = data.members.get(uniqueId);
            if (target == null) {
                throw new Failure(ERROR_NOT_FOUND, "no such member");
            }
            if (target.accessType == Chat.MemberAccessType.OWNER) {
                throw new Failure(ERROR_BAD_REQUEST, "the owner can't be removed");
            }
            data.members.remove(uniqueId);
        }
        fire(uniqueId.equals(linkedUserId) ? 2 : 1, data);
    }

    /** Making a member owner turns the present owner into an editor. */
    public void updateAccessType(String actor, String chatId, String uniqueId, Chat.MemberAccessType type) {
        ChatData data;
        synchronized (this) {
            requireAccess(actor, chatId, Chat.MemberAccessType.OWNER);
            data = chats.get(chatId);
            MemberData target = data.members.get(uniqueId);
            if (target == null) {
                throw new Failure(ERROR_NOT_FOUND, "no such member");
            }
            if (type == Chat.MemberAccessType.OWNER && !uniqueId.equals(actor)) {
                data.members.get(actor).accessType = Chat.MemberAccessType.EDITOR;
            }
            target.accessType = type;
        }
        fire(1, data);
    }

    public void updateTopic(String actor, String chatId, String topic) {
        synchronized (this) {
            requireAccess(actor, chatId, Chat.MemberAccessType.OWNER, Chat.MemberAccessType.EDITOR);
            chats.get(chatId).topic = topic;
        }
        fire(1, chatData(chatId));
    }

    public void updateDescription(String actor, String chatId, String description) {
        synchronized (this) {
            requireAccess(actor, chatId, Chat.MemberAccessType.OWNER, Chat.MemberAccessType.EDITOR);
            chats.get(chatId).description = description;
        }
        fire(1, chatData(chatId));
    }

    /** Uploads the picture: a copy is kept, so the caller's file may go away. */
    public void updateCover(String actor, String chatId, String path) throws IOException {
        requireAccess(actor, chatId, Chat.MemberAccessType.OWNER, Chat.MemberAccessType.EDITOR);
        File copy = new File(storageDir("covers"), chatId + "-" + System.currentTimeMillis() + "-" + new File(path).getName());
        try (OutputStream out = new FileOutputStream(copy)) {
            out.write(readFile(path));
        }
        synchronized (this) {
            chats.get(chatId).coverPath = copy.getAbsolutePath();
        }
        fire(1, chatData(chatId));
    }

    public synchronized String cover(String actor, String chatId) {
        String path = memberChat(actor, chatId).coverPath;
        if (path == null) {
            throw new Failure(ERROR_NOT_FOUND, "no cover");
        }
        return path;
    }

    public synchronized String description(String actor, String chatId) {
        return memberChat(actor, chatId).description;
    }

    /** A new group chat with the same members, description, cover and tags; the actor owns it. */
    public Chat duplicateChat(String actor, String chatId, String topic) {
        ChatData copy;
        synchronized (this) {
            ChatData data = memberChat(actor, chatId);
            copy = newChat(actor, false, topic);
            copy.description = data.description;
            copy.coverPath = data.coverPath;
            copy.tags.putAll(data.tags);
            for (MemberData m : data.members.values()) {
                if (!m.uniqueId.equals(actor)) {
                    Chat.MemberAccessType type = m.accessType == Chat.MemberAccessType.OWNER ? Chat.MemberAccessType.EDITOR : m.accessType;
                    copy.members.put(m.uniqueId, new MemberData(m.uniqueId, m.orgId, type));
                }
            }
        }
        fire(0, copy);
        return new Chat(copy);
    }

    public void setMute(String actor, String chatId, boolean mute) {
        synchronized (this) {
            member(actor, chatId).muted = mute;
        }
        fire(1, chatData(chatId));
    }

    public void setFavorite(String actor, String chatId, boolean favorite) {
        synchronized (this) {
            member(actor, chatId).favorite = favorite;
        }
        fire(1, chatData(chatId));
    }

    // ---- feed ----

    public void postMessage(String actor, String chatId, String text) {
        addEntry(actor, chatId, new FeedEntry(actor, text, null, null));
    }

    /** Uploads a file into the chat's feed: its content is kept, so the caller's file may go away. */
    public void saveFile(String actor, String chatId, String name, String path) throws IOException {
        memberChat(actor, chatId);
        FeedEntry entry = new FeedEntry(actor, null, name, readFile(path));
        entry.binderFileId = addBinderFile(actor, chatId, name, entry.content);
        addEntry(actor, chatId, entry);
    }

    /**
     * The binder core's side of a file saved into a chat, whose binder has the chat's id: a file of
     * the binder with its original (kept in the app's storage), its uploader and created time, one
     * page that shows it (the file's "pages") and the flow about the file. Returns the file's id.
     */
    private String addBinderFile(String actor, String chatId, String name, byte[] content) throws IOException {
        File image = new File(storageDir("binder/" + chatId), System.nanoTime() + "-" + name);
        try (OutputStream out = new FileOutputStream(image)) {
            out.write(content);
        }
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        Map<String, Object> page = new HashMap<>();
        page.put("page_type", 1L);
        page.put("name", name);
        page.put("background_path", image.getPath());
        page.put("thumbnail_path", image.getPath());
        page.put("original_image_path", image.getPath());
        String pageId = sdk.createItem(chatId, "", "pages", page);
        Map<String, Object> original = new HashMap<>();
        original.put("name", name);
        original.put("content_path", image.getPath());
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("original_resource", sdk.createItem(chatId, "", "resources", original));
        file.put("first_page", pageId);
        file.put("pages", new ArrayList<>(List.of(pageId)));
        file.put("total_page_count", 1L);
        Map<String, Object> uploader = new HashMap<>();
        uploader.put("first_name", user(actor).firstName);
        uploader.put("last_name", user(actor).lastName);
        uploader.put("email", actor);
        file.put("creator", sdk.createItem(chatId, null, null, uploader));
        file.put("created_time", System.currentTimeMillis());
        String fileId = sdk.createItem(chatId, "", "files", file);
        sdk.setProperty(chatId, pageId, "file", fileId);
        Map<String, Object> flow = new HashMap<>();
        flow.put("base_object", fileId);
        flow.put("base_object_type", 70L);
        sdk.createItem(chatId, "", "flows", flow);
        return fileId;
    }

    private void addEntry(String actor, String chatId, FeedEntry entry) {
        synchronized (this) {
            ChatData data = memberChat(actor, chatId);
            data.feed.add(entry);
            // What one posts is read by that one.
            data.members.get(actor).readCount = data.feed.size();
        }
        fire(1, chatData(chatId));
    }

    public void markRead(String actor, String chatId) {
        synchronized (this) {
            ChatData data = memberChat(actor, chatId);
            data.members.get(actor).readCount = data.feed.size();
        }
        fire(1, chatData(chatId));
    }

    /** Entries by others after the user's read mark. */
    public synchronized int unreadCount(String uniqueId, ChatData data) {
        MemberData member = data.members.get(uniqueId);
        if (member == null) {
            return 0;
        }
        int count = 0;
        for (int i = member.readCount; i < data.feed.size(); i++) {
            if (!uniqueId.equals(data.feed.get(i).authorId)) {
                count++;
            }
        }
        return count;
    }

    // ---- meets ----

    /** A meet hosted by a user, optionally in a chat; its members and the invitees may join it. */
    public synchronized MeetData createMeet(String hostId, String topic, String chatId, List<String> invitees) {
        MeetData meet = new MeetData("meet-" + (nextId++), topic, hostId, chatId);
        if (invitees != null) {
            meet.invitees.addAll(invitees);
        }
        meets.put(meet.id, meet);
        return meet;
    }

    public synchronized List<MeetData> meetsOf(String uniqueId) {
        List<MeetData> list = new ArrayList<>();
        for (MeetData meet : meets.values()) {
            ChatData chat = meet.chatId != null ? chats.get(meet.chatId) : null;
            if (uniqueId.equals(meet.hostId) || meet.invitees.contains(uniqueId)
                    || (chat != null && !chat.deleted && chat.members.containsKey(uniqueId))) {
                list.add(meet);
            }
        }
        return list;
    }

    /**
     * The linked user joins a meet's session, which the binder core holds as an object with the meet's
     * id: one roster item per participant in its "rosters" list (a user joins once). Returns the session id.
     */
    public synchronized String joinMeet(String meetId) {
        String me = me();
        MeetData meet = meets.get(meetId);
        if (meet == null || !meetsOf(me).contains(meet)) {
            throw new Failure(ERROR_NOT_FOUND, "no such meet");
        }
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        List<String> rosters = sdk.getPropertyStringArrayValue(meetId, "", "rosters");
        for (String id : rosters != null ? rosters : new ArrayList<String>()) {
            if (me.equals(sdk.getPropertyStringValue(meetId, id, "user_id"))) {
                return meetId;
            }
        }
        UserData user = user(me);
        Map<String, Object> roster = new HashMap<>();
        roster.put("user_id", me);
        roster.put("unique_id", me);
        roster.put("org_id", user.orgId);
        roster.put("first_name", user.firstName);
        roster.put("last_name", user.lastName);
        roster.put("is_host", me.equals(meet.hostId));
        sdk.createItem(meetId, "", "rosters", roster);
        return meetId;
    }

    // ---- change events to the repos of the linked user ----

    public void addChatListener(BaseRepo.OnRepoChangedListener<Chat> listener) {
        if (!chatListeners.contains(listener)) {
            chatListeners.add(listener);
        }
    }

    public void removeChatListener(BaseRepo.OnRepoChangedListener<Chat> listener) {
        chatListeners.remove(listener);
    }

    /** kind 0 created, 1 updated, 2 deleted; only for chats the linked user has or just lost. */
    private void fire(final int kind, final ChatData data) {
        synchronized (this) {
            if (linkedUserId == null || (kind != 2 && (data.deleted || !data.members.containsKey(linkedUserId)))) {
                return;
            }
        }
        mainHandler().post(() -> {
            List<Chat> list = new ArrayList<>();
            list.add(new Chat(data));
            for (BaseRepo.OnRepoChangedListener<Chat> listener : chatListeners) {
                if (kind == 0) {
                    listener.onCreated(list);
                } else if (kind == 1) {
                    listener.onUpdated(list);
                } else {
                    listener.onDeleted(list);
                }
            }
        });
    }

    /** Fires an update of a chat of the linked user, as a push about it would. */
    public boolean touch(String chatId) {
        ChatData data = chatData(chatId);
        if (data == null || linkedUserId == null || findChat(linkedUserId, chatId) == null) {
            return false;
        }
        fire(1, data);
        return true;
    }

    // ---- files ----

    private synchronized File storageDir(String name) {
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "chat-sdk/" + name);
        dir.mkdirs();
        return dir;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new Failure(ERROR_NOT_FOUND, "no file " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return bytes;
        }
    }
}
