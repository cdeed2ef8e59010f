/*
 * Reads a transaction assignee's status, update time, actor and action buttons from stored
 * properties by key. The buttons property holds a JSON array that getActions turns into Action
 * objects, and the actor is cached as a member built from its id.
 */
package com.belrazo.binder.model.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class TransactionAssignee extends EntityBase {
    private BinderMember cachedActor;

    public Action[] getActions() {
        String buttons = super.getProperty("buttons");
        // A missing or empty buttons property gives null rather than an empty array.
        if (StringUtils.isEmpty(buttons)) {
            return null;
        } else {
            Action[] actions = null;

            try {
                JSONArray arr = new JSONArray(buttons);
                int size = arr.length();
                // If parsing fails, the result is null when the text is not a JSON array. It is
                // only partly filled when one element fails, e.g. [{...}, 5] leaves index 1 null.
                actions = new Action[size];

                for (int i = 0; i < size; ++i) {
                    JSONObject item = arr.getJSONObject(i);
                    Action action = new Action();
                    // optString yields an empty string for a missing key, so absent fields never
                    // become null.
                    action.text = item.optString("text");
                    action.payload = item.optString("payload");
                    action.btnType = item.optString("btn_type");
                    action.uiStyle = item.optString("ui_style");
                    actions[i] = action;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return actions;
        }
    }

    public BinderMember getActor() {
        String creatorId = super.getProperty("actor");
        if (!StringUtils.isEmpty(creatorId)) {
            // The actor is rebuilt only when its id changes and is cleared when the id is empty.
            if (this.cachedActor == null || !StringUtils.equals(this.cachedActor.getId(), creatorId)) {
                this.cachedActor = new BinderMember();
                this.cachedActor.setId(creatorId);
                this.cachedActor.setObjectId(this.mObjectId);
            }
        } else {
            this.cachedActor = null;
        }

        return this.cachedActor;
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * As a non-static inner class, each Action holds a reference to its assignee and needs one to
     * be created.
     */
    public class Action {
        public String text;
        public String payload;
        public String btnType;
        public String uiStyle;

        public Action() {
        }
    }
}
