/*
 * Base for entities that read their properties through an MxBinderSdk, addressed by an object id
 * and an item id. Each typed getter asks the SDK with (mObjectId, mId, propertyName). When caching
 * is on, the getter stores the first answer in propertyCache under the property name and serves
 * later reads from there. When mBinderSdk is null, every getter returns a default (0, false, null
 * or defaultValue) and async reads do nothing. Identity for equals and hashCode is the pair of
 * ids, not the property values.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;


public abstract class EntityBase {
    /**
     * Off by default, so every read goes to the SDK until setCacheEnabled(true) is called.
     */
    private boolean cacheEnabled = false;
    /**
     * One map is shared by all typed getters and keyed by property name only, so a name stored by
     * one getter is cast to that stored type when another getter reads it. Only setCacheEnabled
     * clears it; setId and setObjectId do not.
     */
    private Map<String, Object> propertyCache = new HashMap<>();
    protected MxBinderSdk mBinderSdk;
    protected String mObjectId;
    protected String mId;

    /**
     * mId becomes the empty string.
     */
    public EntityBase(String objectId) {
        this(objectId, "");
    }

    public EntityBase(String objectId, String id) {
        // Takes the SDK from SdkFactory, so only the three-argument constructor lets a caller pass
        // a different SDK or null.
        this(SdkFactory.getBinderSdk(), objectId, id);
    }

    public EntityBase(MxBinderSdk binderSdk, String objectId, String id) {
        mBinderSdk = binderSdk;
        mObjectId = objectId;
        mId = id;
    }

    /**
     * Both ids start as empty strings; callers such as Entry.getEntries set them afterwards with
     * setId and setObjectId.
     */
    public EntityBase() {
        this("", "");
    }

    public String getId() {
        return mId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    protected boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    /**
     * Fire-and-forget read whose result arrives only through listener, matched by requestId. With
     * a null SDK the request is dropped and the listener is never called.
     */
    protected void getPropertyValueAsync(String propertyName, String requestId, MxBinderSdk.OnResponseListener listener) {
        if (mBinderSdk == null) {
            return;
        }
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_PROPERTY");
        jsonRequest.setRequestId(requestId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.setItemId(mId);
        jsonRequest.addDataItem("properties", Arrays.asList(propertyName));
        // Progress reporting is turned on only when there is a listener to receive it.
        if (listener != null) {
            jsonRequest.setReportProgress(true);
        }
        mBinderSdk.sendRequest(jsonRequest, listener);
    }

    protected int getPropertyIntValue(String propertyName) {
        if (mBinderSdk == null) {
            return 0;
        }
        int value;
        // On a cache miss the SDK value is stored before it is returned, so later reads skip the
        // SDK even if the value has changed on the SDK side.
        if (cacheEnabled) {
            if (propertyCache.containsKey(propertyName)) {
                return (int) propertyCache.get(propertyName);
            } else {
                value = mBinderSdk.getPropertyIntValue(mObjectId, mId, propertyName);
                propertyCache.put(propertyName, value);
                return value;
            }
        } else {
            value = mBinderSdk.getPropertyIntValue(mObjectId, mId, propertyName);
        }
        return value;
    }

    protected long getPropertyLongValue(String propertyName) {
        if (mBinderSdk == null) {
            return 0;
        }
        long value;
        if (cacheEnabled) {
            if (propertyCache.containsKey(propertyName)) {
                return (long) propertyCache.get(propertyName);
            } else {
                value = mBinderSdk.getPropertyLongValue(mObjectId, mId, propertyName);
                propertyCache.put(propertyName, value);
                return value;
            }
        } else {
            value = mBinderSdk.getPropertyLongValue(mObjectId, mId, propertyName);
        }
        return value;
    }

    protected boolean getPropertyBoolValue(String propertyName) {
        if (mBinderSdk == null) {
            return false;
        }
        boolean value;
        if (cacheEnabled) {
            if (propertyCache.containsKey(propertyName)) {
                return (boolean) propertyCache.get(propertyName);
            } else {
                value = mBinderSdk.getPropertyBoolValue(mObjectId, mId, propertyName);
                propertyCache.put(propertyName, value);
                return value;
            }
        } else {
            value = mBinderSdk.getPropertyBoolValue(mObjectId, mId, propertyName);
        }
        return value;
    }

    /**
     * Returns null rather than an empty list when there is no SDK; Me.getTeams checks for that
     * null.
     */
    protected ArrayList<String> getPropertyStringArrayValue(String propertyName) {
        if (mBinderSdk == null)
            return null;

        ArrayList<String> ret;
        if (cacheEnabled) {
            if (propertyCache.containsKey(propertyName)) {
                return (ArrayList<String>) propertyCache.get(propertyName);
            } else {
                ret = mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, propertyName);
                propertyCache.put(propertyName, ret);
                return ret;
            }
        } else {
            ret = mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, propertyName);
        }
        return ret;
    }

    protected String getProperty(String propertyName) {
        if (mBinderSdk == null) {
            return null;
        }
        String value;
        if (cacheEnabled) {
            // The cache is tested with containsKey rather than a null check, so a null returned by
            // the SDK is cached and served as null without asking the SDK again.
            if (propertyCache.containsKey(propertyName)) {
                return (String) propertyCache.get(propertyName);
            } else {
                value = mBinderSdk.getPropertyStringValue(mObjectId, mId, propertyName);
                propertyCache.put(propertyName, value);
                return value;
            }
        } else {
            value = mBinderSdk.getPropertyStringValue(mObjectId, mId, propertyName);
        }
        return value;
    }

    /**
     * Parses a string property as a float. A value that fails the StringUtils.isEmpty check yields defaultValue,
     * and that result is not cached, so the next read asks the SDK again. A non-numeric string
     * makes Float.valueOf throw NumberFormatException. For example, "1.5" gives 1.5f.
     */
    protected float getPropertyFloatValue(String propertyName, float defaultValue) {
        if (mBinderSdk == null) {
            return defaultValue;
        }
        float value;
        if (cacheEnabled) {
            if (propertyCache.containsKey(propertyName)) {
                return (float) propertyCache.get(propertyName);
            } else {
                String strProperty = mBinderSdk.getPropertyStringValue(mObjectId, mId, propertyName);
                if (StringUtils.isEmpty(strProperty)) {
                    return defaultValue;
                } else {
                    value = Float.valueOf(strProperty);
                    propertyCache.put(propertyName, value);
                    return value;
                }
            }
        } else {
            String strProperty = mBinderSdk.getPropertyStringValue(mObjectId, mId, propertyName);
            if (StringUtils.isEmpty(strProperty)) {
                return defaultValue;
            }
            value = Float.valueOf(strProperty);
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityBase that = (EntityBase) o;
        // Compares both ids with equals, so two instances of the same concrete class with equal
        // mId and mObjectId are equal even if their SDKs or cached values differ.
        return new EqualsBuilder()
                .append(mId, that.mId)
                .append(mObjectId, that.mObjectId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd non-zero seed and multiplier. It hashes the same two ids
        // that equals compares, which keeps the two methods consistent.
        return new HashCodeBuilder(17, 37)
                .append(mId)
                .append(mObjectId)
                .toHashCode();
    }

    /**
     * The cache is cleared on both enable and disable, so turning it back on starts empty rather
     * than reusing older values.
     */
    public void setCacheEnabled(boolean enable) {
        cacheEnabled = enable;
        propertyCache.clear();
    }

    @Override
    public String toString() {
        // Prints the fixed "EntityBase" label whatever the subclass is.
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Entry, GroupBinder and Me hand an instance of this to a DownloadAdapter in their download
     * methods; each callback carries the request id it belongs to.
     */
    public interface OnDownloadListener {
        void onComplete(String requestId, String filePath);

        void onProgressUpdate(String requestId, long completedBytes, long totalBytes);

        void onError(String requestId, int errorCode, String errorMsg);
    }
}
