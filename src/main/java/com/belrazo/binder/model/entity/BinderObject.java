package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class BinderObject extends EntityBase {
    private BinderFeed lastFeed;
    private UserBinder userBinder;
    private BinderMember owner;
    private BinderMember myselfInTeam;
    private BinderMember myselfInBinder;

    /**
     * Builds one BinderTodo per id in created_by_me_todo, all scoped to this binder. A missing
     * array yields an empty list, never null.
     */
    public List<AbsTodo> getCreateByMeTodoList() {
        List<AbsTodo> todoList = new ArrayList<>();
        List<String> list = super.getPropertyStringArrayValue("created_by_me_todo");
        if (list != null) {
            for (String todoId : list) {
                BinderTodo todo = new BinderTodo();
                todo.setId(todoId);
                todo.setObjectId(mObjectId);
                todoList.add(todo);
            }
        }
        return todoList;
    }

    public BinderFeed getLastFeed() {
        // Unlike getMyselfInBinder, an empty id produces a fresh blank feed on every call instead
        // of null, so callers always get an object.
        String feedId = super.getProperty("last_feed");
        if (StringUtils.isEmpty(feedId)) {
            lastFeed = new BinderFeed();
        } else {
            if (lastFeed == null || !StringUtils.isEqual(lastFeed.getId(), feedId)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(feedId);
                lastFeed.setObjectId(mObjectId);
            }
        }
        return lastFeed;
    }

    //exclude bot
    public List<BinderMember> getMembers(boolean excludeBots) {
        // The list is returned as soon as sendRequest returns, and the listener below fills this
        // same instance.
        final List<BinderMember> members = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "users");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> list = response.getDatas().datasWithKey("users");
                    if (list != null) {
                        for (JsonResponseData data : list) {
                            String id = data.stringValueWithKey("id");
                            // Ids already present are skipped, so a user listed twice in the
                            // response is added only once.
                            BinderMember member = findMember(members, id);
                            if (member == null) {
                                member = new BinderMember();
                                member.setId(id);
                                member.setObjectId(mObjectId);
                                // The bot test uses login type 100, the same code as
                                // BinderMember.isBot. It is made on the freshly built member
                                // before it is added, so excluded bots never enter the list.
                                if (excludeBots && member.getLoginType() == 100) {
                                    continue;
                                }
                                members.add(member);
                            }
                        }
                    }
                }
            }
        });

        return members;
    }

    public List<AbsTodo> getMyTodoList() {
        List<AbsTodo> todoList = new ArrayList<>();
        // Same construction as getCreateByMeTodoList, but it reads the assign_to_me_todo id array.
        List<String> list = super.getPropertyStringArrayValue("assign_to_me_todo");
        if (list != null) {
            for (String todoId : list) {
                BinderTodo todo = new BinderTodo();
                todo.setId(todoId);
                todo.setObjectId(mObjectId);
                todoList.add(todo);
            }
        }
        return todoList;
    }

    public BinderMember getMyselfInBinder() {
        // Returns null when self_board_user is empty. Otherwise it reuses the cached member while
        // the id is unchanged.
        String myselfInBinderId = super.getProperty("self_board_user");
        if (StringUtils.isEmpty(myselfInBinderId)) {
            myselfInBinder = null;
        } else {
            if (myselfInBinder == null || !StringUtils.isEqual(myselfInBinder.getId(), myselfInBinderId)) {
                myselfInBinder = new BinderMember();
                myselfInBinder.setId(myselfInBinderId);
                myselfInBinder.setObjectId(mObjectId);
            }
        }
        return myselfInBinder;
    }

    public BinderMember getMyselfInTeam() {
        // Works like getMyselfInBinder but reads self_member, caching into a separate field.
        String myselfId = super.getProperty("self_member");
        if (StringUtils.isEmpty(myselfId)) {
            myselfInTeam = null;
        } else {
            if (myselfInTeam == null || !StringUtils.isEqual(myselfInTeam.getId(), myselfId)) {
                myselfInTeam = new BinderMember();
                myselfInTeam.setId(myselfId);
                myselfInTeam.setObjectId(mObjectId);
            }
        }
        return myselfInTeam;
    }

    public BinderMember getOwner() {
        String ownerId = super.getProperty("owner");
        // An empty owner id yields a new blank BinderMember on each call rather than null.
        if (StringUtils.isEmpty(ownerId)) {
            owner = new BinderMember();
        } else {
            if (owner == null || !StringUtils.isEqual(owner.getId(), ownerId)) {
                owner = new BinderMember();
                owner.setId(ownerId);
                owner.setObjectId(mObjectId);
            }
        }
        return owner;
    }

    public List<BinderTag> getTags() {
        // Tag entries get only their id and this binder's object id. The listener skips the loop
        // when the response fails or carries no data.
        final List<BinderTag> tags = new ArrayList<>();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.addDataItem("property", "tags");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> tagDatas = datas.datasWithKey("tags");

                        if (tagDatas != null) {
                            for (JsonResponseData data : tagDatas) {
                                BinderTag tag = new BinderTag();
                                tag.setId(data.stringValueWithKey("id"));
                                tag.setObjectId(mObjectId);
                                tags.add(tag);
                            }

                        }
                    }
                }
            }
        });

        return tags;
    }

    public UserBinder getUserBinder() {
        String boardId = super.getProperty("user_board");
        if (StringUtils.isEmpty(boardId)) {
            userBinder = new UserBinder();
        } else {
            if (userBinder == null || !StringUtils.isEqual(userBinder.getId(), boardId)) {
                userBinder = new UserBinder();
                userBinder.setId(boardId);
                // The user binder is scoped to the current user id from the SDK, not to this
                // binder's object id, and an empty id yields a blank instance.
                userBinder.setObjectId(mBinderSdk.getUserId());
            }
        }
        return userBinder;
    }

    /**
     * Linear search by id used by getMembers to drop duplicates. It returns null for a null or
     * empty list.
     */
    private BinderMember findMember(List<BinderMember> list, String id) {
        if (list == null || list.isEmpty()) return null;

        for (BinderMember member : list) {
            if (StringUtils.isEqual(member.getId(), id))
                return member;
        }
        return null;
    }

    public List<BinderMember> getMembers() {
        return getMembers(false);
    }

    public boolean canWrite() {
        // Any access type of 200 or more allows writing. For example, 200 or 300 gives true and
        // 100 gives false.
        return (getAccessType() >= 200);
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getAssignedToMeTodoCount() {
        // The long property is narrowed to int, which keeps only the low 32 bits of large values.
        return (int) super.getPropertyLongValue("assign_to_me_todo_count");
    }

    public long getCreatedTime() {
        return 0;
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public String getEmailAddress() {
        return super.getProperty("email_address");
    }

    public int getMemberCount() {
        return (int)super.getPropertyLongValue("members_count");
    }

    public String getName() { return super.getProperty("name"); }

    public int getPendingInvitesCount() {
        return (int) super.getPropertyLongValue("pending_delegate_feed_count");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    public long getUpdatedTime() {
        return 0;
    }

    public long getUsedTotalSize() {
        return super.getPropertyLongValue("total_size");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    public boolean isCall() {
        return super.getPropertyBoolValue("iscall");
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isDirectChat() {
        // Requires both the conversation flag and exactly two members. For example, a conversation
        // with three members returns false.
        return isConversation() && getMemberCount() == 2;
    }

    public boolean isMeetLocked() {
        return super.getPropertyBoolValue("is_locked");
    }

    public boolean isMemberApproveEnabled() {
        // Reads the same is_owner_delegate_enabled property as isOwnerDelegateEnable.
        return super.getPropertyBoolValue("is_owner_delegate_enabled");
    }

    public boolean isOwnerDelegateEnable() {
        return super.getPropertyBoolValue("is_owner_delegate_enabled");
    }

    public boolean isPersonalRoom() {
        return super.getPropertyBoolValue("is_personal_room");
    }
}
