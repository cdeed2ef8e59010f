package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * The branding of the signed-in user's org: its tags and branded images.
 */
public interface BrandingInteractor extends Interactor {

    void cleanup();

    /**
     * The tag's value as a number; defaultValue when the tag is missing or not a number.
     */
    int getTagValue(String key, int defaultValue);

    /**
     * The tag's value; defaultValue when the tag is missing.
     */
    String getTagValue(String key, String defaultValue);

    boolean hasBranding();

    String getBrandingBinderCoverPath();

    String getBrandingClipWaterMarkPath();

    /**
     * Downloads the branded binder cover.
     */
    void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener);

    boolean isHideBelrazoLogo();
}
