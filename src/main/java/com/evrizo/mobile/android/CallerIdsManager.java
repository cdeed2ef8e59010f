/*
 * Loads the list of caller IDs and the selected caller ID from a line URL supplied by
 * ContactsUris, and changes the selection with a PUT to that URL's status path. Requests go on the
 * app's Volley queue. Results come back through CallerIdsCallback, with status 0 when no HTTP
 * response exists. Parsed results are kept in the singleton's fields, and getDisplayName and
 * getFormattedCallerId turn a CallerId into user-facing text.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest3;
import network.RequestQueueHolder;

public class CallerIdsManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CallerIdsManager instance;
    private String tag = "CallerIdsManager";


    /**
     * Written only by fetchSelectedCallerId; setCallerIdType leaves it unchanged.
     */
    private CallerId selectedCallerId = null;
    /**
     * Replaced by each successful fetchCallerIds; null before the first one.
     */
    private ArrayList<CallerId> callerIds = null;

    private CallerIdsManager() {
    }

    public static CallerIdsManager getInstance() {
        if (instance == null) {
            instance = new CallerIdsManager();
        }
        return instance;
    }

    /**
     * Returns null when ContactsUris has no user line URL. For select requests "status" is appended, so
     * a base of <base> becomes <base>/status.
     */
    private String buildUrl(boolean isForSelect) {
        String url = null;

        Uri uri = ContactsUris.getUserLineUrl();
        if (uri == null) {
            return null;
        }
        if (isForSelect) uri = uri.buildUpon().appendPath("status").build();
        url = uri.toString();
        return url;
    }

    /**
     * Uses the constant name as the type. For example, groupId 3 with ANONYMOUS gives
     * {"groupId":3,"type":"ANONYMOUS"}, which parseCallerId reads back the same way.
     */
    private JSONObject buildGroupTypeJson(int groupId, CallerIdType type) {
        JSONObject selectJson = new JSONObject();
        try {
            selectJson.put("groupId", groupId);
            selectJson.put("type", type.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectJson;
    }

    /**
     * Returns "" for a null context, a null caller ID or an unset type. ACD, ACD_LIGHT and
     * ATTENDANT show the entry's own name, both mobile types share one label, and the default case
     * is reached only by a constant that has no case here.
     */
    public String getDisplayName(CallerId callerId, Context context) {
        String result = "";
        if (context == null) return result;
        if (callerId == null || callerId.getCallerType() == null) return result;

        switch (callerId.getCallerType()) {
            case ACD:
            case ACD_LIGHT:
            case ATTENDANT:
                result = callerId.getName();
                break;
            case ANONYMOUS:
                result = context.getString(R.string.callerid_anonymous);
                break;
            case OFFICE_FIXED:
                result = context.getString(R.string.callerid_office_fixed);
                break;
            case OFFICE_MOBILE:
            case PRIVATE_MOBILE:
                result = context.getString(R.string.callerid_mobile);
                break;
            case PRIVATE_FIXED:
                result = context.getString(R.string.callerid_private_fixed);
                break;
            case SWITCHBOARD:
                result = context.getString(R.string.callerid_switchboard);
                break;
            default:
                result = context.getString(R.string.callerid_other);
        }
        return result;
    }

    /**
     * Non-anonymous entries render as number plus label; for example, number 5551000 of type
     * SWITCHBOARD becomes "5551000 (" + switchboard text + ")". With a null context, the
     * parentheses are left empty. Anonymous entries show only their label, and a null caller ID
     * gives "".
     */
    public String getFormattedCallerId(CallerId callerId, Context context) {
        String result = "";
        if (callerId != null) {
            if (callerId.getCallerType() != CallerIdType.ANONYMOUS) {
                String displayName = getDisplayName(callerId, context);
                result = callerId.getNumber() + " (" + displayName + ")";
            } else {
                if (context != null)
                    result = context.getString(R.string.callerid_anonymous);
            }
        }
        return result;
    }

    /**
     * The parsed list is stored in callerIds before the same list is passed to the callback. On
     * error the callback gets the HTTP status, or 0 when there is no network response, plus
     * RequestQueueHolder's message.
     */
    public void fetchCallerIds(final CallerIdsCallback callback) {
        String selectUrl = buildUrl(false);

        JsonRequest3 selectRequest = new JsonRequest3(Request.Method.GET, selectUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject callerIdsJson) {
                callerIds = parseCallerIdList(callerIdsJson);
                callback.onSuccess(callerIds);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode = 0;
                if (error != null && error.networkResponse != null)
                    statusCode = error.networkResponse.statusCode;
                String errorMessage = RequestQueueHolder.getErrorMessage(error);
                callback.onError(statusCode, errorMessage);
            }
        });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(selectRequest);
    }

    /**
     * The parsed selection is wrapped in a one-element list to fit CallerIdsCallback. Because
     * parseCallerId never returns null, success always delivers exactly one entry, even when no
     * expected keys are present.
     */
    public void fetchSelectedCallerId(final CallerIdsCallback callback) {
        final String selectUrl = buildUrl(true);

        JsonRequest3 selectRequest = new JsonRequest3(Request.Method.GET, selectUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject selectedJson) {
                ArrayList<CallerId> selectionList = new ArrayList<>();
                selectedCallerId = parseCallerId(selectedJson);

                selectionList.add(selectedCallerId);
                callback.onSuccess(selectionList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode = 0;
                if (error != null && error.networkResponse != null)
                    statusCode = error.networkResponse.statusCode;
                String errorMessage = RequestQueueHolder.getErrorMessage(error);
                callback.onError(statusCode, errorMessage);
            }
        });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(selectRequest);
    }

    /**
     * Accepts three shapes, tried in order: "lines" as an array, "lines" as an object holding a
     * "line" array, or a top-level "line" array; any other shape gives an empty list. A non-object
     * element throws JSONException, which ends the loop and returns the entries read so far.
     */
    public ArrayList<CallerId> parseCallerIdList(JSONObject json) {
        ArrayList<CallerId> callerIdList = new ArrayList<>();

        try {
            JSONArray linesArray = json.optJSONArray("lines");
            if (linesArray != null) {
                for (int i = 0; i < linesArray.length(); i++) {
                    JSONObject callerIdJson = linesArray.getJSONObject(i);
                    CallerId callerId = parseCallerId(callerIdJson);
                    callerIdList.add(callerId);
                }

            } else if (json.optJSONObject("lines") != null) {
                // optJSONArray gives null for a missing or non-array "line", which leaves the list
                // empty.
                JSONArray callerIdsArray = json.optJSONObject("lines").optJSONArray("line");
                if (callerIdsArray != null) {
                    for (int i = 0; i < callerIdsArray.length(); i++) {
                        JSONObject callerIdJson = callerIdsArray.getJSONObject(i);
                        CallerId callerId = parseCallerId(callerIdJson);
                        callerIdList.add(callerId);
                    }
                }
            } else if (json.optJSONArray("line") != null) {
                JSONArray callerIdsArray = json.optJSONArray("line");
                if (callerIdsArray != null) {
                    for (int i = 0; i < callerIdsArray.length(); i++) {
                        JSONObject callerIdJson = callerIdsArray.getJSONObject(i);
                        CallerId callerId = parseCallerId(callerIdJson);
                        callerIdList.add(callerId);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callerIdList;
    }

    /**
     * Starts from a new CallerId and fills only the keys present; groupId goes into the priority.
     * A null json returns that untouched object. A wrongly typed value throws JSONException, and
     * the fields set before it are kept.
     */
    public CallerId parseCallerId(JSONObject json) {
        CallerId callerId = new CallerId();

        if (json == null) return callerId;

        try {
            if (json.has("groupId"))
                callerId.setPriority(json.getInt("groupId"));
            if (json.has("type")) {
                // Matches exact constant names, case-sensitively: "acd" matches nothing, and an
                // unmatched type leaves the type as the new CallerId has it.
                if (json.getString("type").equals(CallerIdType.ACD.toString())) {
                    callerId.setCallerType(CallerIdType.ACD);
                } else if (json.getString("type").equals(CallerIdType.ACD_LIGHT.toString())) {
                    callerId.setCallerType(CallerIdType.ACD_LIGHT);
                } else if (json.getString("type").equals(CallerIdType.ANONYMOUS.toString())) {
                    callerId.setCallerType(CallerIdType.ANONYMOUS);
                } else if (json.getString("type").equals(CallerIdType.ATTENDANT.toString())) {
                    callerId.setCallerType(CallerIdType.ATTENDANT);
                } else if (json.getString("type").equals(CallerIdType.SWITCHBOARD.toString())) {
                    callerId.setCallerType(CallerIdType.SWITCHBOARD);
                } else if (json.getString("type").equals(CallerIdType.OFFICE_FIXED.toString())) {
                    callerId.setCallerType(CallerIdType.OFFICE_FIXED);
                } else if (json.getString("type").equals(CallerIdType.OFFICE_MOBILE.toString())) {
                    callerId.setCallerType(CallerIdType.OFFICE_MOBILE);
                } else if (json.getString("type").equals(CallerIdType.PRIVATE_FIXED.toString())) {
                    callerId.setCallerType(CallerIdType.PRIVATE_FIXED);
                } else if (json.getString("type").equals(CallerIdType.PRIVATE_MOBILE.toString())) {
                    callerId.setCallerType(CallerIdType.PRIVATE_MOBILE);
                }

            }
            if (json.has("number"))
                callerId.setNumber(json.getString("number"));
            if (json.has("name"))
                callerId.setName(json.getString("name"));
            if (json.has("active"))
                callerId.setBlocked(json.getBoolean("active"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callerId;
    }

    /**
     * Sends groupId and type to the status URL with request method PUT. Success passes an empty
     * list, ignores the response body and leaves selectedCallerId unchanged.
     */
    public void setCallerIdType(int groupId, CallerIdType callerIdType, final CallerIdsCallback callback) {
        String selectUrl = buildUrl(true);
        JSONObject body = buildGroupTypeJson(groupId, callerIdType);

        JsonRequest3 selectRequest = new JsonRequest3(Request.Method.PUT, selectUrl, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject callerIdsJson) {
                ArrayList<CallerId> callerIds = new ArrayList<>();
                callback.onSuccess(callerIds);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode = 0;
                if (error != null && error.networkResponse != null)
                    statusCode = error.networkResponse.statusCode;
                String errorMessage = RequestQueueHolder.getErrorMessage(error);
                callback.onError(statusCode, errorMessage);
            }
        });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(selectRequest);
    }

    /**
     * Null until fetchSelectedCallerId succeeds once.
     */
    public CallerId getSelectedCallerId() {
        return selectedCallerId;
    }


    public interface CallerIdsCallback {

        void onSuccess(ArrayList<CallerId> callerIdsResults);

        void onError(int errorCode, String errorMessage);
    }

    public enum CallerIdType {
        ANONYMOUS, ACD, ACD_LIGHT, ATTENDANT, SWITCHBOARD, OFFICE_FIXED, PRIVATE_FIXED, OFFICE_MOBILE, PRIVATE_MOBILE;

        /**
         * Any string that is not an exact constant name falls back to ACD; for example, "OTHER"
         * gives ACD. A null type makes valueOf throw NullPointerException, which is not caught
         * here.
         */
        public static CallerIdType stringToEnum(String type) {
            CallerIdType result = CallerIdType.ACD;

            try {
                result = CallerIdType.valueOf(type);
            } catch (IllegalArgumentException e) {
                result = CallerIdType.ACD;
            }
            return result;
        }

    }

}
