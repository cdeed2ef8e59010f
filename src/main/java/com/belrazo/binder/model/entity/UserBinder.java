/*
 * Wraps one user-board record and exposes its properties as typed getters, each read by key
 * through the inherited EntityBase accessors. Most meeting getters can return a value cached in an
 * AtomicReference instead of re-reading it, but only after setMeetCacheEnable(true), which also
 * empties those caches. The board id, inner board id and meet flag are cached on first read in
 * every mode. Related entities are built as light handles holding an object id and an id, and
 * reused while that id is unchanged. Cover download, tag listing and badge clearing go through the
 * SDK with a fresh random request id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import util.StringUtils;

public class UserBinder extends EntityBase {
    /**
     * Request id of the cover download in flight; empty when none is pending, which is what lets
     * downloadThumbnailPath start a new one.
     */
    private String coverDownloadId;
    private UserCategory category;
    private InnerBinder innerBinder;

    /**
     * Off by default, so the meeting getters read the property store on every call; it is turned
     * on only through setMeetCacheEnable.
     */
    private boolean meetCacheEnabled = false;
    /**
     * Filled lazily and never reset by clearCache; null means the value has not been read yet.
     */
    private AtomicReference<String> binderId = new AtomicReference<>();
    private AtomicReference<String> innerBinderId = new AtomicReference<>();
    private AtomicReference<Boolean> meet = new AtomicReference<>();

    /**
     * The caches from here down are used only while meetCacheEnabled is true; null means not read
     * yet, so the next getter call reads the property and stores it.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> meetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> meetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> meetEnded = new AtomicReference<>();
    private AtomicReference<Long> meetStartTime = new AtomicReference<>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<>();
    private AtomicReference<BinderMember> owner = new AtomicReference<>();
    private AtomicReference<String> sessionKey = new AtomicReference<>();
    private AtomicReference<Integer> memberCount = new AtomicReference<>();
    private AtomicReference<List<BinderMember>> meetMembers = new AtomicReference<>();
    /**
     * Reused by getMeetRecordResource while the recording id stays the same.
     */
    private BinderResource meetRecordResource;

    /**
     * Resets every meeting cache so the next getter call re-reads; binderId, innerBinderId and
     * meet are left as they are.
     */
    public void clearCache() {
        lastFeedTimestamp.set(null);
        meetTopic.set(null);
        meetStarted.set(null);
        meetEnded.set(null);
        meetStartTime.set(null);
        meetEndTime.set(null);
        scheduledStartTime.set(null);
        scheduledEndTime.set(null);
        owner.set(null);
        sessionKey.set(null);
        memberCount.set(null);
        meetMembers.set(null);
    }

    public UserBinder() {
        super();
    }

    public UserBinder(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Access types of 200 and above allow writing: 200 gives true, 100 gives false.
     */
    public boolean canWrite() {
        return getAccessType() >= 200 ? true : false;
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    /**
     * Starts a download only when no earlier one is pending; a call made while coverDownloadId is
     * set does nothing, and its listener is not registered.
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        if (StringUtils.isEmpty(coverDownloadId)) {
            // The id is set before the request is sent, so repeat calls made in the meantime are
            // skipped.
            coverDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", coverDownloadId,
                    new DownloadAdapter("cover_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            // DownloadAdapter hands the result to the listener first, and only
                            // then is the pending slot freed.
                            super.onResponse(response, requestId);
                            // Cleared only once the request is done, so intermediate responses
                            // keep the download marked as pending.
                            if (response.isRequestDone()) {
                                coverDownloadId = null;
                            }
                        }
                    });
        }
    }

    public String getAgenda() {
        return super.getProperty("meet_agenda");
    }

    public int getAssignedToMeTodoCount() {
        // Delegates to the inner binder, which getInnerBinder always supplies, even one with no
        // object id when the board has none.
        BinderObject innerBinder = getInnerBinder();
        return innerBinder != null ? innerBinder.getAssignedToMeTodoCount() : 0;
    }

    /**
     * Read once from "board_id" and then served from the cache until setBinderId replaces it; if
     * the property yields null, nothing is cached and the next call reads it again.
     */
    public String getBinderId() {
        if (binderId.get() == null) {
            binderId.set(super.getProperty("board_id"));
        }
        return binderId.get();
    }

    /**
     * Returns null when the record has no category; otherwise it reuses the held UserCategory
     * while its id matches, and builds a new one under this entity's object id when the id
     * changes.
     */
    public UserCategory getCategory() {
        String categoryId = super.getProperty("category");
        if (!StringUtils.isEmpty(categoryId)) {
            if (category == null || !StringUtils.isEqual(category.getId(), categoryId)) {
                category = new UserCategory();
                category.setId(categoryId);
                category.setObjectId(mObjectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    /**
     * Gets the created time of binder.
     */
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /**
     * Keyed on the inner board id rather than on this record's id; the held instance is replaced
     * whenever that id changes.
     */
    public InnerBinder getInnerBinder() {
        String innerBinderId = getInnerBoardId();
        if (StringUtils.isNotEmpty(innerBinderId)) {
            if (innerBinder == null || !StringUtils.isEqual(innerBinder.getObjectId(), innerBinderId)) {
                innerBinder = new InnerBinder();
                innerBinder.setObjectId(innerBinderId);
            }
        } else {
            // With no inner board id, a fresh InnerBinder without an object id is built on each
            // call, so callers always get a non-null object.
            innerBinder = new InnerBinder();
        }
        return innerBinder;
    }

    /**
     * Gets the last accessed time of binder.
     */
    public long getLastAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    /**
     * Gets last feed changed timestamp.
     *
     * @return the last feed changed timestamp.
     */
    public long getLastFeedTimestamp() {
        // Same read-through-or-cache pattern as the other meeting getters: with caching on, the
        // first call stores the property and later calls return it until clearCache or
        // setLastFeedTimestamp changes it.
        if (meetCacheEnabled) {
            if (lastFeedTimestamp.get() == null) {
                lastFeedTimestamp
                        .set(super.getPropertyLongValue("last_feed_timestamp"));
            }
            return lastFeedTimestamp.get();
        } else {
            return super.getPropertyLongValue("last_feed_timestamp");
        }
    }

    public long getMeetEndTime() {
        if (meetCacheEnabled) {
            if (meetEndTime.get() == null) {
                meetEndTime.set(super.getPropertyLongValue("meet_end_time"));
            }
            return meetEndTime.get();
        } else {
            return super.getPropertyLongValue("meet_end_time");
        }
    }

    /**
     * Gets the URL of Meet.
     *
     * @return the URL of Meet
     */
    public String getMeetUrl() {
        return super.getProperty("meet_url");
    }

    /**
     * Members come from the inner binder, not from this record's own properties.
     */
    public List<BinderMember> getMeetMembers() {
        if (meetCacheEnabled) {
            if (meetMembers.get() == null) {
                meetMembers.set(getInnerBinder().getMembers());
            }
            return meetMembers.get();
        } else {
            return getInnerBinder().getMembers();
        }
    }

    /**
     * Looks up the recording id on the inner board object, with an empty item id, by calling the
     * SDK directly instead of the inherited accessors; returns null when no recording id is set.
     */
    public BinderResource getMeetRecordResource() {
        String objectId = getInnerBoardId();
        String meetRecordResourceId = mBinderSdk.getPropertyStringValue(objectId, "",
                "meet_record_resource");
        if (!StringUtils.isEmpty(meetRecordResourceId)) {
            if (meetRecordResource == null
                    || !StringUtils.isEqual(meetRecordResource.getId(), meetRecordResourceId)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(meetRecordResourceId);
                meetRecordResource.setObjectId(objectId);
            }
        } else {
            meetRecordResource = null;
        }
        return meetRecordResource;
    }

    public long getMeetStartTime() {
        if (meetCacheEnabled) {
            if (meetStartTime.get() == null) {
                meetStartTime.set(super.getPropertyLongValue("meet_start_time"));
            }
            return meetStartTime.get();
        } else {
            return super.getPropertyLongValue("meet_start_time");
        }
    }

    public String getMeetTopic() {
        if (meetCacheEnabled) {
            if (meetTopic.get() == null) {
                meetTopic.set(super.getProperty("meet_topic"));
            }
            return meetTopic.get();
        } else {
            return super.getProperty("meet_topic");
        }
    }

    /**
     * The stored long is narrowed to int before it is cached or returned.
     */
    public int getMemberCount() {
        if (meetCacheEnabled) {
            if (memberCount.get() == null) {
                memberCount.set((int) super.getPropertyLongValue("total_members"));
            }
            return memberCount.get();
        } else {
            return (int) super.getPropertyLongValue("total_members");
        }
    }

    /**
     * A meeting uses its topic as its name when the topic is non-empty; otherwise, and for
     * anything that is not a meeting, the plain "name" property is used.
     */
    public String getName() {
        if (isMeet()) {
            String name = getMeetTopic();
            if (!TextUtils.isEmpty(name))
                return name;
        }
        return super.getProperty("name");
    }

    /**
     * Gets the notification level for this binder
     *
     * @return the notification level
     */
    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    /**
     * Builds a handle on the same object, with its id taken from
     * "original_recurrent_meet_userboard"; nothing is fetched.
     */
    public UserBinder getOriginalRecurringMeet() {
        UserBinder rm = new UserBinder();
        rm.setObjectId(getObjectId());
        rm.setId(super.getProperty("original_recurrent_meet_userboard"));
        return rm;
    }

    public String getOriginalBinderId() {
        return super.getProperty("meet_original_board_id");
    }

    /**
     * Taken from the inner binder, and cached like the other meeting values only when caching is
     * on.
     */
    public BinderMember getOwner() {
        if (meetCacheEnabled) {
            if (owner.get() == null) {
                owner.set(getInnerBinder().getOwner());
            }
            return owner.get();
        } else {
            return getInnerBinder().getOwner();
        }
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("total_pages");
    }

    public String getRRule() {
        return super.getProperty("rrule");
    }

    public long getScheduledEndTime() {
        if (meetCacheEnabled) {
            if (scheduledEndTime.get() == null) {
                scheduledEndTime
                        .set(super.getPropertyLongValue("scheduled_end_time"));
            }
            return scheduledEndTime.get();
        } else {
            return super.getPropertyLongValue("scheduled_end_time");
        }
    }

    public long getScheduledStartTime() {
        if (meetCacheEnabled) {
            if (scheduledStartTime.get() == null) {
                scheduledStartTime
                        .set(super.getPropertyLongValue("scheduled_start_time"));
            }
            return scheduledStartTime.get();
        } else {
            return super.getPropertyLongValue("scheduled_start_time");
        }
    }

    public String getSessionKey() {
        if (meetCacheEnabled) {
            if (sessionKey.get() == null) {
                sessionKey.set(super.getProperty("meet_session_key"));
            }
            return sessionKey.get();
        } else {
            return super.getProperty("meet_session_key");
        }
    }

    /**
     * Gets the binder status.
     *
     * @return the binder status
     */
    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    /**
     * Sends a RETRIEVE_LIST request for the "tags" property of the inner board and returns the
     * list that the response listener fills. Each tag gets only its id, plus the inner board as
     * its object id; a failed response, or one with no "tags" data, adds nothing.
     */
    public List<BinderTag> getTags() {
        final List<BinderTag> list = new ArrayList<>();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        // Kept in a final local so the listener can tag each entry with the board the request was
        // sent for.
        final String innerBinderId = getInnerBoardId();
        request.setObjectId(innerBinderId);
        request.addDataItem("property", "tags");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> tags =
                                data.datasWithKey("tags");
                        if (tags != null) {
                            for (JsonResponseData t : tags) {
                                BinderTag tag = new BinderTag();
                                tag.setId(t.stringValueWithKey("id"));
                                tag.setObjectId(innerBinderId);
                                list.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return list;
    }

    public long getTotalSignaturesCount() {
        return super.getPropertyLongValue("board_total_signatures");
    }

    public int getTotalTodoCount() {
        return (int) super.getPropertyLongValue("total_todos");
    }

    /**
     * Gets unread feed count.
     *
     * @return the unread feed count.
     */
    public int getUnreadFeedCount() {
        return (int) super.getPropertyLongValue("feed_unread_count");
    }

    /**
     * Gets the updated time of binder.
     */
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getWaitingSignaturesCount() {
        return super.getPropertyLongValue("user_board_waiting_signatures");
    }

    /**
     * True when any tag from getTags is named "API_MXCallFlag", whatever its value; null entries
     * are skipped.
     */
    public boolean hasCallFlag() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag t : tags) {
                if (t != null && "API_MXCallFlag".equals(t.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    public boolean isBusinessLibrary() {
        return super.getPropertyBoolValue("is_business_library");
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    /**
     * Needs both that the current user belongs to an organization, as reported by the profile
     * interactor, and that the "is_external" flag is set; outside an organization the result is
     * always false.
     */
    public boolean isExternal() {
        return MyProfileInteractorImpl.getInstance().isOrgMember()
                && super.getPropertyBoolValue("is_external");
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public boolean isJBHEnabled() {
        return super.getPropertyBoolValue("is_jbh_meet");
    }

    /**
     * Cached on first read in every mode and not cleared by clearCache; setIsMeet can overwrite
     * it, and setting null makes the next call read the property again.
     */
    public boolean isMeet() {
        if (meet.get() == null) {
            meet.set(super.getPropertyBoolValue("is_meet"));
        }
        return meet.get();
    }

    public boolean isMeetEnded() {
        if (meetCacheEnabled) {
            if (meetEnded.get() == null) {
                meetEnded.set(super.getPropertyBoolValue("is_meet_ended"));
            }
            return meetEnded.get();
        } else {
            return super.getPropertyBoolValue("is_meet_ended");
        }
    }

    public boolean isMeetStarted() {
        if (meetCacheEnabled) {
            if (meetStarted.get() == null) {
                meetStarted.set(super.getPropertyBoolValue("is_meet_started"));
            }
            return meetStarted.get();
        } else {
            return super.getPropertyBoolValue("is_meet_started");
        }
    }

    /**
     * A conversation counts as direct only with exactly two members; three members gives false
     * even for a conversation.
     */
    public boolean isDirectChat() {
        return isConversation() && getMemberCount() == 2;
    }

    /**
     * Level 20 is the value treated as notifications off; any other level returns false.
     */
    public boolean isNotificationOff() {
        return getNotificationLevel() == 20;
    }

    public boolean isOrgPublicBinder() {
        return super.getPropertyBoolValue("is_org_public_board");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    /**
     * Is this Meet a recurring Meet
     */
    public boolean isRecurringMeet() {
        return super.getPropertyBoolValue("is_recurring_meet");
    }

    public boolean isRestricted() {
        return super.getPropertyBoolValue("is_restricted");
    }

    public boolean isSendNotificationOff() {
        return super.getPropertyBoolValue("is_send_notification_off");
    }

    /**
     * Stricter than hasCallFlag: the call-flag tag must also carry the value "true", the string
     * form of Boolean.TRUE.
     */
    public boolean isUCMeet() {
        List<BinderTag> tags = getTags();

        if (tags != null) {
            for (BinderTag t : tags) {
                if (t != null && "API_MXCallFlag".equals(t.getName())
                        && Boolean.TRUE.toString().equals(t.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Org-public boards are handed to OrgPublicBinder, which reports to the same listener; other
     * boards send a clear-unread-badge request that names this record by its object id and id.
     */
    public void markAsRead(final Interactor.Callback<Void> listener) {
        if (isOrgPublicBinder()) {
            OrgPublicBinder opb = OrgPublicBinder.fromUserBinder(this);
            opb.markAsRead(listener);
            return;
        }

        final JsonRequest request = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.addDataItem("userboard_id", mId);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only a SUCCESS code completes; any other code passes the response's error code
                // and description to onError, and a null listener is simply told nothing.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public void setBinderId(String binderId) {
        this.binderId.set(binderId);
    }

    public void setIsMeet(Boolean ismeet) {
        meet.set(ismeet);
    }

    public void setInnerBinderId(String binderId) {
        innerBinderId.set(binderId);
    }

    public void setLastFeedTimestamp(Long timestamp) {
        lastFeedTimestamp.set(timestamp);
    }

    /**
     * Switching mode in either direction empties the meeting caches, so values cached earlier are
     * never returned after a toggle.
     */
    public void setMeetCacheEnable(boolean enable) {
        meetCacheEnabled = enable;
        clearCache();
    }

    /**
     * Cached like binderId; used as the object id for the inner-binder, tag and recording lookups.
     */
    private String getInnerBoardId() {
        if (innerBinderId.get() == null) {
            innerBinderId.set(super.getProperty("inner_board_id"));
        }
        return innerBinderId.get();
    }
}
