package com.belrazo.isdk;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat SDK's native binder core, which can't be had here. It holds the binder
 * objects in memory: an object (a chat/binder, an org, the user) has items (its files, pages, flows,
 * to-dos, comments, transactions, members...; item "" is the object itself), and each item has named
 * properties. A list property holds the ids of items of the same object. Entities read properties by
 * (objectId, itemId, name); requests are answered at once, on the caller's thread, as callers expect:
 * RETRIEVE_PROPERTY, RETRIEVE_LIST (with options.is_subscribe the answer is sent again whenever the
 * object changes, until UNSUBSCRIBE with the same request id), GET_RESOURCE_PATH, HAS_RESOURCE,
 * GET_COMMENT_ROSTER, GET_ORG_GROUP_CAP, GET_ORG_HAS_PARTNER, SIGNATURE_SET_SIGNING,
 * UPDATE_ORG_PUBLIC_BOARD, USER_CLEAR_USERBOARD_UNREAD_BADGE, and the interactors' CREATE_ITEM,
 * UPDATE_ITEM, DELETE_ITEM and COPY_ITEMS. What a server would fill in is set through setProperty,
 * createItem and setUserState; an item's "is_myself" tells whether its "user_id" is the signed-in
 * user. Calls may come from any thread; they are served one at a time.
 */
public class MxBinderSdk {
    public enum UserState {NONE, ONLINE}

    public enum NetworkType {NONE, WIFI, MOBILE}

    public interface OnResponseListener {
        void onResponse(JsonResponse response, String requestId);
    }

    public interface OnUserStateListener {
        void onUserStateChanged(UserState state, int error);
    }

    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_BAD_REQUEST = 400;

    private final Map<String, Map<String, Map<String, Object>>> objects = new HashMap<>();
    private final Map<String, Object[]> subscriptions = new LinkedHashMap<>();
    private final List<OnUserStateListener> userStateListeners = new CopyOnWriteArrayList<>();
    private String userId = "";
    private UserState userState = UserState.NONE;

    public String getUserId() {
        return userId;
    }

    public UserState getUserState() {
        return userState;
    }

    /** Signs a user in (ONLINE) or out (NONE) and tells the listeners. */
    public void setUserState(String userId, UserState state, int error) {
        this.userId = userId == null ? "" : userId;
        this.userState = state;
        for (OnUserStateListener listener : userStateListeners) {
            listener.onUserStateChanged(state, error);
        }
    }

    public void addUserStateListener(OnUserStateListener listener) {
        userStateListeners.add(listener);
    }

    public void removeUserStateListener(OnUserStateListener listener) {
        userStateListeners.remove(listener);
    }

    // ---- properties

    private Object value(String objectId, String itemId, String name) {
        Map<String, Map<String, Object>> items = objects.get(objectId == null ? "" : objectId);
        Map<String, Object> item = items == null ? null : items.get(itemId == null ? "" : itemId);
        if (item != null && "is_myself".equals(name) && item.containsKey("user_id")) {
            // A user of a binder is the signed-in user's own entry when it names that user.
            return userId.equals(item.get("user_id"));
        }
        return item == null ? null : item.get(name);
    }

    private Map<String, Object> item(String objectId, String itemId) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        if (items == null) {
            items = new LinkedHashMap<>();
            objects.put(objectId, items);
        }
        Map<String, Object> item = items.get(itemId);
        if (item == null) {
            item = new LinkedHashMap<>();
            items.put(itemId, item);
        }
        return item;
    }

    public synchronized String getPropertyStringValue(String objectId, String itemId, String name) {
        Object v = value(objectId, itemId, name);
        return v == null || v instanceof List ? null : String.valueOf(v);
    }

    public synchronized int getPropertyIntValue(String objectId, String itemId, String name) {
        return (int) getPropertyLongValue(objectId, itemId, name);
    }

    public synchronized long getPropertyLongValue(String objectId, String itemId, String name) {
        Object v = value(objectId, itemId, name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return 0;
    }

    public synchronized boolean getPropertyBoolValue(String objectId, String itemId, String name) {
        Object v = value(objectId, itemId, name);
        return v instanceof Boolean ? (Boolean) v : v instanceof String && Boolean.parseBoolean((String) v);
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String name) {
        Object v = value(objectId, itemId, name);
        return v instanceof List ? new ArrayList<>((List<String>) v) : null;
    }

    /** Sets (or with null removes) a property; a List value is a list of item ids. */
    public synchronized void setProperty(String objectId, String itemId, String name, Object value) {
        if (value == null) {
            item(objectId, itemId).remove(name);
        } else {
            item(objectId, itemId).put(name, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        }
        changed(objectId);
    }

    /**
     * Adds a new item to the object, with the given properties, and appends its id to the list
     * property listName of item parentId (no list when listName is null). Returns the new id.
     */
    @SuppressWarnings("unchecked")
    public synchronized String createItem(String objectId, String parentId, String listName, Map<String, Object> properties) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> item = item(objectId, id);
        if (properties != null) {
            item.putAll(properties);
        }
        item.put("id", id);
        if (listName != null) {
            Map<String, Object> parent = item(objectId, parentId == null ? "" : parentId);
            List<String> list = (List<String>) parent.get(listName);
            if (list == null) {
                list = new ArrayList<>();
                parent.put(listName, list);
            }
            list.add(id);
        }
        changed(objectId);
        return id;
    }

    /** Removes an item and its id from every list of the object. */
    public synchronized boolean deleteItem(String objectId, String itemId) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        if (items == null || items.remove(itemId) == null) {
            return false;
        }
        for (Map<String, Object> item : items.values()) {
            for (Object v : item.values()) {
                if (v instanceof List) {
                    ((List<?>) v).remove(itemId);
                }
            }
        }
        changed(objectId);
        return true;
    }

    /**
     * Copies an item and the items its lists name, into another object; ids among the copied
     * items are replaced by the ids of their copies.
     */
    private String copyItem(String fromObject, String itemId, String toObject) {
        Map<String, String> copies = new LinkedHashMap<>();
        String copy = copyItem(fromObject, itemId, toObject, copies);
        for (String newId : copies.values()) {
            for (Map.Entry<String, Object> e : objects.get(toObject).get(newId).entrySet()) {
                if (e.getValue() instanceof String && copies.containsKey(e.getValue()) && !"id".equals(e.getKey())) {
                    e.setValue(copies.get(e.getValue()));
                }
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private String copyItem(String fromObject, String itemId, String toObject, Map<String, String> copies) {
        Map<String, Object> source = objects.get(fromObject).get(itemId);
        Map<String, Object> props = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                List<String> ids = new ArrayList<>();
                for (String child : (List<String>) v) {
                    if (objects.get(fromObject).containsKey(child)) {
                        ids.add(copyItem(fromObject, child, toObject, copies));
                    }
                }
                v = ids;
            }
            props.put(e.getKey(), v);
        }
        String copy = createItem(toObject, null, null, props);
        copies.put(itemId, copy);
        return copy;
    }

    // ---- requests

    public synchronized void sendRequest(JsonRequest request, OnResponseListener listener) {
        String requestId = request.getRequestId();
        JSONObject answer;
        try {
            JSONObject req = new JSONObject(request.toString());
            JSONObject data = req.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            JSONObject options = req.optJSONObject("options");
            String objectId = req.optString("object_id", "");
            String itemId = req.optString("item_id", "");
            answer = answer(request.getType(), objectId, itemId, data);
            if ("RETRIEVE_LIST".equals(request.getType()) && options != null && answer.has("data")
                    && options.optBoolean("is_subscribe") && listener != null && requestId != null) {
                subscriptions.put(requestId, new Object[]{objectId, itemId, data, listener});
            }
        } catch (JSONException e) {
            answer = error(ERROR_BAD_REQUEST, e.getMessage());
        }
        if (listener != null) {
            listener.onResponse(new JsonResponse(answer.toString()), requestId);
        }
    }

    private void changed(String objectId) {
        for (Map.Entry<String, Object[]> s : new ArrayList<>(subscriptions.entrySet())) {
            Object[] sub = s.getValue();
            if (objectId.equals(sub[0]) && subscriptions.containsKey(s.getKey())) {
                try {
                    JSONObject answer = answer("RETRIEVE_LIST", (String) sub[0], (String) sub[1], (JSONObject) sub[2]);
                    ((OnResponseListener) sub[3]).onResponse(new JsonResponse(answer.toString()), s.getKey());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("code", "RESPONSE_SUCCESS");
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("code", "RESPONSE_ERROR")
                    .put("error", new JSONObject().put("detail_code", code).put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(String type, String objectId, String itemId, JSONObject data) throws JSONException {
        switch (type) {
            case "RETRIEVE_PROPERTY": {
                JSONObject props = new JSONObject();
                JSONArray names = data.optJSONArray("properties");
                for (int i = 0; names != null && i < names.length(); i++) {
                    Object v = value(objectId, itemId, names.getString(i));
                    if (v == null) {
                        return error(ERROR_NOT_FOUND, "no property " + names.getString(i));
                    }
                    props.put(names.getString(i), JSONObject.wrap(v));
                }
                return success(new JSONObject().put("properties", props));
            }
            case "RETRIEVE_LIST": {
                if (!objects.containsKey(objectId)) {
                    return error(ERROR_NOT_FOUND, "no object " + objectId);
                }
                String property = data.getString("property");
                JSONArray list = new JSONArray();
                ArrayList<String> ids = getPropertyStringArrayValue(objectId, itemId, property);
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    list.put(new JSONObject().put("id", ids.get(i)));
                }
                return success(new JSONObject().put(property, list));
            }
            case "UNSUBSCRIBE":
                subscriptions.remove(data.optString("request_id"));
                return success(null);
            case "GET_RESOURCE_PATH": {
                String path = getPropertyStringValue(objectId, itemId, data.getString("resource_name"));
                if (path == null) {
                    return error(ERROR_NOT_FOUND, "no resource " + data.getString("resource_name"));
                }
                return success(new JSONObject().put("properties", new JSONObject().put("resource_path", path)));
            }
            case "HAS_RESOURCE":
                return success(new JSONObject().put("result",
                        getPropertyStringValue(objectId, itemId, data.getString("resource_name")) != null));
            case "GET_COMMENT_ROSTER":
                return success(new JSONObject().put("roster_id",
                        getPropertyStringValue(objectId, data.getString("comment_id"), "roster")));
            case "GET_ORG_GROUP_CAP": {
                String groupId = data.getString("group_id");
                Map<String, Map<String, Object>> items = objects.get(groupId);
                if (items == null || !items.containsKey("")) {
                    return error(ERROR_NOT_FOUND, "no group " + groupId);
                }
                return success(new JSONObject().put("group_cap", new JSONObject(items.get(""))));
            }
            case "GET_ORG_HAS_PARTNER":
                return success(new JSONObject().put("has_partner",
                        getPropertyBoolValue(data.getString("group_id"), "", "has_partner")));
            case "SIGNATURE_SET_SIGNING":
                setProperty(objectId, itemId, "is_signing", data.getBoolean("is_signing"));
                return success(null);
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
                setProperty(objectId, data.getString("userboard_id"), "feed_unread_count", 0L);
                return success(null);
            case "UPDATE_ORG_PUBLIC_BOARD":
            case "UPDATE_ITEM": {
                if (!objects.containsKey(objectId) || !objects.get(objectId).containsKey(itemId)) {
                    return error(ERROR_NOT_FOUND, "no item " + itemId);
                }
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object v = data.get(key);
                    setProperty(objectId, itemId, key, v == JSONObject.NULL ? null : toValue(v));
                }
                return success(null);
            }
            case "CREATE_ITEM": {
                Map<String, Object> props = new LinkedHashMap<>();
                JSONObject p = data.optJSONObject("properties");
                for (Iterator<String> keys = p == null ? null : p.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    if (p.get(key) != JSONObject.NULL) {
                        props.put(key, toValue(p.get(key)));
                    }
                }
                String id = createItem(objectId, itemId, data.optString("list", null), props);
                return success(new JSONObject().put("id", id));
            }
            case "DELETE_ITEM":
                return deleteItem(objectId, itemId) ? success(null) : error(ERROR_NOT_FOUND, "no item " + itemId);
            case "COPY_ITEMS": {
                String from = data.getString("from_object_id");
                JSONArray ids = data.getJSONArray("ids");
                JSONArray copies = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    if (value(from, ids.getString(i), "id") == null) {
                        return error(ERROR_NOT_FOUND, "no item " + ids.getString(i));
                    }
                }
                JSONObject p = data.optJSONObject("properties");
                for (int i = 0; i < ids.length(); i++) {
                    String copy = copyItem(from, ids.getString(i), objectId);
                    for (Iterator<String> keys = p == null ? null : p.keys(); keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        item(objectId, copy).put(key, toValue(p.get(key)));
                    }
                    String list = data.optString("list", null);
                    if (list != null) {
                        addToList(objectId, itemId, list, copy);
                    }
                    copies.put(new JSONObject().put("id", copy));
                }
                return success(new JSONObject().put("items", copies));
            }
            default:
                return error(ERROR_BAD_REQUEST, "unknown request " + type);
        }
    }

    @SuppressWarnings("unchecked")
    private void addToList(String objectId, String itemId, String listName, String id) {
        Map<String, Object> parent = item(objectId, itemId);
        List<String> list = (List<String>) parent.get(listName);
        if (list == null) {
            list = new ArrayList<>();
            parent.put(listName, list);
        }
        list.add(id);
        changed(objectId);
    }

    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                ids.add(((JSONArray) json).getString(i));
            }
            return ids;
        }
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        return json;
    }
}
