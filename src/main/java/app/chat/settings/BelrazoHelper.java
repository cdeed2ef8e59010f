/*
 * Lazily created singleton that links the current user to the chat SDK, keeps that link in step
 * with the user's credentials, and drives chats and meets from the UI. Credentials arrive through
 * initialize and onCredentialsLoaded. linkAccount links the account, creates the repos, routes
 * chat changes to this object and calls registerPush, which gets a messaging token, clears the
 * linking flag and tells the LinkListeners. Chat actions (open, create, invite, share files) go
 * through the cached ChatRepo and end in a chat fragment added to MainFragmentActivity, with
 * currentChat tracking the last configured chat for uploads. Meet actions chain RxJava observables
 * that reuse or create a conference, resolve its meet id and launch MeetActivity, sharing the
 * conference field and one progress dialog with MeetStartObserver and MeetFallbackListener.
 */
package app.chat.settings;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.ToolKit;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.sdk.notification.NotificationManager;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.ConferenceFactory;
import com.evrizo.engine.sdk.conference.Frequency;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.LogFileCleaner;
import com.evrizo.mobile.android.BelrazoCredentialsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.SharedFile;
import com.evrizo.mobile.android.SharedFileFactory;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.Participant;
import com.evrizo.mobile.android.belrazo.MeetActivity;
import com.evrizo.mobile.android.belrazo.model.BelrazoCredentialsDTO;
import com.evrizo.mobile.android.belrazo.push.model.Client;
import com.evrizo.mobile.android.belrazo.push.model.ProjectInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.events.model.WebMeet;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.adapter.EventView;

import app.contacts.ContactUtils;
import organisation.LinkedOrganisation;
import app.belrazo.push.PushClientCache;
import app.participants.MeetingsHelper;
import api.ApiClient;
import logging.Logger2;
import network.JsonRequest3;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import tasks.BackgroundTask;
import tasks.TaskRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements the credentials listener so that requestCredentials(this, ...) in initialize reports
 * back here, and the repo change listener so that registerChangeListener can route chat changes
 * through onCreated, onDeleted and onUpdated.
 */
public class BelrazoHelper implements BelrazoCredentialsManager.BelrazoCredentialsListener, BaseRepo.OnRepoChangedListener<Chat> {
    /**
     * Set once by getInstance; no code here clears or replaces it.
     */
    private static BelrazoHelper instance;
    /**
     * Dialog shared by startWebMeet, startMeeting and showProgress; each start call replaces it
     * with a new dialog for its own activity, so showProgress acts on the most recently created
     * one.
     */
    private ProgressDialog progressDialog;
    /**
     * Used with matches(), so the whole unique id must fit one of two forms: an optional +country
     * part, an optional bracketed area code and a digit run, such as "+1 (555) 123-4567"; or a
     * bare two- or three-digit number, such as "123".
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("((\\+[0-9]+[\\- \\.]*)?(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9]))|([0-9]{2,3})");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    /**
     * Controller of the chat opened most recently; each open replaces it, and cleanupController
     * cleans up only this one.
     */
    private ChatController chatController;
    /**
     * Chat set by configureChatController; saveFileToChat uploads into it and does nothing while
     * it is null.
     */
    private Chat currentChat = null;
    private MeetingsHelper meetingsHelper = null;
    private ChatRepo chatRepo = null;
    private MeetRepo meetRepo = null;
    private MeetSessionConfig meetSessionConfig = null;
    /**
     * Conference chosen by createOrJoinMeet; joinWebMeet, MeetStartObserver and
     * MeetFallbackListener read it later in the same meet start, so it must be set before those
     * steps run.
     */
    Conference conference;
    /**
     * Package-private so that UnlinkRelinkTask can check it before relinking.
     */
    boolean linking = false;
    /**
     * Copy-on-write list, so a listener can remove itself while notifySuccess or notifyFailure is
     * iterating, as the notification listener does.
     */
    private final CopyOnWriteArrayList<LinkListener> linkListeners = new CopyOnWriteArrayList<>();
    /**
     * The listener that handleBelrazoNotification registered last, kept so the next notification
     * can remove it before adding its own.
     */
    private LinkListener pendingListener;

    /**
     * Told when a link attempt ends: onSuccess once push setup in registerPush or initFirebase has
     * run, onFailure when linkWithUniqueId fails.
     */
    public interface LinkListener {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Outcome of startWebMeet and joinMeet; both skip it when it is null.
     */
    public interface ResultCallback {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Removing any pending run first keeps at most one refresh queued, so calling this again
     * within 5000 ms pushes the refresh back by another 5000 ms.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 5000);
    }

    /**
     * Accepts any individual chats not yet accepted; it runs on the main looper through handler.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            acceptChats(getIndividualChats());
        }
    };

    /**
     * Domains applied by initialize; linkAccount compares the new URLs with these to skip a
     * repeated setupDomain.
     */
    private String httpsDomain = null;
    private String wssDomain = null;
    /**
     * Credentials loaded from storage in initialize; onCredentialsLoaded compares fresh data
     * against these.
     */
    private BelrazoCredentialsDTO credentials = null;

    /**
     * Maps a lower-cased domain to an organisation id. updateOrgIds rebuilds it, and
     * getDomainOrgId and isOrgIdKnown read it for startChatWithUser and toParticipants.
     */
    private HashMap<String, String> domainOrgIds = new HashMap<>();

    /**
     * HashSet iteration fails fast, so a listener must not add or remove chat listeners from
     * inside onCreated, onDeleted or onUpdated.
     */
    private HashSet<ChangeListener<Chat>> chatListeners = new HashSet<>();

    /**
     * Main-looper handler, so scheduled refreshes run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Outcome of startMeeting, reported by MeetStartObserver.
     */
    public interface JoinCallback {
        public void onSuccess();
        public void onFailure();

    }

    /**
     * Starts or finds the one-to-one chat with userId in orgId, then opens the repo's entry for
     * the returned chat id. Errors are only logged, and no chat opens.
     */
    private void openIndividualChat(final String userId, String orgId, final MainFragmentActivity activity, final ContactDTO dto) {
        // An empty user id or org id makes this a silent no-op.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(orgId)) {
            return;
        }

        this.chatRepo.startIndividualChat(userId, orgId, new ApiCallback<Chat>() {
            @Override
            public void onCompleted(final Chat chat) {
                Logger2.info("BelrazoHelper", "1st Chat! : " + chat.getTopic());

                Chat individualChat = chatRepo.getChatById(chat.getId());
                Logger2.info("BelrazoHelper", "2nd Chat! : " + individualChat.getTopic());

                openChatFragment(individualChat, activity, dto);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger2.info("BelrazoHelper", "chat fail: " + errorMessage);
            }
        });
    }

    /**
     * Opens the chat that a notification points at, only when linked and only for notification
     * type 100. The launch intent is cleared in every case, including when nothing opens.
     */
    private void handleNotificationIntent(final Intent messageData, final MainFragmentActivity activity) {
        if (messageData != null && getInstance(EvrizoApplication.getInstance()).isLinked()) {
            int notificationType = NotificationHelper.getValidNotificationType(messageData);
            NotificationManager notificationManager = new NotificationManagerImpl();
            if (notificationType == 100) {
                // Read before the fetch so that the error path can still find the chat through
                // this extra.
                final String boardId = messageData.getStringExtra("board_id");
                notificationManager.fetchChatFromChatNotification(messageData, new ApiCallback<Chat>() {
                    @Override
                    public void onCompleted(Chat chat) {
                        if (chat != null) {
                            openChatById(chat.getId(), activity, null);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        // Fallback: after one second, look up the board id in the local repo and
                        // open the chat if it is there by then. With no board id, the error path
                        // ends here.
                        if (!TextUtils.isEmpty(boardId)) {
                            EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Chat chat = getInstance(EvrizoApplication.getInstance()).getChatById(boardId);

                                    if (chat != null) {
                                        openChatById(chat.getId(), activity, null);
                                    }

                                }
                            }, 1000);
                        }
                    }
                });
            }
        }
        // Runs at once, before either fetch callback.
        activity.clearLaunchIntent();
    }

    /**
     * Rebuilds the domain map from the credentials' linked organisations. Null data or a null list
     * leaves the old map as it is; otherwise the map is cleared first. Domains are lower-cased
     * with Locale.ROOT, so "Example.COM" and "example.com" share one key; for a duplicate domain
     * the last organisation wins, and entries with an empty domain are skipped.
     */
    private void updateOrgIds(final BelrazoCredentialsDTO data) {
        List<LinkedOrganisation> orgsList = null;
        if (data != null) {
            orgsList = data.getLinkedOrganisations();
        }

        if (orgsList != null) {
            domainOrgIds.clear();
            for (LinkedOrganisation org : orgsList) {
                if (!TextUtils.isEmpty(org.getDomain())) {
                    domainOrgIds.put(org.getDomain().toLowerCase(Locale.ROOT), org.getOrgId());
                }
            }
        }
    }

    /**
     * Creates the single helper on the first call; the Application argument is used only then, to
     * initialise ChatClient.
     */
    public static BelrazoHelper getInstance(Application app) {
        if (instance == null) {
            instance = new BelrazoHelper(app);
        }

        return instance;
    }

    private BelrazoHelper(Application app) {
        ChatClient.initialize(app);
    }

    /**
     * Returns the first member with OWNER access, or null when there is none.
     */
    private ChatMember findOwner(List<ChatMember> members) {
        for (ChatMember member : members) {
            if (member.getAccessType() == Chat.MemberAccessType.OWNER) {
                return member;
            }
        }

        return null;
    }

    /**
     * Lower-cases the domain the same way updateOrgIds does. A null domain looks up a null key,
     * which the map never holds, so the result is null.
     */
    private String getDomainOrgId(String domain) {
        String orgId = null;

        if (domainOrgIds != null) {
            orgId = domainOrgIds.get(domain == null ? null : domain.toLowerCase(Locale.ROOT));
        }

        return orgId;
    }

    /**
     * True only when the stored user address and the chat SDK profile id are both non-empty and
     * equal; when it is true, initialize skips domain setup and linking.
     */
    private boolean isProfileMatchingUser() {
        String userId = AppSettings.getInstance().getUserAddress();
        String profileId = null;

        User currentUserProfile = ChatClient.getMyProfile();
        Logger2.debug("BelrazoHelper", "currentUserProfile : " + currentUserProfile);
        if (currentUserProfile != null) {
            profileId = currentUserProfile.getUniqueId();
        }

        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(profileId) && TextUtils.equals(userId, profileId);
    }

    /**
     * Searches the map's values, not its keys, so the argument is an organisation id; an empty id
     * is never known.
     */
    private boolean isOrgIdKnown(String id) {
        boolean isKnown = false;

        if (domainOrgIds != null && !TextUtils.isEmpty(id)) {
            isKnown = domainOrgIds.values().contains(id);
        }

        return isKnown;
    }

    /**
     * Links the SDK to the current user with the given credentials. Domains are reapplied when
     * either URL differs from what initialize stored, even if the checks below then stop the link.
     * A missing user address, client id, secret or org id ends the call without notifying
     * listeners. On success, the repos are created, chat changes are routed here, push is set up
     * (which reports success) and pending chats are accepted. On error, the flag is cleared and
     * listeners get onFailure.
     */
    final void linkAccount(final BelrazoCredentialsDTO dto) {
        if (dto == null) {
            return;
        }

        Logger2.debug("BelrazoHelper", "linkBelrazoAccount");

        final String uniqueId = AppSettings.getInstance().getUserAddress();
        String clientId = dto.getClientId();
        String clientSecret = dto.getClientSecret();
        String orgId = dto.getOrgId();
        String httpsDomain = dto.getAppUrl();
        String wssDomain = dto.getWssUrl();

        if (!TextUtils.equals(httpsDomain, this.httpsDomain) || !TextUtils.equals(wssDomain, this.wssDomain)) {
            ChatClient.setupDomain(null, httpsDomain, wssDomain, null);
        }

        Logger2.debug("BelrazoHelper", "uniqueId : " + uniqueId + " , clientId : " + clientId + " , clientSecret : " + (TextUtils.isEmpty(clientSecret) ? "" : "***") + " , orgId : " + orgId + " , httpsDomain : " + httpsDomain + " , wssDomain : " + wssDomain);
        if (TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(orgId)) {
            return;
        }

        // Set only after the input checks. It is cleared on link error, in initFirebase, or when
        // push setup in registerPush ends.
        linking = true;

        Logger2.debug("BelrazoHelper", "ChatClient.linkWithUniqueId");

        ChatClientDelegateImpl.getInstance().getHttpsDomain();

        ChatClient.linkWithUniqueId(uniqueId, clientId, clientSecret, orgId, new ApiCallback<ChatClientDelegate>() {
            @Override
            public void onCompleted(ChatClientDelegate delegate) {
                Logger2.debug("BelrazoHelper", "linked!");

                // A null delegate leaves the repos as they were; getChatRepo and getMeetRepo can
                // still create them later from ChatClient.
                if (delegate != null) {
                    chatRepo = delegate.createChatRepo();
                    meetRepo = delegate.createMeetRepo();
                }

                registerChangeListener();
                // The link is not reported here; registerPush clears linking and notifies success
                // when its lookups end.
                registerPush();
                acceptChats(getIndividualChats());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger2.info("BelrazoHelper", "failed to link belrazo: " + errorMsg);
                linking = false;
                notifyFailure();
            }
        });

    }

    /**
     * Iterates a snapshot of the list, so listeners that remove themselves do not disturb the
     * loop.
     */
    private void notifyFailure() {
        for (LinkListener listener : linkListeners) {
            listener.onFailure();
        }
    }

    /**
     * Same snapshot iteration as notifyFailure; the notification listener removes itself from
     * inside this loop.
     */
    private void notifySuccess() {
        for (LinkListener listener : linkListeners) {
            listener.onSuccess();
        }
    }

    /**
     * Accepts the chat if needed, replaces the current controller and configures it, which also
     * sets currentChat. It then adds the chat fragment with the chat, its id, its topic and the
     * contact as arguments. Arguments the SDK already placed on the fragment are kept and
     * extended, not replaced.
     */
    private void openChatFragment(Chat chat, final MainFragmentActivity activity, ContactDTO dto) {
        acceptChat(chat);
        chatController = ChatClient.getClientDelegate().createChatController(chat);
        configureChatController(chatController, activity, chat);
        Fragment fragment = chatController.createChatFragment();
        Bundle chatArgs = fragment.getArguments();
        if (chatArgs == null) {
            chatArgs = new Bundle();
        }
        chatArgs.putParcelable("chatObj", chat);
        chatArgs.putString("chatId", chat.getId());
        chatArgs.putString("chatTitle", chat.getTopic());
        chatArgs.putParcelable("contactDTO", dto);
        fragment.setArguments(chatArgs);
        activity.addChatFragment(fragment);
    }

    /**
     * Enables emoji, favourites and file adding, and adds one extra add-file entry that opens the
     * system file picker through pickFiles. Setting currentChat here is what later lets shared
     * files be saved into this chat.
     */
    private void configureChatController(ChatController controller, final MainFragmentActivity activity, Chat chat) {
        currentChat = chat;
        ChatConfig chatConfig = new ChatConfig();
        chatConfig.setEmojiEnabled(true);
        chatConfig.setFavoriteEnabled(true);
        chatConfig.setAddFileEnabled(true);

        ChatConfig.AddFileEntry fileEntry = new ChatConfig.AddFileEntry();
        fileEntry.setIconDrawableRes(R.drawable.ic_content_share_cloud);
        fileEntry.setLabelStringRes(R.string.file_label);
        fileEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.debug("File", "Google drive clicked");
                pickFiles(activity);
            }
        });

        List<ChatConfig.AddFileEntry> fileItems = new ArrayList<>();
        fileItems.add(fileEntry);
        chatConfig.setExtraAddFileEntries(fileItems);

        controller.setChatConfig(chatConfig);
    }

    /**
     * A null or empty list is a no-op; each chat goes through acceptChat, which skips chats
     * already accepted.
     */
    public void acceptChats(final List<Chat> chats) {
        if (chats != null && chats.size() > 0) {
            for (Chat chat : chats) {
                acceptChat(chat);
            }
        }
    }

    public void cleanupController() {
        if (this.chatController != null) {
            this.chatController.cleanup();
        }
    }

    /**
     * Copies the shared URIs off the main thread, then saves them into currentChat.
     */
    public void handleSharedFiles(Intent intent, Context context) {
        TaskRunner.execute(new FileShareTask(intent, context));
    }

    /**
     * Opens a one-to-one chat and picks the organisation from the user's domain. The user's own
     * domain uses the collaboration org id setting; other domains use the credentials map. Nothing
     * happens while no chat repo exists.
     */
    public void startChatWithUser(final String userId, final MainFragmentActivity activity, final ContactDTO dto) {
        if (getChatRepo() != null) {
            if (ContactUtils.isSameDomain(userId, AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""))) {
                openIndividualChat(userId, AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationOrgId, ""), activity, dto);
            } else {
                // Example: for a user id in another domain whose org is not in the map, one
                // credentials request is made. If the refreshed map still lacks that org, or the
                // request fails, no chat opens.
                final String domain = ContactUtils.extractDomain(userId);
                String orgId = getDomainOrgId(domain);
                if (!TextUtils.isEmpty(orgId)) {
                    openIndividualChat(userId, orgId, activity, dto);
                } else {
                    // Org id of the user's domain is unknown yet: refresh credentials and retry
                    BelrazoCredentialsManager.requestCredentials(new BelrazoCredentialsManager.BelrazoCredentialsListener() {
                        @Override
                        public void onCredentialsLoaded(BelrazoCredentialsDTO data) {
                            updateOrgIds(data);
                            String domainOrgId = getDomainOrgId(domain);
                            if (!TextUtils.isEmpty(domainOrgId)) {
                                openIndividualChat(userId, domainOrgId, activity, dto);
                            }
                        }

                        @Override
                        public void onCredentialsFailed(int errorCode, String errorMessage) {
                        }
                    }, activity);
                }
            }
        }
    }

    /**
     * Creates a group chat, tags it, invites the given unique ids under the collaboration org and
     * opens it. Errors at either step are ignored, and nothing opens. This path does not call
     * acceptChat and puts no contact in the fragment arguments.
     */
    public void createGroupChat(String topic, final List<String> uniqueIds, final MainFragmentActivity activity) {
        ChatRepo repo = getChatRepo();
        if (repo != null) {
            repo.createGroupChat(topic, new ApiCallback<Chat>() {
                @Override
                public void onCompleted(final Chat chat) {
                    chat.getTags().put("MITEL_BINDER_TYPE", "MITEL_STREAM");
                    chat.getChatDetail().inviteMembers(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationOrgId, ""), uniqueIds, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            chatController = ChatClient.getClientDelegate().createChatController(chat);
                            configureChatController(chatController, activity, chat);
                            Fragment fragment = chatController.createChatFragment();
                            Bundle chatArgs = fragment.getArguments();
                            if (chatArgs == null) {
                                chatArgs = new Bundle();
                            }
                            chatArgs.putParcelable("chatObj", chat);
                            chatArgs.putString("chatId", chat.getId());
                            chatArgs.putString("chatTitle", chat.getTopic());
                            fragment.setArguments(chatArgs);
                            activity.addChatFragment(fragment);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Unlinks only when linked; both outcomes are ignored.
     */
    public void unlinkBelrazo() {
        Logger2.debug("BelrazoHelper", "unlinkBelrazo()");
        if (ChatClient.isLinked()) {
            ChatClient.unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    /**
     * Returns null for an empty id, when no repo exists, or when the repo has no such chat.
     */
    public Chat getChatById(final String chatId) {
        Chat chat = null;
        ChatRepo repo;

        if (!TextUtils.isEmpty(chatId) && (repo = getChatRepo()) != null) {
            chat = repo.getChatById(chatId);
        }
        return chat;
    }

    /**
     * Maps chat members to conference participants, and returns an empty list when no member is
     * the owner. Members of the owner's organisation or of a known organisation are identified by
     * unique id. Any other member gets a formatted mobile number if the unique id is a phone
     * number, an e-mail if it is an address, and otherwise only a name.
     */
    public List<Participant> toParticipants(List<ChatMember> members) {
        List<Participant> participants = new ArrayList<>();

        if (members != null) {
            ChatMember owner = findOwner(members);
            if (owner != null) {
                String ownerOrgId = owner.getOrgId();
                for (ChatMember member : members) {
                    String orgId = member.getOrgId();

                    Participant participant = new Participant();
                    participant.setFirstName(member.getFirstName());
                    participant.setLastName(member.getLastName());
                    if (!TextUtils.equals(orgId, ownerOrgId) && !isOrgIdKnown(orgId)) {
                        // Members of unknown organisations are added by phone number or e-mail address
                        String uniqueId = member.getUniqueId();

                        Matcher phoneMatcher = PHONE_PATTERN.matcher(uniqueId);
                        Matcher emailMatcher = EMAIL_PATTERN.matcher(uniqueId);

                        if (phoneMatcher.matches()) {
                            participant.setMobilePhone(DateFormatter.formatPhoneNumber(uniqueId));
                        } else if (emailMatcher.matches()) {
                            participant.setEmail(uniqueId);
                        }
                    } else {
                        participant.setId(member.getUniqueId());
                    }


                    participants.add(participant);
                }
            }
        }

        return participants;
    }

    /**
     * Creates the repo from the SDK delegate the first time it is needed while linked, then
     * returns the cached repo; returns null while unlinked if no repo was made.
     */
    public ChatRepo getChatRepo() {
        if (chatRepo == null && ChatClient.isLinked()) {
            chatRepo = ChatClient.getClientDelegate().createChatRepo();
        }

        return chatRepo;
    }

    /**
     * Null when the id is empty, no repo exists or the chat is unknown.
     */
    public String getChatTopic(final String chatId) {
        String topic = null;
        ChatRepo repo;

        if (!TextUtils.isEmpty(chatId) && (repo = getChatRepo()) != null) {
            Chat chat = repo.getChatById(chatId);
            if (chat != null) {
                topic = chat.getTopic();
            }
        }

        return topic;
    }

    /**
     * Returns a new list of the repo's one-to-one chats; the list is empty when no repo exists.
     */
    public List<Chat> getIndividualChats() {
        List<Chat> chats = new ArrayList<>();
        BaseRepo<Chat> repo = getChatRepo();
        if (repo != null) {
            for (Chat chat : repo.getList()) {
                if (chat.isIndividualChat())
                    chats.add(chat);
            }
        }

        return chats;

    }

    /**
     * Returns a copy, so callers can change it without touching the repo's list.
     */
    public List<Chat> getAllChats() {
        List<Chat> chats = new ArrayList<>();
       BaseRepo<Chat> repo = getChatRepo();
       if (repo != null) {
           chats.addAll(repo.getList());
       }

        return chats;
    }

    /**
     * Cold observable: each subscription waits 2000 ms on the main thread, asks the conference
     * service for the conference and emits its meet id. If the service returns no conference,
     * nothing is emitted, and the 30-second timeout ends the stream with a TimeoutException.
     */
    public Observable<String> fetchMeetIdFromConference(final String conferenceId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {

                EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConference(conferenceId, new AsyncCompletion<Conference>() {
                            @Override
                            public void onSuccess(AsyncResult<Conference> asyncResult) {
                                Conference conf = asyncResult.getResult();
                                if (conf != null) {
                                    Logger2.debug("BelrazoHelper", "Meet id from conf : " + conf.getMeetId());
                                    emitter.onNext(conf.getMeetId());
                                    emitter.onComplete();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                emitter.onError(throwable);
                            }
                        });
                    }
                }, 2000);
            }
        }).timeout(30L, TimeUnit.SECONDS);
    }

    /**
     * Same lazy pattern as getChatRepo, for meets.
     */
    public MeetRepo getMeetRepo() {
        if (meetRepo == null && ChatClient.isLinked()) {
            meetRepo = ChatClient.getClientDelegate().createMeetRepo();
        }

        return meetRepo;
    }

    /**
     * Built once, with video and annotation on, and telephony, VoIP, auto-join, invites, meet link
     * and meet id off. Every call returns the same object, so a change made by one caller is seen
     * by all.
     */
    public MeetSessionConfig getMeetSessionConfig() {
        if (meetSessionConfig == null) {
            meetSessionConfig = new MeetSessionConfig();
            meetSessionConfig.setTelephonyEnabled(false);
            meetSessionConfig.setVoIPEnabled(false);
            meetSessionConfig.setVideoEnabled(true);
            meetSessionConfig.setAutoJoinVoIPEnabled(false);
            meetSessionConfig.setInviteParticipantEnabled(false);
            meetSessionConfig.setMeetLinkEnabled(false);
            meetSessionConfig.setAnnotationEnabled(true);
            meetSessionConfig.setMeetIDEnabled(false);

        }

        return meetSessionConfig;
    }

    /**
     * Returns a new list of the chats that are not one-to-one; together with getIndividualChats it
     * splits the repo's list.
     */
    public List<Chat> getGroupChats() {
        List<Chat> chats = new ArrayList<>();

        BaseRepo<Chat> repo = getChatRepo();
        if (repo != null) {
            for (Chat chat : repo.getList()) {
                if (!chat.isIndividualChat())
                    chats.add(chat);
            }
        }

        return chats;

    }

    /**
     * Counts chats, not messages: unread counts of 5, 0 and 2 give 2.
     */
    public int countUnreadChats() {
        int unreadCount = 0;

        BaseRepo<Chat> repo = getChatRepo();
        if (repo != null) {
            for (Chat chat : repo.getList()) {
                if (chat.getUnreadFeedCount() > 0) {
                    ++unreadCount;
                }
            }
        }

        return unreadCount;
    }

    /**
     * Handles a chat notification that launched the activity. The intent needs extras, must be a
     * chat SDK message, and the activity must be set; otherwise nothing happens. When linked, the
     * notification is handled at once. Otherwise a progress indicator shows and handling waits for
     * the next link outcome, which this method does not start itself.
     */
    public void handleBelrazoNotification(final Intent launchWithData, final MainFragmentActivity activity) {
        if (launchWithData != null && launchWithData.getExtras() != null && NotificationHelper.isBelrazoMessage(launchWithData) && activity != null) {

            if (isLinked()) {
                handleNotificationIntent(launchWithData, activity);
            } else {
                activity.setProgressVisible(true);
                // Built anew for each notification, replacing the one still waiting, so the link's
                // outcome reaches the latest activity and intent.
                removeLinkListener(this.pendingListener);
                // On the first notification pendingListener is null, and removing null from the
                // list does nothing.
                this.pendingListener = new LinkListener() {

                    // Both handlers remove this listener after acting, so each waiting
                    // notification is handled once.
                    private void handleFailure(final MainFragmentActivity activity) {
                        activity.setProgressVisible(false);
                        activity.clearLaunchIntent();
                        removeLinkListener(this);
                    }

                    private void handleSuccess(final MainFragmentActivity activity, final Intent launchWithData) {
                        activity.setProgressVisible(false);
                        handleNotificationIntent(launchWithData, activity);
                        removeLinkListener(this);
                    }

                    @Override
                    public void onFailure() {
                        // Posts to the main thread before touching the activity, whatever thread
                        // notifyFailure or notifySuccess ran on.
                        EvrizoApplication.runOnMainThread(() -> handleFailure(activity));
                    }

                    @Override
                    public void onSuccess() {
                        EvrizoApplication.runOnMainThread(() -> handleSuccess(activity, launchWithData));
                    }
                };
                addLinkListener(this.pendingListener);
            }
        }
    }

    /**
     * Starts the link at app start. Stored credentials are loaded; if the SDK profile already
     * matches the user, only the credentials refresh below runs. Otherwise the stored domains are
     * applied and the account is linked. If the account is already linked, a link is running, or
     * there is no client id, push, the change listener and a delayed chat refresh are set up
     * instead.
     */
    public void initialize(final Context context) {
        Logger2.debug("BelrazoHelper", "initializing Belrazo : " + ChatClient.isLinked());
        credentials = BelrazoCredentialsManager.getInstance().loadCredentials();
        if (!isProfileMatchingUser()) {

            httpsDomain = credentials.getAppUrl();
            wssDomain = credentials.getWssUrl();

            if (!TextUtils.isEmpty(httpsDomain) && !TextUtils.isEmpty(wssDomain)) {
                Logger2.debug("BelrazoHelper", "ChatClient.setupDomain");
                ChatClient.setupDomain(null, httpsDomain, wssDomain, null);
            }
            Logger2.debug("BelrazoHelper", "after ChatClient.setupDomain");

            if (!ChatClient.isLinked() && !linking && !TextUtils.isEmpty(credentials.getClientId())) {
                linkAccount(credentials);
            } else {

                registerPush();
                registerChangeListener();
                scheduleRefresh();
            }
        }

        // Always runs. The result arrives in onCredentialsLoaded, which may unlink and relink.
        BelrazoCredentialsManager.requestCredentials(this, context);
    }

    /**
     * Receives the result of the credentials request made in initialize, and always refreshes the
     * domain map. When linked, the link is kept only if the stored credentials equal the new ones
     * and the SDK profile id equals the user address. Otherwise, if the stored credentials had a
     * client id, the SDK is unlinked and UnlinkCallback relinks with the new data. When not linked
     * and no link is running, it links with the new data.
     */
    @Override
    public void onCredentialsLoaded(final BelrazoCredentialsDTO data) {
        updateOrgIds(data);

        if (ChatClient.isLinked()) {
            String profileId = null;
            boolean unlink = false;

            User currentUserProfile = ChatClient.getMyProfile();
            if (currentUserProfile != null) {
                profileId = currentUserProfile.getUniqueId();
            }

            // Compares against the credentials loaded in initialize; this method does not replace
            // them, so later calls compare with the same stored values.
            boolean isSameBelrazoUser = credentials != null && credentials.equals(data) && TextUtils.equals(profileId, AppSettings.getInstance().getUserAddress());

            Logger2.debug("BelrazoHelper", "isSameBelrazoUser : " + isSameBelrazoUser);
            if (!isSameBelrazoUser) {

                if (credentials != null) {
                    Logger2.debug("BelrazoHelper", "storedBelrazoCredentials : " + credentials.toString());
                }

                Logger2.debug("BelrazoHelper", "belrazoCredentialsDTO : " + data.toString());
            }

            // Example: stored credentials without a client id never cause an unlink here, even
            // when the new data differs.
            unlink = !isSameBelrazoUser && credentials != null && credentials.hasClientId();

            if (unlink) {
                ChatClient.unlink(new UnlinkCallback(this, data));
            }
        } else if (!linking) {
            linkAccount(data);
        }
    }

    @Override
    public void onCredentialsFailed(int errorCode, String errorMessage) {
    }

    /**
     * Invites unique ids under the collaboration org to an existing chat, and does nothing if the
     * chat is unknown. With an activity, the progress indicator is hidden when the invite ends.
     * When openChat is set, the chat opens whether the invite succeeded or failed. With a null
     * activity, the invite is still sent but nothing is shown.
     */
    public void inviteToChat(String chatId, List<String> uniqueIds, final boolean openChat, final MainFragmentActivity activity) {
        ChatRepo repo = getChatRepo();
        if (repo != null) {
            final Chat chat = repo.getChatById(chatId);
            if (chat != null) {
                if (activity != null) {
                    activity.setProgressVisible(true);
                }
                chat.getChatDetail().inviteMembers(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationOrgId, ""), uniqueIds, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Logger2.info("BelrazoHelper", "invite ok");
                        if (activity != null) {
                            activity.setProgressVisible(false);
                            if (openChat) {
                                openChatFragment(chat, activity, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger2.info("BelrazoHelper", "invite fail");
                        if (activity != null) {
                            activity.setProgressVisible(false);
                            if (openChat) {
                                openChatFragment(chat, activity, null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a web meet for an event when collaboration or rooms is enabled; otherwise it does
     * nothing and the callback is not called. The web meet is fetched on an io thread and handled
     * on the main thread, and a "RESPONSE_SUCCESS" code stores the meet id on the event and
     * launches the meet. The callback hears success or failure on completion; on error only the
     * progress dialog is hidden.
     */
    public void startWebMeet(final EventView event, final MainFragmentActivity activity, final ResultCallback callback) {
        boolean notify = callback != null;
        boolean hasFeature = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false);

        if (hasFeature) {
            progressDialog = new ProgressDialog(activity);
            showProgress(true, 0, activity.getString(R.string.starting_meet));
            // Reset for each call, so onComplete reports this call's outcome.
            webMeetStarted = false;

            ApiClient.getInstance(EvrizoApplication.getInstance()).getWebMeet(event.getEventId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WebMeet>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(WebMeet response) {

                    Logger2.debug("amk", "startWebMeet onNext() : " + response.code);
                    if (TextUtils.equals(response.code, "RESPONSE_SUCCESS")) {
                        String meetId = response.data.getMeetId();
                        event.setBelrazoMeetId(meetId);
                        MeetActivity.launchWebMeet(activity, meetId, event);
                        webMeetStarted = true;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Logger2.debug("amk", "startWebMeet onNext() : " + e.getLocalizedMessage());
                    showProgress(false, 0, "");
                }

                @Override
                public void onComplete() {
                    showProgress(false, 0, "");
                    if (notify) {
                        if (webMeetStarted) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the user's meets and launches the first one whose id equals meetId, with the given
     * conference. The callback gets onSuccess only when a meet was launched, and onFailure on a
     * null list, no match or an error. Without a meet repo nothing happens and the callback is not
     * called.
     */
    public void joinMeet(final String meetId, final Conference conference, final MainFragmentActivity activity, final ResultCallback callback) {
        boolean notify = callback != null;
        MeetRepo repo = getMeetRepo();
        if (repo != null) {
            repo.fetchMeets(new ApiCallback<List<Meet>>() {
                @Override
                public void onCompleted(List<Meet> list) {
                    boolean meetFound = false;

                    if (list != null) {
                        for (Meet meet : list) {
                            if (TextUtils.equals(meet.getID(), meetId)) {
                                MeetActivity.launchMeet(activity, meet, conference);
                                meetFound = true;
                                break;
                            }
                        }
                    } else {
                        Logger2.info("BelrazoHelper", "meets list is null");
                    }

                    if (notify) {
                        if (meetFound) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (notify) {
                        callback.onFailure();
                    }
                }
            });
        }

    }

    /**
     * Shows a progress dialog, then runs joinWebMeet on an io thread with meetId passed as its
     * binderId. The resulting meet id goes to MeetStartObserver on the main thread.
     */
    public void startMeeting(final String meetId, final String topic, final List<Participant> participants, final MainFragmentActivity activity, final JoinCallback callback) {
        progressDialog = new ProgressDialog(activity);
        showProgress(true, 0, activity.getString(R.string.starting_meet));

        joinWebMeet(meetId, topic, participants).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MeetStartObserver(this, activity, callback));
    }

    /**
     * Same steps as openChatFragment, for a chat looked up by id; nothing happens while no repo
     * exists or the id is unknown.
     */
    public void openChatById(final String chatId, final MainFragmentActivity activity, final ContactDTO dto) {
        ChatRepo repo = getChatRepo();
        if (repo != null) {
            Chat chat = repo.getChatById(chatId);
            if (chat != null) {
                acceptChat(chat);
                chatController = ChatClient.getClientDelegate().createChatController(chat);
                configureChatController(chatController, activity, chat);
                Fragment fragment = chatController.createChatFragment();
                Bundle chatArgs = fragment.getArguments();
                if (chatArgs == null) {
                    chatArgs = new Bundle();
                }
                chatArgs.putParcelable("chatObj", chat);
                chatArgs.putString("chatId", chat.getId());
                chatArgs.putString("chatTitle", chat.getTopic());
                chatArgs.putParcelable("contactDTO", dto);
                fragment.setArguments(chatArgs);
                activity.addChatFragment(fragment);
            }
        }
    }

    /**
     * Opens the system chooser for any openable files, with several allowed; the result returns to
     * the activity's onActivityResult under request code 42.
     */
    public void pickFiles(final MainFragmentActivity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Kittens!"), 42);
    }

    /**
     * Accepts newly created chats, then forwards them to every chat listener; getInstance here
     * returns this same singleton.
     */
    @Override
    public void onCreated(List<Chat> chats) {
        Logger2.debug("BelrazoHelper", "onCreated");

        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).acceptChats(chats);

        for (ChangeListener<Chat> changeListener : chatListeners) {
            changeListener.onCreated(chats);
        }

    }

    /**
     * Forwarded unchanged to every chat listener.
     */
    @Override
    public void onDeleted(List<Chat> chats) {
        Logger2.debug("BelrazoHelper", "onDeleted");
        for (ChangeListener<Chat> changeListener : chatListeners) {
            changeListener.onDeleted(chats);
        }

    }

    /**
     * Forwarded unchanged to every chat listener.
     */
    @Override
    public void onUpdated(List<Chat> chats) {
        Logger2.debug("BelrazoHelper", "onUpdated");

        for (ChangeListener<Chat> changeListener : chatListeners) {
            changeListener.onUpdated(chats);
        }
    }

    /**
     * Group chats go through meetingsHelper.removeMeetings before the SDK call. Errors are only
     * logged.
     */
    public void removeChat(Chat chat) {
        if (!chat.isIndividualChat()) {
            if (meetingsHelper == null) {
                meetingsHelper = new MeetingsHelper();
            }

            meetingsHelper.removeMeetings(chat);

        }
        ChatClient.getClientDelegate().createChatRepo().deleteOrLeaveChat(chat, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Logger2.debug("BelrazoHelper", "removeChat completed ");
            }

            @Override
            public void onError(int i, String s) {
                Logger2.info("BelrazoHelper", "removeChat error " + s + " " + i);

            }
        });
    }

    /**
     * Detaches this helper from the repo's change events; registerChangeListener attaches it
     * again.
     */
    public void clearChatListener() {
        ChatRepo repo = getChatRepo();
        if (repo != null) {
            repo.setOnChangedListener(null);
            Logger2.debug("BelrazoHelper", "removed setOnChangedListener");

        }
    }

    /**
     * Hands the messaging token to the SDK's notification manager; the token is ignored while
     * there is no client delegate.
     */
    public void setDeviceToken(String deviceToken) {
        ChatClientDelegate clientDelegate = ChatClient.getClientDelegate();

        if (clientDelegate != null) {
            clientDelegate.getNotificationManager().setNotificationDeviceToken(deviceToken);
            Logger2.debug("BelrazoHelper", "After setting token : " + deviceToken);
        }
    }

    /**
     * Routes repo changes to onCreated, onDeleted and onUpdated; does nothing while no repo
     * exists.
     */
    public void registerChangeListener() {
        ChatRepo repo = getChatRepo();

        if (repo != null) {
            repo.setOnChangedListener(this);
            Logger2.debug("BelrazoHelper", "added setOnChangedListener");

        }
    }

    /**
     * Adds a listener at most once, compared by equals.
     */
    public void addLinkListener(final LinkListener listener) {

        if (!linkListeners.contains(listener)) {
            linkListeners.add(listener);
        }

    }

    /**
     * Copies shared content to local files on a background thread, then saves each file into
     * currentChat. The context must be a MainFragmentActivity, because onPostExecute casts it to
     * show a snackbar.
     */
    private class FileShareTask extends BackgroundTask<ArrayList<SharedFile>> {

        private Intent intent;
        private Context context;
        private ProgressDialog progressDialog;

        public FileShareTask(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);

        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage(context.getString(com.belrazo.sdk.R.string.please_wait));
            progressDialog.show();
        }

        @Override
        public ArrayList<SharedFile> call() {

            ArrayList<SharedFile> fileArrayList = new ArrayList<>();
            // Clip data holds the items when several files were shared; otherwise the single URI
            // in the data field is used. With neither, the list is empty.
            if (intent.getClipData() != null) {
                int count = intent.getClipData().getItemCount();
                for (int i = 0; i < count; i++) {
                    fileArrayList.add(toSharedFile(intent.getClipData().getItemAt(i).getUri()));
                }
            } else if (intent.getData() != null) {
                fileArrayList.add(toSharedFile(intent.getData()));
            }

            return fileArrayList;
        }

        @Override
        public void onPostExecute(ArrayList<SharedFile> files) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            for (final SharedFile file : files) {

                if (!TextUtils.isEmpty(file.getPath()) && !TextUtils.isEmpty(file.getName())) {
                    saveFileToChat(file.getName(), file.getPath(), new ApiCallback<Void>() {

                        @Override
                        public void onCompleted(Void aVoid) {
                            LogFileCleaner.getInstance(context).remove(file.getPath());
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Logger2.debug("fileCode", "Error code is : " + errorCode + " Message is : " + errorMsg);
                            LogFileCleaner.getInstance(context).remove(file.getPath());
                        }
                    });
                } else {
                    Snackbar snackbar = Snackbar.make(((MainFragmentActivity) context).findViewById(R.id.rootView),
                            R.string.client_max_body_size, Snackbar.LENGTH_INDEFINITE);
                    TextView textView = snackbar.getView().findViewById(com.belrazo.sdk.R.id.snackbar_text);
                    textView.setMaxLines(5);
                    snackbar.setAction(R.string.button_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    snackbar.show();
                }
            }
        }

        /**
         * SharedFileFactory makes the local copy; its path or name can come back empty, which
         * onPostExecute checks for.
         */
        private SharedFile toSharedFile(final Uri uri) {
            return SharedFileFactory.create(uri, context);
        }

    }

    /**
     * Removing a listener that is absent, or null, does nothing.
     */
    public void removeLinkListener(final LinkListener listener) {
        linkListeners.remove(listener);
    }

    public void removeChatListener(final ChangeListener<Chat> listener) {
        chatListeners.remove(listener);
    }

    /**
     * A set, so adding the same listener twice keeps one entry.
     */
    public void addChatListener(final ChangeListener<Chat> listener) {
        chatListeners.add(listener);
    }


    /**
     * Uploads into the chat last set by configureChatController; with no chat opened yet, the
     * callback is never called.
     */
    public void saveFileToChat(String fileName, String path, ApiCallback<Void> callback) {
        if (currentChat != null) {
            ToolKit.saveFileToChat(currentChat, fileName, path, callback);
        }
    }

    /**
     * Accepts a chat that is not yet accepted, through the singleton's chat repo; the outcome is
     * ignored.
     */
    public void acceptChat(final Chat chat) {
        if (!chat.isAccepted()) {
            getInstance(EvrizoApplication.getInstance()).getChatRepo().acceptChat(chat, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    /**
     * Gson maps the "meet_id" JSON field to meetId; createOrJoinMeet also uses it to wrap a meet
     * id it already knows.
     */
    public class MeetIdData {
        @com.google.gson.annotations.SerializedName("meet_id")
        public String meetId;

        public MeetIdData(String meetId) {
            this.meetId = meetId;
        }

    }

    /**
     * Cold observable that creates a new one-off conference for the binder. Example: subscribing
     * at 10:00 gives a start of 10:05 and an end of 11:05 in the device's time zone. The binder id
     * is set only when non-empty, and participants are added in order. The service result is
     * emitted once; a failure, or 30 s with no answer, ends the stream with an error.
     */
    public Observable<Conference> createConference(final List<Participant> participants, final String binderId, final String topic) {

        return Observable.create(new ObservableOnSubscribe<Conference>() {
            @Override
            public void subscribe(final ObservableEmitter<Conference> emitter) throws Exception {
                Logger2.info("startNewConference2", "Sub" + participants.size() + " , binderId : " + binderId);
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.MINUTE, 5);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(startCalendar.getTime());
                endCalendar.add(Calendar.HOUR, 1);

                startCalendar.setTime(startCalendar.getTime());
                endCalendar.setTime(endCalendar.getTime());

                Conference conference = ConferenceFactory.getNewConference();
                conference.setEndTime(endCalendar.getTime());
                conference.setStartTime(startCalendar.getTime());
                conference.setTimezone(TimeZone.getDefault().getID());
                if (!TextUtils.isEmpty(binderId)) {
                    conference.setBinderId(binderId);
                }

                conference.setName(topic);
                conference.setSMSTimeout(5);
                conference.setReminderTimeout(0);
                conference.setFrequency(Frequency.Never);
                for (Participant participant : participants) {
                    Logger2.info("Parts", participant.toString());
                    conference.getParticipants().add(participant);
                }

                EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().createConference(conference, new AsyncCompletion<Conference>() {
                    @Override
                    public void onSuccess(AsyncResult<Conference> asyncResult) {
                        Logger2.debug("BelrazoHelper", "startNewConference2 conference created : " + asyncResult.getResult().getMeetId());

                        emitter.onNext(asyncResult.getResult());
                        emitter.onComplete();

                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        Logger2.debug("BelrazoHelper", "startNewConference2 conference creation failed : " + throwable.getMessage());
                        emitter.onError(throwable);
                    }
                });
            }
        }).timeout(30L, TimeUnit.SECONDS);
    }

    /**
     * Posts to the main thread after delay ms, sets tag as the message of progressDialog and shows
     * or dismisses it. The dialog must already exist, so startWebMeet or startMeeting must have
     * run first.
     */
    void showProgress(final boolean show, final int delay, final String tag) {
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(tag);
                if (show) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }

            }
        }, delay);
    }

    /**
     * Sets up a second Firebase app named "secondary" from the push client and project info,
     * reusing it if it already exists. It asks that app for a messaging token and passes the token
     * to setDeviceToken. Linking is reported as done right after the token request starts, without
     * waiting for the token.
     */
    private void initFirebase(Client client, ProjectInfo firebaseInfo) {
        TaskRunner.post(new Runnable() {

            private void handleToken(Task task) {
                if (!task.isSuccessful()) {
                    Log.w("BelrazoHelper", "getInstanceId failed", task.getException());
                    return;
                }

                if (task.getResult() != null) {
                    String deviceToken = (String) task.getResult();
                    Logger2.debug("BelrazoHelper", "Other deviceToken : " + deviceToken);
                    setDeviceToken(deviceToken);
                }
            }

            @Override
            public void run() {
                FirebaseOptions options = null;
                FirebaseApp otherApp = null;
                String applicationId = client.getClientInfo().getMobilesdkAppId();
                // Only the first API key of the client is used.
                String apikey = client.getApiKeys().get(0).getCurrentKey();

                String databaseUrl = firebaseInfo.getFirebaseUrl();

                Logger2.debug("BelrazoHelper", "ApplicationId : " + applicationId + " , ProjectId : " + firebaseInfo.getProjectId() + " , Database URL : " + databaseUrl + " , ApiKey : " + apikey + " , GcmSenderId : " + firebaseInfo.getProjectNumber());

                options = new FirebaseOptions.Builder()
                        .setApplicationId(applicationId)
                        .setApiKey(apikey)
                        .setDatabaseUrl(databaseUrl)
                        .setProjectId(firebaseInfo.getProjectId())
                        .setGcmSenderId(firebaseInfo.getProjectNumber())
                        .build();

                // getInstance throws IllegalStateException when no app of that name exists; that
                // case falls through to initializeApp.
                try {
                    otherApp = FirebaseApp.getInstance("secondary");
                } catch (IllegalStateException e) {

                }

                if (otherApp == null) {
                    otherApp = FirebaseApp.initializeApp(EvrizoApplication.getInstance(), options, "secondary");
                }
                otherApp.get(FirebaseMessaging.class).getToken()
                        .addOnCompleteListener(task -> handleToken(task));
                linking = false;
                notifySuccess();
            }
        });
    }


    /**
     * fromFuture blocks the subscribing thread until the future completes, so subscribe on a
     * background scheduler, as startMeeting does.
     */
    public Observable<AsyncResult<List<Conference>>> getConferences() {
        return Observable.fromFuture(EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(null));
    }


    /**
     * Cold observable that asks the server for a conference's web meet at the conference URL plus
     * the id and "webmeet", and emits the parsed response once. Without a conference URL nothing
     * is sent, and the 30 s timeout ends the stream with an error; a Volley error is forwarded as
     * its cause.
     */
    public Observable<WebMeetResponse> fetchWebMeet(final String conferenceId) {
        return Observable.create(new ObservableOnSubscribe<WebMeetResponse>() {
            @Override
            public void subscribe(final ObservableEmitter<WebMeetResponse> emitter) throws Exception {

                final Uri uri = ContactsUris.getConferenceUrl();

                if (uri == null) {
                    return;
                }
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(conferenceId).appendPath("webmeet");

                Logger2.info("startWebMeet", builder.toString());

                JsonRequest3 webMeetRequest = new JsonRequest3(builder.toString(), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Logger2.info("Json", response.toString());

                        Gson gson = new Gson();
                        WebMeetResponse meetResponse = gson.fromJson(response.toString(), WebMeetResponse.class);
                        emitter.onNext(meetResponse);
                        emitter.onComplete();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.onError(error.getCause());
                    }
                });

                EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(webMeetRequest);
            }
        }).timeout(30L, TimeUnit.SECONDS);
    }

    // Conference of the binder that starts within the next ten minutes, if any
    public Observable<Conference> findActiveConference(final String binderId) {
        return getConferences().flatMap(new Function<AsyncResult<List<Conference>>, ObservableSource<Conference>>() {
            @Override
            public ObservableSource<Conference> apply(AsyncResult<List<Conference>> asyncRes) throws Exception {
                if (asyncRes.getResult() != null && !TextUtils.isEmpty(binderId)) {
                    List<Conference> conferenceList = asyncRes.getResult();
                    for (Conference conference : conferenceList) {
                        // Example: at 12:00 a start of 12:08 gives 11:58 and passes, while a start
                        // of 12:15 does not. Conferences that already started also pass, since
                        // there is no lower bound, and the first match in list order wins.
                        if (TextUtils.equals(conference.getBinderId(), binderId) && ((conference.getStartTime().getTime() - 600000) <= System.currentTimeMillis())) {
                            Logger2.info("MeetNow", "has meet");
                            return Observable.just(conference);
                        }
                    }
                }

                return Observable.empty();
            }
        });
    }

    /**
     * concat subscribes to createConference only if findActiveConference completes empty, and
     * take(1) stops after the first conference. So an existing conference is reused rather than a
     * new one created.
     */
    public Observable<Conference> startConference(final String binderId, final String topic, final List<Participant> participants) {
        return Observable.concat(findActiveConference(binderId), createConference(participants, binderId, topic)).take(1L);
    }

    /**
     * Gson target for the web meet response; the constructor wraps a meet id already known from
     * the conference.
     */
    public class WebMeetResponse {
        @com.google.gson.annotations.SerializedName("code")
        public String code;

        @com.google.gson.annotations.SerializedName("data")
        public MeetIdData data;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(code).append(" : ").append(data != null ? data.meetId : "null");

            return builder.toString();
        }

        public WebMeetResponse(MeetIdData data) {
            this.data = data;
        }

    }

    /**
     * Set by startWebMeet's onNext and read in its onComplete; all calls share it.
     */
    boolean webMeetStarted = false;

    /**
     * Turns createOrJoinMeet's response into a meet id. It uses the id in the response when
     * present, and otherwise looks it up later through the conference service.
     */
    public Observable<String> joinWebMeet(final String binderId, final String topic, final List<Participant> participants) {

        return createOrJoinMeet(binderId, topic, participants).flatMap(new Function<WebMeetResponse, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final WebMeetResponse meetResponse) throws Exception {
                if (meetResponse.data != null && meetResponse.data.meetId != null) {

                    return Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                            String meetId = meetResponse.data.meetId;
                            Logger2.debug("BelrazoHelper", "joinWebMeet meetid : " + meetId);
                            emitter.onNext(meetId);
                            emitter.onComplete();
                        }
                    });

                } else {
                    // createOrJoinMeet set conference earlier in this same chain, so this is the
                    // conference the response came from.
                    return fetchMeetIdFromConference(conference.getId());
                }
            }
        });
    }

    // Participant limit of a meet, only when rooms or collaboration is enabled; 0 means no limit
    public int getMaxParticipants() {
        boolean hasFeature = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false)
                || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);

        return hasFeature ? 49 : 0;
    }


    /**
     * Reuses or creates the binder's conference and stores it in the conference field for the
     * later steps. It emits the conference's meet id, or asks the server's web meet endpoint when
     * the conference has none yet.
     */
    public Observable<WebMeetResponse> createOrJoinMeet(final String binderId, final String topic, final List<Participant> participants) {
        return startConference(binderId, topic, participants).flatMap(new Function<Conference, ObservableSource<WebMeetResponse>>() {
            @Override
            public ObservableSource<WebMeetResponse> apply(Conference startedConference) throws Exception {
                conference = startedConference;
                if (TextUtils.isEmpty(startedConference.getMeetId())) {
                    return fetchWebMeet(startedConference.getId());
                }
                return Observable.just(new WebMeetResponse(new MeetIdData(startedConference.getMeetId())));
            }
        });
    }

    /**
     * Finds the push client for this package. With a client and project info, the project number
     * is saved as the push sender id and a secondary Firebase app supplies the token. With no
     * client, the default Firebase project's token is used and the sender id is saved empty. Each
     * path ends by clearing linking and notifying success.
     */
    public void registerPush() {
        PushClientCache.getInstance().findClient(EvrizoApplication.getInstance().getPackageName(), new PushClientCache.Callback<Client>() {

            @Override
            public void onFound(final Client client) {

                PushClientCache.getInstance().fetchProjectInfo(new PushClientCache.Callback<ProjectInfo>() {

                    @Override
                    public void onFound(ProjectInfo firebaseInfo) {
                        Logger2.debug("BelrazoHelper", firebaseInfo.getProjectNumber());
                        AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.BelrazoPushSenderId, firebaseInfo.getProjectNumber());
                        AppSettings.getInstance().commitChanges();
                        Logger2.debug("BelrazoHelper", "Setting Belrazo Push From Assets : ");
                        initFirebase(client, firebaseInfo);
                    }

                    @Override
                    public void onNotFound() {
                        // The link is up without push, so it is reported as done.
                        linking = false;
                        notifySuccess();
                    }
                });
            }

            @Override
            public void onNotFound() {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A failed token request is only logged, and the sender id is left
                                // unchanged.
                                if (!task.isSuccessful()) {
                                    Logger2.warning("BelrazoHelper", "getInstanceId failed", task.getException());
                                } else if (task.getResult() != null) {
                                    AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.BelrazoPushSenderId, "");
                                    AppSettings.getInstance().commitChanges();

                                    String deviceToken = task.getResult();
                                    Logger2.debug("BelrazoHelper", "Setting Belrazo Push From Default Firebase project : " + deviceToken);
                                    setDeviceToken(deviceToken);
                                }
                                // The link is up with or without a token, so it is reported as
                                // done once the token request ends.
                                linking = false;
                                notifySuccess();
                            }
                        });
            }
        });
    }

    public boolean isLinked() {
        return ChatClient.isLinked();

    }
}
