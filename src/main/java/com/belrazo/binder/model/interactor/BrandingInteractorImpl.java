/*
 * Answers branding questions about the signed-in user's org by reading the org object's properties
 * from the SDK. The org id is looked up from MyProfileInteractorImpl on each call, and without one
 * every getter returns its default, null or false. Tags are copied into a name-to-value map on
 * first use. A subscription to the org's "tags" list throws the map away on any change, so the
 * next read rebuilds it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

/**
 * BrandingInteractor over MxBinderSdk: the org is the object of the user's org id (item ""), its
 * tags the items of its "tags" list. The tags are read once and kept, following the list, until
 * cleanup (the org may differ for the next user).
 */
public class BrandingInteractorImpl implements BrandingInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Tag names to values; null until the first read, and again after any change of the tags list
     * or cleanup.
     */
    private Map<String, String> tags;
    private ListSubscription tagSubscription;

    private String orgId() {
        return MyProfileInteractorImpl.getInstance().getOrgId();
    }

    private Map<String, String> tags(String orgId) {
        if (tags == null) {
            tags = new HashMap<>();
            BinderObject org = new BinderObject();
            org.setObjectId(orgId);
            for (BinderTag tag : org.getTags()) {
                // With two tags of the same name, the first one read is kept.
                if (!tags.containsKey(tag.getName())) {
                    tags.put(tag.getName(), tag.getValue());
                }
            }
            // Only one subscription is started, even though the map is rebuilt after each change.
            if (tagSubscription == null) {
                tagSubscription = new ListSubscription(sdk, orgId, "", "tags") {
                    @Override
                    void onList(List<String> ids) {
                    }

                    @Override
                    void onChanged(List<String> added, List<String> removed, List<String> kept) {
                        // Dropping the map rather than patching it means the next read copies all
                        // tags again.
                        tags = null;
                    }

                    @Override
                    void onError(int errorCode, String message) {
                    }
                };
                tagSubscription.start();
            }
        }
        return tags;
    }

    @Override
    public int getTagValue(String key, int defaultValue) {
        String value = getTagValue(key, null);
        // Example: a tag value " 12 " gives 12 after trimming, while "abc", or a missing or empty
        // tag, gives defaultValue.
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String getTagValue(String key, String defaultValue) {
        String orgId = orgId();
        if (StringUtils.isEmpty(orgId)) {
            return defaultValue;
        }
        Map<String, String> tags = tags(orgId);
        // containsKey is checked so that a tag stored with a null value returns null rather than
        // defaultValue.
        return tags.containsKey(key) ? tags.get(key) : defaultValue;
    }

    @Override
    public boolean hasBranding() {
        String orgId = orgId();
        return StringUtils.isNotEmpty(orgId) && sdk.getPropertyBoolValue(orgId, "", "has_branding");
    }

    @Override
    public String getBrandingBinderCoverPath() {
        String orgId = orgId();
        return StringUtils.isEmpty(orgId) ? null : sdk.getPropertyStringValue(orgId, "", "branding_binder_cover_path");
    }

    @Override
    public String getBrandingClipWaterMarkPath() {
        String orgId = orgId();
        return StringUtils.isEmpty(orgId) ? null : sdk.getPropertyStringValue(orgId, "", "branding_clip_watermark_path");
    }

    @Override
    public void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener) {
        String orgId = orgId();
        if (StringUtils.isEmpty(orgId)) {
            // Without an org, the listener gets error 404 at once and no request is sent.
            if (listener != null) {
                listener.onError(null, 404, "no org");
            }
            return;
        }
        JsonRequest request = Requests.newRequest("RETRIEVE_PROPERTY", orgId, "");
        request.addDataItem("properties", Arrays.asList("branding_binder_cover_path"));
        // DownloadAdapter gets the response together with the name of the property to look up.
        sdk.sendRequest(request, new DownloadAdapter("branding_binder_cover_path", listener));
    }

    @Override
    public boolean isHideBelrazoLogo() {
        String orgId = orgId();
        return StringUtils.isNotEmpty(orgId) && sdk.getPropertyBoolValue(orgId, "", "hide_belrazo_logo");
    }

    @Override
    public void cleanup() {
        if (tagSubscription != null) {
            tagSubscription.stop();
            // Stopping the subscription here lets the next tag read start one for whichever org is
            // current then.
            tagSubscription = null;
        }
        tags = null;
    }
}
