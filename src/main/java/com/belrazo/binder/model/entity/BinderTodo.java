package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class BinderTodo extends AbsTodo {

    /**
     * Tries super.equals first. Otherwise two BinderTodo objects are equal when their sequences
     * match; any other type is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }
        if (o instanceof BinderTodo) {
            BinderTodo todo = (BinderTodo) o;
            return this.getSequence() == todo.getSequence();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getSequence()).hashCode();
    }

    @Override
    public String getBinderId() {
        return getProperty("binder_id");
    }

    @Override
    public int getCommentCount() {
        // Reads the count as a long and casts it to int. A value outside the int range keeps only
        // its low 32 bits.
        return (int) getPropertyLongValue("comment_count");
    }

    @Override
    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return getPropertyLongValue("due_date");
    }

    @Override
    public boolean hasReferences() {
        return getPropertyBoolValue("has_references");
    }

    @Override
    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    /**
     * Whether this is a server side Todo instead of a local one.
     */
    public boolean isServerTodo() {
        return getPropertyBoolValue("is_server_todo");
    }

    @Override
    public List<BinderReference> getReferences() {
        List<BinderReference> references = new ArrayList<BinderReference>();

        ArrayList<String> referenceIds = getPropertyStringArrayValue("todo_references");
        if (referenceIds != null) {
            for (String referenceId : referenceIds) {
                BinderReference reference = new BinderReference();
                reference.setId(referenceId);
                reference.setObjectId(mObjectId);

                List<EntityBase> files = reference.getFiles();
                if (!reference.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    references.add(reference);
                }
            }
        }
        return references;
    }

    public int getActivityCount() {
        return (int) getPropertyLongValue("activity_count");
    }

    public List<BinderComment> getComments() {
        final List<BinderComment> commentsList = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "todo_comments");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String inputToken) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> comments = datas.datasWithKey("todo_comments");
                        if (comments != null) {
                            for (JsonResponseData comment : comments) {
                                String commentId = comment.stringValueWithKey("id");
                                BinderComment binderComment = new BinderComment();
                                binderComment.setId(commentId);
                                binderComment.setObjectId(mObjectId);
                                commentsList.add(binderComment);
                            }
                        }
                    }
                }
            }
        });
        return commentsList;
    }

    /**
     * Caches in the inherited mOriginalFeed field. A new feed is made when the "base_object_feed"
     * id changes, and the cache is cleared when the id is empty.
     */
    public BinderFeed getOriginalFeed() {
        String originalFeedId = getProperty("base_object_feed");
        if (!StringUtils.isEmpty(originalFeedId)) {
            if (mOriginalFeed == null || !StringUtils.equals(originalFeedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(originalFeedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }
}
