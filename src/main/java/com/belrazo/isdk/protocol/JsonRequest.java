package com.belrazo.isdk.protocol;

import com.belrazo.isdk.util.TextUtils;

import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonRequest
 */

public class JsonRequest {
    /**
     * Stands in for a null value in wrap(); it also equals null and prints as "null".
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }
        @Override
        public String toString() {
            return "null";
        }
    };
    
    /** request id */
    private String mRequestId;
    private String mItemId;
    private String mObjectId;
    private String mRequestType;
    private boolean mIsSubscribed;
    private boolean mIsSilent;
    private boolean mIsReportProgress;
    private JSONObject mContent = new JSONObject();
    
    /**
     * Create a new JsonRequest with specific type
     * @param type The request type
     */
    public JsonRequest(String type) {
        super();
        mRequestType = type;
        // The type goes into the JSON at once; unlike setType, an empty or null type is not
        // rejected here.
        try {
            mContent.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set the object id
     * @param objectId The object id
     */
    public void setObjectId(String objectId) {
        mObjectId = objectId;
        try {
            // With org.json, a null id removes the "object_id" key instead of storing null.
            mContent.put("object_id", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set the request type
     * @param type Request type
     */
    public void setType(String type) {
        // TextUtils.isEmpty covers both null and "", so either throws.
        if (TextUtils.isEmpty(type)) {
        	throw new InvalidParameterException("type must not be null");
        }
        mRequestType = type;
        try {
        	mContent.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set the item id
     * @param itemId Item Id
     */
    public void setItemId(String itemId) {
        mItemId = itemId;
        try {
        	mContent.put("item_id", itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set the request id
     * @param requestId Request Id
     */
    public void setRequestId(String requestId) {
        mRequestId = requestId;
        try {
        	mContent.put("request_id", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set if need report progress
     * @param reportProgress true if report progress
     */
    public void setReportProgress(boolean reportProgress) {
        // The field is set even when the JSON write fails; JSON errors are printed, not thrown.
        mIsReportProgress = reportProgress;
        JSONObject option;
        try {
        	// "options" is created on first use and shared with setSilent, setSubscribe and
        	// addOptionItem, so their values accumulate in one object.
        	if (!mContent.has("options")) {
        		option = new JSONObject();
        		mContent.put("options",option);
        	} else {
        		option = mContent.getJSONObject("options");
        	}
        	option.put("report_progress", reportProgress);
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Set as chat message silently
     * @param silent True if send silent message
     */
    public void setSilent(boolean silent) {
        mIsSilent = silent;
        try {
        	JSONObject option ;
        	if (!mContent.has("options")) {
        		option = new JSONObject();
        		mContent.put("options",option);
        	} else {
        		option = mContent.getJSONObject("options");
        	}
        	option.put("silent", silent);
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Set if need subscribe the request
     * @param subscribe True if need subscribe
     */
    public void setSubscribe(boolean subscribe) {
        mIsSubscribed = subscribe;
        try {
        	JSONObject option ;
        	if (!mContent.has("options")) {
        		option = new JSONObject();
        		mContent.put("options",option);
        	} else {
        		option = mContent.getJSONObject("options");
        	}
        	option.put("is_subscribe", subscribe);
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Add the filter of the object, use as "filters" in the json object
     * @param filter The filter of the json object
     */
    public void addFilter(String filter) {
    	try {
    		JSONArray filters;
    		// Filters are appended in call order; repeated values are kept.
    		if (!mContent.has("filters")) {
    			filters = new JSONArray();
    			mContent.put("filters", filters);
    		} else {
    			filters = mContent.getJSONArray("filters");
    		}
    		filters.put(filter);
    	}catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Add the option of the json object, use as "options" in the json object
     * @param key The key of option
     * @param value The value of option
     */
    public void addOptionItem(String key, Object value) {
    	try {
    		JSONObject options ;
    		if (!mContent.has("options")) {
    			options = new JSONObject();
    			mContent.put("options", options);
    		} else {
    			options = mContent.getJSONObject("options");
    		}
    		// Uses org.json's wrap, not the private wrap below; a repeated key replaces the
    		// earlier value.
    		options.put(key, JSONObject.wrap(value));
    	}catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Add the data item of the json object, use as "data" in the json object
     * @param key The key of the json object
     * @param value The value of the json object key
     */
    public void addDataItem(String key, Object value) {
    	try {
    		JSONObject data ;
    		if (!mContent.has("data")) {
    			data = new JSONObject();
    			mContent.put("data", data);
    		} else {
    			data = mContent.getJSONObject("data");
    		}
    		data.put(key, JSONObject.wrap(value));
    	}catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Converts a value to a JSON-ready form: null becomes NULL, JSON types pass through,
     * collections, maps and arrays become JSON containers, boxed primitives and strings stay as
     * they are.
     */
    private static Object wrap(Object o) {
        if (o == null) {
            return NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        // Keeps the NULL sentinel itself unchanged.
        if (o.equals(NULL)) {
            return o;
        }
        try {
            if (o instanceof Collection) {
                return new JSONArray((Collection) o);
            } else if (o.getClass().isArray()) {
                // Arrays are walked element by element and each element wrapped, so int[]{1, 2}
                // becomes [1,2].
                JSONArray array = new JSONArray();
                final int length = Array.getLength(o);
                for (int i = 0; i < length; ++i) {
                    array.put(wrap(Array.get(o, i)));
                }
                return array;
            }
            if (o instanceof Map) {
                return new JSONObject((Map) o);
            }
            if (o instanceof Boolean ||
                    o instanceof Byte ||
                    o instanceof Character ||
                    o instanceof Double ||
                    o instanceof Float ||
                    o instanceof Integer ||
                    o instanceof Long ||
                    o instanceof Short ||
                    o instanceof String) {
                return o;
            }
            // Other JDK types fall back to their text form; a java.util.Date becomes its
            // toString() string.
            if (o.getClass().getPackage().getName().startsWith("java.")) {
            	return o.toString();
            }
        } catch (Exception ignored) {
        }
        // Any other type, or an exception while converting, yields null; a class with no package
        // makes getPackage() return null and lands here too.
        return null;
    }
    /**
     * Get the request id of the json object
     * @return The request id
     */
    public String getRequestId() {
        return mRequestId;
    }
    /**
     * Get the type of the json object
     * @return The type of json object
     */
    public String getType() {
        return mRequestType;
    }
    /**
     * Check if need report progress of the json object
     * @return True if need report progress
     */
    public boolean isReportProgress() {
        return mIsReportProgress;
    }
    /**
     * Check if need subscribe the request of the json object
     * @return True if need subscribe
     */
    public boolean isSubscribed() {
        return mIsSubscribed;
    }
    @Override
    public String toString() {
    	// Only values written through the setters appear; the fields alone are not serialized.
    	return mContent.toString();
    }
}
