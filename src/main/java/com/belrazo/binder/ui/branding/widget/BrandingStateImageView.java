/*
 * Tints the image with the organisation's branding color only while the view is activated, and
 * removes every color filter otherwise.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.binder.ui.branding.OrgBranding;

/** An image that takes the branding color while activated and keeps its own colors otherwise. */
public class BrandingStateImageView extends AppCompatImageView {

    public BrandingStateImageView(Context context) {
        super(context);
    }

    public BrandingStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (activated) {
            // The filter is fetched on each activation, so a branding color changed since the
            // previous one is used now.
            setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        } else {
            // Also drops any filter set on the view from elsewhere.
            clearColorFilter();
        }
    }
}
