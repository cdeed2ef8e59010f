package com.belrazo.isdk.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One JSON object of a response ("data", "error" or an element of a list), read by key.
 */
public class JsonResponseData {
    private final JSONObject mData;

    public JsonResponseData(JSONObject data) {
        mData = data;
    }

    /**
     * Null when the key is missing.
     */
    public String stringValueWithKey(String key) {
        return mData.optString(key, null);
    }

    /**
     * False when the key is missing or not a boolean.
     */
    public boolean boolValueWithKey(String key) {
        return mData.optBoolean(key, false);
    }

    /**
     * 0 when the key is missing or not a number.
     */
    public long longValueWithKey(String key) {
        return mData.optLong(key, 0);
    }

    /**
     * Null when the key is missing or not an object.
     */
    public JsonResponseData dataWithKey(String key) {
        JSONObject data = mData.optJSONObject(key);
        return data != null ? new JsonResponseData(data) : null;
    }

    /**
     * The objects of the array under key, in order; elements that are not objects are skipped.
     * Null when the key is missing or not an array.
     */
    public List<JsonResponseData> datasWithKey(String key) {
        JSONArray array = mData.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<JsonResponseData> datas = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.optJSONObject(i);
            if (data != null) {
                datas.add(new JsonResponseData(data));
            }
        }
        return datas;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
