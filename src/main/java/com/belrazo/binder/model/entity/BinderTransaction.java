package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class BinderTransaction extends EntityBase {

    /**
     * Cached creator, rebuilt when the "creator" id changes and cleared when that id is empty.
     */
    private BinderMember creator;

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getTitle() {
        return getProperty("title");
    }

    public String getContent() {
        return getProperty("content");
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public BinderMember getCreator() {
        String creatorId = getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                creator = new BinderMember();
                creator.setId(creatorId);
                creator.setObjectId(mObjectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public long getExpiryDate() {
        return getPropertyLongValue("expiration_date");
    }

    /**
     * Steps are added inside the response callback, and only on SUCCESS. The sort runs after
     * sendRequest returns, so it orders whatever steps are in the list by then, by ascending order
     * number.
     */
    public List<Step> getSteps() {
        final List<Step> steps = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "steps");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> stepDatas = datas.datasWithKey("steps");
                    if (stepDatas != null) {
                        for (JsonResponseData stepData : stepDatas) {
                            String stepId = stepData.stringValueWithKey("id");
                            Step step = new Step();
                            step.setId(stepId);
                            step.setObjectId(mObjectId);
                            steps.add(step);
                        }
                    }
                }
            }
        });
        Collections.sort(steps, stepComparator);
        return steps;
    }

    /**
     * Compares with < and > rather than subtracting, so extreme order numbers cannot overflow.
     * Collections.sort is stable, so steps with the same order number keep the order in which the
     * response gave them.
     */
    private Comparator<Step> stepComparator = new Comparator<Step>() {
        @Override
        public int compare(Step lhs, Step rhs) {
            final int lhsOrder = lhs.getOrderNumber();
            final int rhsOrder = rhs.getOrderNumber();
            if (lhsOrder < rhsOrder) {
                return -1;
            } else if (lhsOrder > rhsOrder) {
                return 1;
            }
            return 0;
        }
    };

    public String getCallbackUrl() {
        return getProperty("callback_url");
    }

    /**
     * 是否是分配给我的任务
     */
    public boolean isAssignedToMe() {
        // Can only return true when the transaction status is 10. Both branches rely on getSteps
        // returning steps in ascending order, so the first match found is the lowest order number.
        boolean isAssignedToMe = false;

        String card = this.getCard();
        List<Step> steps = this.getSteps();
        boolean isInProgress = this.getStatus() == 10;

        // Integer.MIN_VALUE means "not found yet", so a real order number equal to it would be
        // treated as unset.
        int lowestUnCompletedStepOrder = Integer.MIN_VALUE;
        int lowestAssignedStepOrder = Integer.MIN_VALUE;

        // Without a card, only steps that have an assignee count. A step with any action log
        // counts as submitted and is skipped. The first remaining step sets the lowest unfinished
        // order. Example: steps with orders 1 (has a log), 2 (someone else's) and 2 (mine) give a
        // lowest order of 2, so the result is true; if mine were order 3 the result would be
        // false.
        if (TextUtils.isEmpty(card)) {
            if (steps != null) {
                for (Step step : steps) {
                    UserObject assignee = step.getAssignee();
                    if (assignee != null) {
                        // 判断分配给自己的第一个未完成的Activity
                        boolean isStepAssignedToMe = assignee.isMyself();
                        List<ActionLog> actionLogs = step.getActionLogs();
                        ActionLog actionLog = null;
                        if (actionLogs != null && actionLogs.size() > 0) {
                            actionLog = actionLogs.get(0);
                        }
                        boolean isSubmittedStep = actionLog != null;
                        if (isSubmittedStep) {
                            continue;
                        }
                        int stepOrder = step.getOrderNumber();
                        if (lowestUnCompletedStepOrder == Integer.MIN_VALUE) {
                            lowestUnCompletedStepOrder = stepOrder;
                        }
                        if (isStepAssignedToMe && isInProgress) {
                            if (lowestUnCompletedStepOrder == stepOrder) {
                                isAssignedToMe = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // With a card, a step is pending when its status is 0 or 10, and the first pending
            // step sets the lowest unfinished order. Steps without an assignee still count toward
            // that order.
            if (steps != null) {
                for (Step step : steps) {
                    // 查找第一个顺序的未开始或进行中的step
                    int status = step.getStatus();
                    boolean isStepPending = status == 0 || status == 10;
                    // 第一个还未完成的step
                    if (isStepPending
                            && (lowestUnCompletedStepOrder == Integer.MIN_VALUE || lowestUnCompletedStepOrder == step.getOrderNumber())) {
                        lowestUnCompletedStepOrder = step.getOrderNumber();
                    }

                    UserObject assignee = step.getAssignee();
                    if (assignee != null) {
                        // 判断分配给自己的第一个未完成的Activity
                        boolean isStepAssignedToMe = assignee.isMyself();

                        // Records the order of the first step assigned to me, whether or not it is
                        // pending. Later steps of mine are still compared against this first
                        // order.
                        if (isStepAssignedToMe && lowestAssignedStepOrder == Integer.MIN_VALUE) {
                            lowestAssignedStepOrder = step.getOrderNumber();
                        }

                        if (isStepAssignedToMe && isInProgress) {
                            // The check runs only on my steps, after that step's pending update.
                            // Example: a step of order 1 with status 0 that is mine sets both
                            // orders to 1, so the result is true. If my order-1 step had status
                            // 20, the orders would not match there, because the lowest unfinished
                            // order is still unset when it is checked.
                            if (lowestUnCompletedStepOrder == lowestAssignedStepOrder) {
                                isAssignedToMe = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return isAssignedToMe;
    }

    public String getCard() {
        return getProperty("card");
    }

    /**
     * Uses the same filter as BinderTodo.getReferences, applied to "transaction_references".
     */
    public List<BinderReference> getReferences() {
        List<BinderReference> references = new ArrayList<BinderReference>();

        ArrayList<String> referenceIds = getPropertyStringArrayValue("transaction_references");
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

    public long getStepTimeout() {
        // The value is read as an int and widened to long, so it never exceeds the int range.
        return getPropertyIntValue("step_timeout");
    }

    /**
     * Returns a new object on every call, so changes made to it are not kept. An empty or
     * unparsable property gives an empty JSONObject, after the parse error's stack trace is
     * printed.
     */
    public JSONObject getDisplayStatus() {
        String jsonStr = getProperty("display_status");
        JSONObject displayStatusObj = null;
        try {
            if (!StringUtils.isEmpty(jsonStr)) {
                displayStatusObj = new JSONObject(jsonStr);
            } else {
                displayStatusObj = new JSONObject();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            displayStatusObj = new JSONObject();
        }
        return displayStatusObj;
    }

    /**
     * A transaction step, resolved in the same object scope as its parent transaction.
     */
    public static class Step extends EntityBase {
        private BinderMember assignee;

        private JSONArray actions;

        public int getOrderNumber() {
            int orderNumber = getPropertyIntValue("order_number");
            return orderNumber;
        }

        public int getStatus() {
            return getPropertyIntValue("status");
        }

        /**
         * Unlike the other lazy getters, an empty "assignee" id does not clear the cache. The
         * previously cached member, or null if there was none, is returned.
         */
        public BinderMember getAssignee() {
            String assignee = getProperty("assignee");
            if (!StringUtils.isEmpty(assignee)) {
                if (this.assignee == null || !StringUtils.equals(this.assignee.getId(), assignee)) {
                    this.assignee = new BinderMember();
                    this.assignee.setId(assignee);
                    this.assignee.setObjectId(mObjectId);
                }
            }
            return this.assignee;
        }

        /**
         * Takes the last action log and returns the action in getActions whose "id" equals that
         * log's click button id. Example: if the last log clicked "x", the action {"id":"x"} is
         * returned. The result is null when there are no logs, no actions or no match.
         */
        public JSONObject getSubmittedAction() {
            JSONObject submittedAction = null;
            ActionLog submittedActionLog = null;

            List<ActionLog> actionLogs = getActionLogs();
            if (actionLogs != null && actionLogs.size() > 0) {
                // 取ActionLogs的最后一个进行处理
                submittedActionLog = actionLogs.get(actionLogs.size() - 1);
            }

            if (submittedActionLog != null) {

                JSONArray actionsJson = getActions();
                try {
                    if (actionsJson != null) {
                        for (int i = 0; i < actionsJson.length(); i++) {
                            JSONObject jsonObject = actionsJson.getJSONObject(i);
                            if (jsonObject != null && StringUtils.equals(submittedActionLog.getClickBtnId(), jsonObject.optString("id"))) {
                                submittedAction = jsonObject;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return submittedAction;
        }

        /**
         * Returns null rather than an empty list when there are no ids, so callers must check for
         * null, as isAssignedToMe does.
         */
        public List<ActionLog> getActionLogs() {
            List<String> actionIds = getPropertyStringArrayValue("action_logs");
            if (actionIds != null && actionIds.size() > 0) {
                List<ActionLog> actionLogs = new ArrayList<>();
                for (String actionId : actionIds) {
                    ActionLog actionLog = new ActionLog();
                    actionLog.setId(actionId);
                    actionLog.setObjectId(mObjectId);
                    actionLogs.add(actionLog);
                }
                return actionLogs;
            } else {
                return null;
            }
        }

        /**
         * Parsed at most once and kept in actions, so later changes to the "actions" property are
         * not seen. An empty or invalid string leaves actions null, so the next call tries to
         * parse again.
         */
        public JSONArray getActions() {
            if (actions == null) {
                String jsonStr = getProperty("actions");
                try {
                    if (!StringUtils.isEmpty(jsonStr)) {
                        actions = new JSONArray(jsonStr);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            return actions;
        }

        public String getActionStyle() {
            return getProperty("action_style");
        }
    }

    /**
     * A record of a button click on a step. Its click button id is matched against the step's
     * action ids.
     */
    public static class ActionLog extends EntityBase {
        public String getClickBtnId() {
            return getProperty("click_btn_id");
        }

        public long getClickBtnTime() {
            return getPropertyLongValue("click_btn_timestamp");
        }
    }
}
