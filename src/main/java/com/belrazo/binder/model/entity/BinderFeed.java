/*
 * Presents one feed entry as typed accessors over properties that EntityBase reads by key for this
 * item id and object id. Most getters read an id-valued property and wrap it in a light entity
 * that carries that id and the feed's object id. They cache the wrapper in a field, rebuild it
 * only when the id changes and clear it when the property is empty. The page, affected-user and
 * email-attachment getters send a RETRIEVE_LIST request through mBinderSdk and fill the returned
 * list from the response callback. The offline flag switches type, timestamps, actor, delegate and
 * two comment kinds to local fields, whose setters work only offline.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class BinderFeed extends EntityBase {
    /**
     * Log tag used by the null-member warnings in getActor and getDelegate.
     */
    private static final String TAG = "BinderFeed";
    /**
     * Cache for getSignatureFile. Like most entity fields below, it is replaced only when the
     * feed_signature_file id differs from the cached id, so callers get the same instance across
     * calls while the id is unchanged.
     */
    private SignatureFile signatureFile;
    private SignatureFile originalSignatureFile;
    private BinderSignee signee;
    private BinderComment flowComment;
    private BinderTransaction transaction;

    /**
     * Online, getBinderComment rebuilds this from the board_comment property. Offline, only
     * setBinderComment changes it.
     */
    private BinderComment boardComment;
    private BinderPage firstPage;
    private BinderComment pageComment;
    private BinderPositionComment positionComment;
    private BinderResource resource;
    private BinderResource originalResource;
    /**
     * Online, getActor rebuilds this from the actor property. Offline, it holds whatever setActor
     * stored, which is null if setActor was never called.
     */
    private BinderMember actor;
    private BinderMember delegate;
    private BinderComment todoComment;
    private BinderTodo todo;
    private BinderFolder folder;
    private BinderFile file;
    /**
     * One list instance reused by getEmailAttachments. Each call clears it, so a list handed out
     * earlier is emptied and refilled as well.
     */
    private List<BinderResource> emailAttachments;

    /**
     * Keyed by the feed's object id rather than by a property, see getBinderObject.
     */
    private BinderObject binderObject;
    /**
     * Compared against the userboard property id in getInnerBinder.
     */
    private UserBinder userBoard;
    /**
     * Cache for getMeet, scoped to the current user's id rather than the feed's object id.
     */
    private UserBinder meet;
    /**
     * Upload fraction set by setFileUploadProgress; getTotalProgress scales it by 100 while
     * convertStatus is 10.
     */
    private float fileUploadProgress;
    /**
     * Local state that no property feeds. It stays 0 until setConvertStatus is called, and
     * getTotalProgress reports 0 for it.
     */
    private int convertStatus = 0;
    /**
     * type, createdTime and updatedTime mirror properties. Online, their getters overwrite them on
     * every call. Offline, they keep what the setters stored or the last value read before
     * switching offline.
     */
    private int type;
    private long createdTime;
    private long updatedTime;
    /**
     * Decides whether the mirrored getters consult properties or local fields, and whether the
     * offline-only setters throw.
     */
    private boolean offline;
    /**
     * Caches for getActivityTodo and getActivityFlow, following the same id-comparison rule as the
     * other entity fields.
     */
    private BinderTodo activityTodo;
    private BinderFlow activityFlow;

    /**
     * The default feed is online, so every mirrored getter reads from properties.
     */
    public BinderFeed() {
        this(false);
    }

    /**
     * Passing true makes type, timestamps, actor, delegate and the flow and board comments come
     * from local fields filled by the setters.
     */
    public BinderFeed(boolean isOffline) {
        offline = isOffline;
    }

    /**
     * Linear search by id that skips null entries. It returns null for an empty or null list. The
     * response callback uses it to drop repeated ids, so ids [a, b, a] in one response yield two
     * resources.
     */
    private BinderResource findEmailAttachment(String id) {
        if (emailAttachments != null && !emailAttachments.isEmpty()) {
            for (BinderResource attachment : emailAttachments) {
                if (attachment != null && StringUtils.isEqual(attachment.getId(), id)) {
                    return attachment;
                }
            }
        }
        return null;
    }

    /**
     * Creates an online feed addressed by feed id and object id; every child entity its getters
     * build carries this object id.
     */
    public static BinderFeed newInstance(String feedId, String objectId) {
        BinderFeed feed = new BinderFeed();
        feed.setId(feedId);
        feed.setObjectId(objectId);
        return feed;
    }

    public long getCallEndTime() {
        // The value comes straight from the property store on each call, with no caching.
        return super.getPropertyLongValue("call_log_end_time");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("call_log_start_time");
    }

    public int getCallStatus() {
        // The long property value is narrowed to int by the cast.
        return (int)super.getPropertyLongValue("call_log_status");
    }

    public String getBoardViewTokens() {
        return super.getProperty("view_tokens_token");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public String getBinderName() {
        return super.getProperty("board_name");
    }

    public String getActorId() {
       // Dereferences getActor directly, so an actor must exist. Offline, that means setActor must
       // have stored a non-null member first.
       return getActor().getId();
    }

    public BinderFlow getActivityFlow() {
       // Same cache-by-id pattern as the other entity getters. An empty feed_activity_flow
       // property clears the cached flow and returns null.
       String id = super.getProperty("feed_activity_flow");
        if (!StringUtils.isEmpty(id)) {
            // The cached flow is reused only while its id equals the property, so a changed id
            // produces a fresh BinderFlow with the feed's object id.
            if (activityFlow == null || !StringUtils.isEqual(activityFlow.getId(), id)) {
                activityFlow = new BinderFlow();
                activityFlow.setId(id);
                activityFlow.setObjectId(mObjectId);
            }
        } else {
            activityFlow = null;
        }
        return activityFlow;
    }

    public BinderTodo getActivityTodo() {
        // Mirrors getActivityFlow for the activity_todo property.
        String id = super.getProperty("activity_todo");
        if (!StringUtils.isEmpty(id)) {
            if (activityTodo == null || !StringUtils.isEqual(activityTodo.getId(), id)) {
                activityTodo = new BinderTodo();
                activityTodo.setId(id);
                activityTodo.setObjectId(mObjectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public List<EntityBase> getAttachedFiles() {
        if (getType() == 606) {
            BinderReference todoReference = getTodoReference();
            if (todoReference != null) {
                return todoReference.getFiles();
            }
        } else {
            FlowReference flowReference = getFlowReference();
            if (flowReference != null) {
                return flowReference.getFiles();
            }
        }
        return null;
    }

    public BinderMember getActor() {
        // A signed signature feed is attributed to the signature file's creator
        if (getType() == 1200) {
            // getSignatureFile also refreshes the cached signature file as a side effect of this
            // check.
            final SignatureFile signatureFile = getSignatureFile();
            if (signatureFile != null && signatureFile.getSignStatus() == 30) {
                return signatureFile.getCreator();
            }
        }
        String uid = null;
        // Offline skips the property entirely and returns the stored actor unchanged.
        if (!offline) {
            uid = super.getProperty("actor");
            if (!StringUtils.isEmpty(uid)) {
                if (actor == null || !StringUtils.isEqual(actor.getId(), uid)) {
                    actor = new BinderMember();
                    actor.setId(uid);
                    actor.setObjectId(mObjectId);
                }
            } else {
                // An empty actor property yields a new member with no id, and a different instance
                // on each call, rather than a cached one.
                actor = new BinderMember();
            }
        }

        // Online, both branches above assign a member, so a null here arises only offline. The
        // warnings record the context that led to it.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", uid);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    /**
     * Not cached: each call returns a new member, or null when the property is empty.
     */
    public BinderMember getBotUser() {
        String uid = super.getProperty("view_token_actor_file_as");
        BinderMember bot = null;
        if (!StringUtils.isEmpty(uid)) {
            bot = new BinderMember();
            bot.setId(uid);
            bot.setObjectId(mObjectId);
        }
        return bot;
    }

    public String getCurrentUserId() {
        return super.getProperty("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getProperty("current_user_token");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("flow_due_date");
    }

    public int getEmailAttachmentCount() {
        return (int) super.getPropertyLongValue("email_attachment_files_count");
    }

    public List<BinderResource> getEmailAttachments() {
        // The list is created once and then cleared on every call before the request goes out. The
        // callback appends into that same list, so its contents on return depend on when
        // sendRequest invokes the listener.
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }
        emailAttachments.clear();

        // A fresh random request id per call keeps separate retrievals distinguishable.
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        // Asks for the email_attachment_files list of this feed item under its object id.
        request.addDataItem("property", "email_attachment_files");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A non-success response, or a response without the email_attachment_files key,
                // leaves the list empty.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> responseDatas = response.getDatas().datasWithKey("email_attachment_files");
                    if (responseDatas != null) {
                        for (JsonResponseData data : responseDatas) {
                            BinderResource resource;
                            String id = data.stringValueWithKey("id");

                            // Skips ids already added to this list during the same refill.
                            resource = findEmailAttachment(id);
                            if (resource != null) {
                                continue;
                            }

                            resource = new BinderResource();
                            resource.setObjectId(mObjectId);
                            resource.setId(id);
                            emailAttachments.add(resource);
                        }
                    }
                }
            }
        });
        return emailAttachments;
    }

    public String getEmailSubject() {
        return super.getProperty("email_subject");
    }

    public long getFavoriteTimestamp() {
        return super.getPropertyLongValue("favorite_timestamp");
    }

    public String getFeedFileName() {
        return super.getProperty("file_name");
    }

    public String getFeedSignatureFileName() {
        return super.getProperty("signature_name");
    }

    public int getFileCount() {
        return (int) super.getPropertyLongValue("files_count");
    }

    public BinderFile getFile() {
        // A changed file id replaces the cached BinderFile. An empty id clears it, which makes
        // getFileName fall back to the file_name property.
        String id = super.getProperty("file");
        if (!StringUtils.isEmpty(id)) {
            if (file == null || !StringUtils.isEqual(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    public String getFileName() {
        // With no file property, the raw file_name value is returned. With one, the name comes
        // from the BinderFile wrapper that getFile builds.
        if (getFile() == null) {
            return super.getProperty("file_name");
        }
        return getFile().getName();
    }

    public List<BinderFile> getFiles() {
        // Returns a new list on each call, holding one uncached BinderFile per id in order. It
        // returns an empty list, not null, when the files property is absent.
        List<BinderFile> files = new ArrayList<>();
        ArrayList<String> fileIds = super.getPropertyStringArrayValue("files");
        if (fileIds != null) {
            for (String id : fileIds) {
                BinderFile file = new BinderFile();
                file.setId(id);
                file.setObjectId(mObjectId);
                files.add(file);
            }
        }

        return files;
    }

    public BinderPage getFirstPage() {
        // The cached page is rebuilt only when the first_page id changes.
        String id = super.getProperty("first_page");
        if (!StringUtils.isEmpty(id)) {
            if (firstPage == null || !StringUtils.isEqual(firstPage.getId(), id)) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setObjectId(mObjectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public BinderFlow getFlow() {
        // Not cached: each call returns a new flow, or null for an empty id.
        String id = super.getProperty("flow");
        BinderFlow flow = null;
        if (!StringUtils.isEmpty(id)) {
            flow = new BinderFlow();
            flow.setId(id);
            flow.setObjectId(mObjectId);
        }
        return flow;
    }

    public BinderComment getFlowComment() {
        // Offline leaves the cached flow comment untouched, so it keeps whatever was last read
        // online, or null.
        if (!offline) {
            String id = super.getProperty("flow_comment");
            if (!StringUtils.isEmpty(id)) {
                if (flowComment == null || !StringUtils.isEqual(flowComment.getId(), id)) {
                    flowComment = new BinderComment();
                    flowComment.setId(id);
                    flowComment.setObjectId(mObjectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public FlowReference getFlowReference() {
        // Not cached, unlike most entity getters; each call builds a new reference.
        String id = super.getProperty("flow_reference");
        FlowReference reference = null;
        if (!StringUtils.isEmpty(id)) {
            reference = new FlowReference();
            reference.setId(id);
            reference.setObjectId(mObjectId);
        }
        return reference;
    }

    public BinderFolder getFolder() {
        String id = super.getProperty("folder");
        if (!StringUtils.isEmpty(id)) {
            if (folder == null || !StringUtils.isEqual(folder.getId(), id)) {
                folder = new BinderFolder();
                folder.setId(id);
                folder.setObjectId(mObjectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    public String getFolderName() {
        // Same fallback as getFileName: the folder_name property is used only when there is no
        // folder id.
        BinderFolder binderFolder = getFolder();
        if (binderFolder == null) {
            return super.getProperty("folder_name");
        }
        return binderFolder.getName();
    }

    public int getLastMeetStatus() {
        return super.getPropertyIntValue("meet_last_status");
    }

    public long getMeetEndedTime() {
        return super.getPropertyLongValue("meet_ended_time");
    }

    public String getMeetId() {
        return super.getProperty("meet_board_id");
    }

    public String getMeetKey() {
        return super.getProperty("meet_key");
    }

    public String getMeetRRule() {
        return super.getProperty("meet_rrule");
    }

    public String getMeetRecordName() {
        return super.getProperty("session_recording_name");
    }

    public long getMeetRecordSequence() {
        return super.getPropertyLongValue("session_recording_sequence");
    }

    public String getMeetRecordUrl() {
        return super.getProperty("session_recording_url");
    }

    public long getMeetScheduledEndTime() {
        return super.getPropertyLongValue("meet_schedule_end_time");
    }

    public long getMeetScheduledStartTime() {
        return super.getPropertyLongValue("meet_schedule_start_time");
    }

    public long getMeetStartedTime() {
        return super.getPropertyLongValue("meet_started_time");
    }

    public int getMeetStatus() {
        return super.getPropertyIntValue("meet_status");
    }

    public String getMeetTopic() {
        return super.getProperty("meet_topic");
    }

    public UserBinder getMeet() {
        // Unlike the other child entities, the meet binder is scoped to the signed-in user's id
        // from mBinderSdk instead of the feed's object id.
        String id = super.getProperty("meet");
        if (!StringUtils.isEmpty(id)) {
            if (meet == null || !StringUtils.isEqual(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public BinderComment getBinderComment() {
        // Offline, the value set by setBinderComment is returned unchanged.
        if (!offline) {
            String id = super.getProperty("board_comment");
            if (!StringUtils.isEmpty(id)) {
                if (boardComment == null || !StringUtils.isEqual(boardComment.getId(), id)) {
                    boardComment = new BinderComment();
                    boardComment.setId(id);
                    boardComment.setObjectId(mObjectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public InnerBinder getInnerBinder() {
        // When the userboard property is set, this returns the inner binder of a UserBinder built
        // under the current user's id. When the property is empty, it returns the new blank
        // InnerBinder.
        InnerBinder binder = new InnerBinder();
        String boardId = super.getProperty("userboard");
        if (!StringUtils.isEmpty(boardId)) {
            if (userBoard == null || !StringUtils.isEqual(boardId, userBoard.getId())) {
                UserBinder userBinder = new UserBinder();
                userBinder.setObjectId(mBinderSdk.getUserId());
                userBinder.setId(boardId);
                binder = userBinder.getInnerBinder();
            }
        }
        return binder;
    }

    public BinderObject getBinderObject() {
        // An empty object id yields a new BinderObject on each call instead of the cached one.
        String objId = getObjectId();
        if (!StringUtils.isEmpty(objId)) {
            if (binderObject == null || !StringUtils.isEqual(objId, binderObject.getObjectId())) {
                binderObject = new BinderObject();
                binderObject.setObjectId(objId);
            }
        } else {
            binderObject = new BinderObject();
        }
        return binderObject;
    }

    public int getPageCommentCount() {
        return (int) super.getPropertyLongValue("page_comments_count");
    }

    public int getPageCount() {
        return super.getPropertyIntValue("pages_count");
    }

    public BinderComment getPageComment() {
        String id = super.getProperty("page_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pageComment == null || !StringUtils.isEqual(pageComment.getId(), id)) {
                pageComment = new BinderComment();
                pageComment.setId(id);
                pageComment.setObjectId(mObjectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public List<BinderPage> getPages() {
        // Each call sends a fresh request and returns a new list that the callback fills.
        // Non-success responses or a missing pages key leave it empty.
        final List<BinderPage> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "pages");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("pages");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            String id = data.stringValueWithKey("id");
                            BinderPage page = new BinderPage();
                            page.setId(id);
                            page.setObjectId(mObjectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public int getPinnedFeedContentType() {
        return super.getPropertyIntValue("pinned_content_type");
    }

    public String getSenderName() {
        // Always returns null.
        return null;
    }

    public String getSenderEmail() {
        return super.getProperty("sender_email");
    }

    public long getSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    public BinderMember getDelegate() {
        // Mirrors getActor without the signature special case. Offline, it returns the stored
        // delegate, and no setter in this class fills that delegate.
        String delegateId = null;
        if (!offline) {
            delegateId = super.getProperty("owner_delegate");
            if (!StringUtils.isEmpty(delegateId)) {
                if (delegate == null || !StringUtils.isEqual(delegate.getId(), delegateId)) {
                    delegate = new BinderMember();
                    delegate.setId(delegateId);
                    delegate.setObjectId(mObjectId);
                }
            } else {
                delegate = new BinderMember();
            }
        }

        if (delegate == null) {
            Log.w(TAG, "getDelegate(), id={}", delegateId);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }
        return delegate;
    }

    public BinderMember getEffectedUser() {
        // Takes the first entry from getEffectedUsers, which sends a new request each time. Null
        // is returned if that list is still empty when it is checked.
        List<BinderMember> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    public BinderResource getOriginalResource() {
        // Cached by id like getResource, but read from the original_resource property.
        String id = super.getProperty("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.isEqual(originalResource.getId(), id)) {
                originalResource = new BinderResource();
                originalResource.setId(id);
                originalResource.setObjectId(mObjectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public SignatureFile getOriginalSignatureFile() {
        // Same pattern as getSignatureFile, but for the original signature file id.
        String id = super.getProperty("feed_original_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (originalSignatureFile == null || !StringUtils.isEqual(originalSignatureFile.getId(), id)) {
                originalSignatureFile = new SignatureFile();
                originalSignatureFile.setId(id);
                originalSignatureFile.setObjectId(mObjectId);
            }
        } else {
            originalSignatureFile = null;
        }
        return originalSignatureFile;
    }

    public BinderPositionComment getPositionComment() {
        // A changed page_position_comment id replaces the cached position comment; an empty id
        // clears it.
        String id = super.getProperty("page_position_comment");
        if (!StringUtils.isEmpty(id)) {
            if (positionComment == null || !StringUtils.isEqual(positionComment.getId(), id)) {
                positionComment = new BinderPositionComment();
                positionComment.setId(id);
                positionComment.setObjectId(mObjectId);
            }
        } else {
            positionComment = null;
        }
        return positionComment;
    }

    public BinderResource getResource() {
        String id = super.getProperty("resource");
        if (!StringUtils.isEmpty(id)) {
            if (resource == null || !StringUtils.isEqual(resource.getId(), id)) {
                resource = new BinderResource();
                resource.setId(id);
                resource.setObjectId(mObjectId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    public String getResourceName() {
        // Null when there is no resource id; otherwise the name comes from the resource wrapper.
        BinderResource binderResource = getResource();
        if (binderResource != null) {
            return binderResource.getName();
        }
        return null;
    }

    public SignatureFile getSignatureFile() {
        String id = super.getProperty("feed_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (signatureFile == null || !StringUtils.isEqual(signatureFile.getId(), id)) {
                signatureFile = new SignatureFile();
                signatureFile.setId(id);
                signatureFile.setObjectId(mObjectId);
            }
        } else {
            signatureFile = null;
        }
        return signatureFile;
    }

    public List<BinderMember> getEffectedUsers() {
        // Builds a new list per call that the response callback fills with one member per returned
        // id, in response order.
        final List<BinderMember> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "effected_users");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("effected_users");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            String id = data.stringValueWithKey("id");
                            BinderMember user = new BinderMember();
                            user.setId(id);
                            user.setObjectId(mObjectId);
                            users.add(user);
                        }
                    }
                }
            }
        });
        return users;
    }

    public BinderSignee getSignee() {
        // Cached signee is replaced only when the feed_signature_signee id differs.
        String id = super.getProperty("feed_signature_signee");
        if (!StringUtils.isEmpty(id)) {
            if (signee== null || !StringUtils.isEqual(signee.getId(), id)) {
                signee = new BinderSignee();
                signee.setId(id);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public List<BinderTransaction.ActionLog> getStepLogs() {
        // Returns null, not an empty list, when the property is absent or the array is empty,
        // because the list is created only when the first id is seen. Callers must null-check,
        // unlike with getFiles.
        List<BinderTransaction.ActionLog> stepLogs = null;
        ArrayList<String> logIds = super.getPropertyStringArrayValue("transaction_step_logs");
        if (logIds != null) {
            for (String id : logIds) {
                BinderTransaction.ActionLog log = new BinderTransaction.ActionLog();
                log.setId(id);
                log.setObjectId(mObjectId);

                if (stepLogs == null) {
                    stepLogs = new ArrayList<>();
                }
                stepLogs.add(log);
            }
        }

        return stepLogs;
    }

    public List<BinderTransaction.Step> getSteps() {
        // Same null-on-empty rule as getStepLogs, for transaction step ids.
        List<BinderTransaction.Step> steps = null;
        ArrayList<String> stepIds = super.getPropertyStringArrayValue("transaction_steps");
        if (stepIds != null) {
            for (String id : stepIds) {
                BinderTransaction.Step step = new BinderTransaction.Step();
                step.setId(id);
                step.setObjectId(mObjectId);

                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }

        return steps;
    }

    public BinderTodo getTodo() {
        String id = super.getProperty("todo");
        if (!StringUtils.isEmpty(id)) {
            if (todo == null || !StringUtils.isEqual(todo.getId(), id)) {
                todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public BinderComment getTodoComment() {
        String id = super.getProperty("todo_comment");
        if (!StringUtils.isEmpty(id)) {
            if (todoComment == null || !StringUtils.isEqual(todoComment.getId(), id)) {
                todoComment = new BinderComment();
                todoComment.setId(id);
                todoComment.setObjectId(mObjectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    public long getTodoDueDate() {
        return super.getPropertyLongValue("todo_due_date");
    }

    public BinderReference getTodoReference() {
        // Not cached; getAttachedFiles relies on its null result for an empty id.
        String id = super.getProperty("todo_reference");
        BinderReference reference = null;
        if (!StringUtils.isEmpty(id)) {
            reference = new BinderReference();
            reference.setId(id);
            reference.setObjectId(mObjectId);
        }
        return reference;
    }

    public float getTotalProgress() {
        // Example: convertStatus 10 with fileUploadProgress 0.25 gives 25. Status 30 gives 100
        // whatever the progress. Any other status gives 0.
        float progress = 0;
        if (convertStatus == 10) {
            progress = fileUploadProgress*100;
        } else if (convertStatus == 30) {
            progress = 100;
        }
        return progress;
    }

    public int getTransactionStatus() {
        return super.getPropertyIntValue("transaction_status");
    }

    public BinderTransaction getTransaction() {
        // A changed transaction id replaces the cached BinderTransaction; an empty id clears it.
        String txId = super.getProperty("transaction");
        if (!StringUtils.isEmpty(txId)) {
            if (transaction == null || !StringUtils.isEqual(transaction.getId(), txId)) {
                transaction = new BinderTransaction();
                transaction.setId(txId);
                transaction.setObjectId(mObjectId);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    public String getTransactionTitle() {
        return super.getProperty("title");
    }

    public JSONObject getTransactionDisplayStatus() {
        // Never returns null. An empty property, or text that fails to parse as a JSON object,
        // yields an empty JSONObject, and a parse failure also prints its stack trace.
        String displayStatus = super.getProperty("display_status");
        try {
            if (!StringUtils.isEmpty(displayStatus)) {
                return new JSONObject(displayStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    public long getViewTokenSequence() {
        return super.getPropertyLongValue("view_token_sequence");
    }

    public int getType() {
        // Online, each call re-reads the type property and stores it. Offline, it returns the
        // value from setType, or 0 if it was never set.
        if (!offline) {
            type = super.getPropertyIntValue("type");
        }
        return type;
    }

    public long getCreatedTime() {
        // Follows the same online re-read and offline stored-value rule as getType.
        if (!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public long getTimestamp() {
        return super.getPropertyLongValue("timestamp");
    }

    public long getUpdatedTime() {
        // Follows the same online re-read and offline stored-value rule as getType.
        if (!offline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public boolean isEmailFeed() {
        return super.getPropertyBoolValue("is_email_feed");
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getPropertyBoolValue("flow_attachment_is_deleted");
    }

    public boolean isFlowReply() {
        return super.getPropertyBoolValue("is_flow_reply");
    }

    public boolean isMeetDeleted() {
        return super.getPropertyBoolValue("is_meet_deleted");
    }

    public boolean isMeetFeed() {
        return super.getPropertyBoolValue("is_meet_feed");
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isOnlyTransactionStatusUpdated() {
        // True only for type 1222 with transaction status 10 and an empty display status object.
        // That includes a display status that failed to parse.
        return getType() == 1222
                && getTransactionStatus() == 10
                && getTransactionDisplayStatus().length() == 0;
    }

    public boolean isPageComment() {
        return getType() == 260;
    }

    public boolean isPinned() {
        return false;
    }

    public boolean isPositionCommentFeed() {
        return super.getPropertyBoolValue("is_position_comment");
    }

    public boolean isPositionCommentReplyFeed() {
        return super.getPropertyBoolValue("is_position_comment_reply");
    }

    public boolean isSelfSigned() {
        return super.getPropertyBoolValue("feed_is_self_sign");
    }

    public boolean isServerFeed() {
        return super.getPropertyBoolValue("is_server_feed");
    }

    public boolean isSentFromMyself() {
        // Returns false when getActor yields null, which can happen offline.
        UserObject actor = getActor();
        if (actor == null) {
            return false;
        }
        return actor.isMyself();
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getPropertyBoolValue("todo_attachment_is_deleted");
    }

    public boolean isTodoFeed() {
        return super.getPropertyBoolValue("is_todo_feed");
    }

    public boolean isTransactionStatusUpdated() {
        // Looser than isOnlyTransactionStatusUpdated, because the display status is not checked.
        return getType() == 1222
                && getTransactionStatus() == 10;
    }

    public void setActor(BinderMember actor) {
        // Offline only. Online, the actor comes from the actor property and this throws
        // UnsupportedOperationException.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }

        this.actor = actor;
    }

    public void setBinderComment(BinderComment comment) {
        // Offline only, for the same reason as setActor.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }

        this.boardComment = comment;
    }

    /**
     * Works in both modes; only getTotalProgress reads this value.
     */
    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setCreatedTime(long createdTime) {
        // Offline only. Online, getCreatedTime would overwrite the value from the property anyway.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }

        this.createdTime = createdTime;
    }

    /**
     * Expected as a fraction, since getTotalProgress multiplies it by 100.
     */
    public void setFileUploadProgress(float progress) {
        fileUploadProgress = progress;
    }

    public void setIsOffline(boolean offline) {
        // Switching online makes the next getType, getCreatedTime and getUpdatedTime calls
        // overwrite the local values from properties. Switching offline keeps the last values
        // read.
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public void setType(int type) {
        // Offline only. Online, getType replaces the field from the property on every call.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }

        this.type = type;
    }

    public void setUpdatedTime(long updatedTime) {
        // Offline only, matching setCreatedTime.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }

        this.updatedTime = updatedTime;
    }
}
