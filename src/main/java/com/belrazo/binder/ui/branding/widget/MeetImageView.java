/*
 * Paints the image in the organisation's meet color, read once when the view is created.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.binder.ui.branding.OrgBranding;

/** An image in the meeting screens, tinted with the organization's meet color. */
public class MeetImageView extends AppCompatImageView {

    public MeetImageView(Context context) {
        super(context);
        // SRC_IN keeps the drawable's shape (its alpha) and replaces its colors with the meet
        // color.
        setColorFilter(OrgBranding.getInstance().getMeetColor(), PorterDuff.Mode.SRC_IN);
    }

    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilter(OrgBranding.getInstance().getMeetColor(), PorterDuff.Mode.SRC_IN);
    }
}
