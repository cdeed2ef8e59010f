/*
 * Shows a participant's name on one line, with an optional presenter icon in front of it. Both are
 * sized from a single dimension resource. Callers set the text and icon visibility through
 * setName. The text colour is recoloured by a size bucket from 0 to 2 that the video views
 * compute.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.MeetImageView;
import com.belrazo.sdk.R;

public class MXRosterNameView extends LinearLayout {
    private TextView          nameText;
    private MeetImageView presenterIcon;
    /**
     * Read once, when the class loads, from the application context. It is used as the icon's
     * square side and as the text size in pixels, so the icon and the text line up in height.
     */
    private static final int  nameHeight = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.video_text_name);

    public MXRosterNameView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        presenterIcon = new MeetImageView(getContext());
        presenterIcon.setImageResource(R.drawable.liveshare_presenter_indicator);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                nameHeight, nameHeight);
        presenterIcon.setLayoutParams(layoutParams);
        presenterIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(presenterIcon);

        // Zero width with weight 1 lets the name take whatever space the icon leaves and ellipsize
        // at the end when it is too long.
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;

        nameText = new TextView(getContext());
        addView(nameText);
        nameText.setLayoutParams(layoutParams);
        nameText.setTextColor(Color.WHITE);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setIncludeFontPadding(false);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameHeight);
    }

    public void setName(String name, boolean isPresenter) {
        nameText.setText(name);

        if (isPresenter) {
            presenterIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the weighted name text grows into the icon's space.
            presenterIcon.setVisibility(View.GONE);
        }

    }

    /**
     * The bucket values come from MXVideoActiveView.onVideoSizeChanged. 2 (large video) gives
     * green, 1 gives white, and anything else, including 0 for small video, gives red.
     */
    public void updateNameColorForVideoSizie(int videoSize) {
        Log.w("MXRosterNameView", "updateNameColorForVideoSizie videoSize=" + videoSize);
        if (videoSize == 2) {
            nameText.setTextColor(Color.GREEN);
        } else if (videoSize == 1) {
            nameText.setTextColor(Color.WHITE);
        } else {
            nameText.setTextColor(Color.RED);
        }
    }

    public static int getNameHeight() {
        return nameHeight;
    }
}
