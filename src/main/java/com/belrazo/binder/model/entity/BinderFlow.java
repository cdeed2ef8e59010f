package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * Implements AbsTodo's abstract getters with flow property keys such as board_id, due_date and
 * has_references.
 */
public class BinderFlow extends AbsTodo {

    /**
     * Cached type code; 0 also means unread, so the property is read again on every call until it
     * becomes non-zero, and it is never re-read after that.
     */
    private int baseObjectType = 0;

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public int getTotalTaskCount() {
        return super.getPropertyIntValue("total_actions");
    }

    public int getTotalCompletedTaskCount() {
        return super.getPropertyIntValue("total_completed_actions");
    }

    public int getCommentCount() {
        // getBaseObject builds a new wrapper each time, so this call creates one before reading
        // the count.
        EntityBase object = getBaseObject();
        // Page-based flows report the page's own comment count instead of total_comments.
        if (object instanceof BinderPage) {
            return ((BinderPage) object).getCommentCount();
        }
        return getTotalCommentCount();
    }

    public int getTotalCommentCount() {
        return super.getPropertyIntValue("total_comments");
    }

    public int getTotalPositionCommentCount() {
        return super.getPropertyIntValue("total_position_comments");
    }

    public int getRepliedCommentCount() {
        return super.getPropertyIntValue("activity_count");
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }

    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    public boolean hasTodoFlag() {
        return super.getPropertyBoolValue("flow_is_todo");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getBaseObjectType() {
        if (baseObjectType == 0) {
            baseObjectType = super.getPropertyIntValue("base_object_type");
        }
        return baseObjectType;
    }

    public EntityBase getBaseObject() {
        String baseObjectId = super.getProperty("base_object");
        if (StringUtils.isEmpty(baseObjectId)) {
            return null;
        }
        EntityBase baseObject = null;
        int baseObjectType = getBaseObjectType();
        if (baseObjectType == 10) {
            baseObject = new BinderComment();
        } else if (baseObjectType == 20) {
            baseObject = new BinderPage();
        } else if (baseObjectType == 30) {
            baseObject = new BinderPositionComment();
        } else if (baseObjectType == 40) {
            baseObject = new BinderTodo();
        } else if (baseObjectType == 50) {
            baseObject = new SignatureFile();
        } else if (baseObjectType == 60) {
            // user binders belong to the current user, not to this binder
            baseObject = new UserBinder();
            baseObject.setId(baseObjectId);
            baseObject.setObjectId(mBinderSdk.getUserId());
            // Returning here keeps the user id as the object id; the shared block below would
            // otherwise replace it with this flow's object id.
            return baseObject;
        } else if (baseObjectType == 70) {
            baseObject = new BinderFile();
        } else if (baseObjectType == 80) {
            baseObject = new BinderTransaction();
        }
        // Guards unknown codes, which leave baseObject null.
        if (baseObject != null) {
            baseObject.setId(baseObjectId);
            baseObject.setObjectId(mObjectId);
        }
        return baseObject;
    }

    public BinderFeed getOriginalFeed() {
        String feedId = super.getProperty("base_object_feed");
        if (StringUtils.isEmpty(feedId)) {
            mOriginalFeed = null;
        } else {
            // Reuses the cached feed when the id is unchanged; an empty id clears it to null.
            if (mOriginalFeed == null || !StringUtils.isEqual(feedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(feedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        }
        return mOriginalFeed;
    }

    public int getChecklistCount() {
        return super.getPropertyIntValue("checklist_count");
    }

    public BinderChecklist getLastChecklist() {
        String checklistId = super.getProperty("last_checklist");
        // Built anew on each call; null when no last checklist id is stored.
        if (StringUtils.isEmpty(checklistId)) {
            return null;
        }

        BinderChecklist checklist = new BinderChecklist();
        checklist.setId(checklistId);
        checklist.setObjectId(mObjectId);

        return checklist;
    }

    public BinderTodo getTodo() {
        return null;
    }

    public List<BinderChecklist> getChecklist() {
        List<BinderChecklist> checklists = new ArrayList<>();

        List<String> checklistIds = super.getPropertyStringArrayValue("checklists");
        // A missing id list yields an empty list, not null; the same holds for references,
        // activities, followers and comments.
        if (checklistIds != null) {
            for (String checklistId : checklistIds) {
                BinderChecklist checklist = new BinderChecklist();
                checklist.setId(checklistId);
                checklist.setObjectId(mObjectId);

                checklists.add(checklist);
            }
        }

        return checklists;
    }

    public List<FlowReference> getReferences() {
        List<FlowReference> references = new ArrayList<>();

        List<String> referenceIds = super.getPropertyStringArrayValue("references");
        if (referenceIds != null) {
            for (String referenceId : referenceIds) {
                // Wrappers are created for every id before filtering, each bound to this flow's
                // object id.
                FlowReference reference = new FlowReference();
                reference.setId(referenceId);
                reference.setObjectId(mObjectId);

                List<EntityBase> referenceFiles = reference.getFiles();
                // Keeps only references whose original file is not deleted and whose file list is
                // non-null and non-empty; for example, a reference with an empty file list is
                // dropped.
                if (!reference.isOriginalFileDeleted() && referenceFiles != null && !referenceFiles.isEmpty()) {
                    references.add(reference);
                }
            }
        }

        return references;
    }

    public List<BinderFeed> getActivities() {
        List<BinderFeed> activities = new ArrayList<>();

        List<String> activityIds = super.getPropertyStringArrayValue("activities");
        if (activityIds != null) {
            for (String activityId : activityIds) {
                BinderFeed feed = new BinderFeed();
                feed.setId(activityId);
                feed.setObjectId(mObjectId);

                activities.add(feed);
            }
        }

        return activities;
    }

    public List<BinderFollower> getFollowers() {
        List<BinderFollower> followers = new ArrayList<>();

        List<String> followerIds = super.getPropertyStringArrayValue("followers");
        if (followerIds != null) {
            for (String followerId : followerIds) {
                BinderFollower follower = new BinderFollower();
                follower.setId(followerId);
                follower.setObjectId(mObjectId);

                followers.add(follower);
            }
        }

        return followers;
    }

    public List<BinderComment> getComments() {
        List<BinderComment> comments = new ArrayList<>();

        List<String> commentIds = super.getPropertyStringArrayValue("comments");
        if (commentIds != null) {
            for (String commentId : commentIds) {
                // Comments are constructed online (offline false), so their getters read from
                // properties.
                BinderComment comment = new BinderComment();
                comment.setId(commentId);
                comment.setObjectId(mObjectId);

                comments.add(comment);
            }
        }

        return comments;
    }

    /**
     * Whether this flow is a pure flow todo.
     */
    public boolean isPure() {
        return getType().equals(PURE_FLOW_TODO);
    }
}
