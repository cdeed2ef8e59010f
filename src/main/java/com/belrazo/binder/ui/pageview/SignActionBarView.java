/*
 * Action bar for the signing screens, holding left and right buttons that each can appear as text
 * or as an image, a single-line title, a separate signing title container and a bookmark icon.
 * Construction inflates the layout into this view and tints the buttons with organisation branding
 * colours. The right side remembers which form was last chosen, so later show and hide calls
 * toggle only that button. One click listener can be spread over all child views, which it tells
 * apart through the View passed to onClick.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.sdk.R;

public class SignActionBarView extends LinearLayout {

    /**
     * Set by the showRightButtonAs* methods; both start false, so showRightButton and
     * hideRightButton do nothing until one of those has run.
     */
    private boolean rightImageVisible;
    private boolean rightTextVisible;
    private BrandingStateImageView bookmarkView;
    private View rootView;
    private Button leftTextButton;
    private Button rightTextButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;

    private TextView titleText;
    private View signTitleContainer;
    private TextView signTitleText;

    public SignActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {
        // Passing this as parent attaches the inflated layout to this LinearLayout, so the lookups
        // below search within it.
        rootView = LayoutInflater.from(context).inflate(R.layout.sign_action_bar, this);
        leftTextButton = rootView.findViewById(R.id.btn_left_text);
        rightTextButton = rootView.findViewById(R.id.btn_right_text);
        leftImageButton = rootView.findViewById(R.id.btn_left_image);
        rightImageButton = rootView.findViewById(R.id.btn_right_image);
        titleText = rootView.findViewById(R.id.tv_signed_title);
        signTitleText = rootView.findViewById(R.id.tv_signing_title);
        // Ellipsis at the end, combined with horizontal scrolling and a single line, keeps a long
        // title on one row, cut off with an ellipsis instead of wrapping.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        bookmarkView = rootView.findViewById(R.id.iv_flow_book_mark);
        titleText.setHorizontallyScrolling(true);
        titleText.setLines(1);
        signTitleContainer = rootView.findViewById(R.id.sign_title_container);
        // With navigation customisation on, buttons and title use the navigation foreground
        // colour; otherwise only the buttons use the branding colour and the title keeps the
        // colour from the layout.
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleText.setTextColor(OrgBranding.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }
    }

    public void showLeftButton() {
    }

    public void hideLeftButton() {
    }

    /**
     * Image and text forms share the left slot: showing one hides the other.
     */
    public void showLeftButtonAsImage(int ImageResId) {
        leftImageButton.setImageResource(ImageResId);
        leftImageButton.setVisibility(View.VISIBLE);
        leftTextButton.setVisibility(View.GONE);
    }

    /**
     * Resets bold style and any compound drawables so a reused button shows plain text; the tag
     * lets a click handler identify the action, and the public caller passes null.
     */
    private void setLeftButtonText(int strId, Object tag) {
        leftTextButton.setTypeface(null, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(strId);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(View.VISIBLE);
        leftImageButton.setVisibility(View.GONE);
    }

    private void setRightButtonTextBold(int strId, Object tag) {
        rightTextButton.setTypeface(null, Typeface.BOLD);
        rightTextVisible = true;
        rightImageVisible = false;
        setRightButtonText(strId, tag);
    }

    private void setRightButtonTextNormal(int strId, Object tag) {
        rightTextButton.setTypeface(null, Typeface.NORMAL);
        rightTextVisible = true;
        rightImageVisible = false;
        setRightButtonText(strId, tag);
    }

    private void setRightButtonText(int strId, Object tag) {
        rightTextButton.setText(strId);
        rightTextButton.setTag(tag);
    }

    /**
     * Disabled gets a fixed grey; enabling restores the same colour initViews chose, so the
     * branding choice here must stay in step with it.
     */
    public void enableRightButton(boolean enable) {
        rightTextButton.setEnabled(enable);
        if (!enable) {
            rightTextButton.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.mxGrey20));
        } else {
            if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
                rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            } else {
                rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            }
        }
    }

    /**
     * Hides the right button of the last chosen form; the other one is already gone, because each
     * showRightButtonAs* method hides it.
     */
    public void hideRightButton() {
        if (rightTextVisible) {
            rightTextButton.setVisibility(View.GONE);
        }
        if (rightImageVisible) {
            rightImageButton.setVisibility(View.GONE);
        }
    }

    public void setBookmarkActivated(boolean activated) {
        // The bookmark view is found by id and may be null if the layout lacks it; the call is
        // then skipped.
        if (bookmarkView != null) {
            bookmarkView.setActivated(activated);
        }
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        // Registers on this view too, then hands the same listener to every button, the bookmark
        // and the title; the sign title container is wired separately through
        // setSignTitleOnClickListener.
        super.setOnClickListener(listener);
        leftTextButton.setOnClickListener(listener);
        leftImageButton.setOnClickListener(listener);
        rightTextButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
        bookmarkView.setOnClickListener(listener);
        titleText.setOnClickListener(listener);
    }

    /**
     * Swaps the plain title for the signing title container; setTitle makes the plain title
     * visible again but leaves the container as it is, so showSignContainer is needed to hide it.
     */
    public void setSignTitle(String title) {
        titleText.setVisibility(View.GONE);
        signTitleContainer.setVisibility(View.VISIBLE);
        signTitleText.setText(title);
    }

    public void setSignTitleOnClickListener(OnClickListener listener) {
        if (signTitleContainer != null) {
            signTitleContainer.setOnClickListener(listener);
        }
    }

    public void setTitle(int titleId) {
        titleText.setText(titleId);
        titleText.setVisibility(View.VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleText != null) {
            titleText.setOnClickListener(listener);
        }
    }

    public void setTitleTextColor(int color) {
        titleText.setTextColor(color);
    }

    public void showBookmarkButton(boolean show) {
        if (bookmarkView != null) {
            bookmarkView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showLeftButtonAsNormal(int strId) {
        setLeftButtonText(strId, null);
    }

    public void showRightButton() {
        if (rightTextVisible) {
            rightTextButton.setVisibility(View.VISIBLE);
        }
        if (rightImageVisible) {
            rightImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the text form as current, so later showRightButton and hideRightButton act on the text
     * button only.
     */
    public void showRightButtonAsBold(int strId) {
        rightTextVisible = true;
        rightImageVisible = false;
        setRightButtonTextBold(strId, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
    }

    /**
     * Switches the right slot to the image form; the text button stays hidden until a text variant
     * is chosen again.
     */
    public void showRightButtonAsImage(int ImageResId) {
        rightTextVisible = false;
        rightImageVisible = true;
        rightImageButton.setImageResource(ImageResId);
        rightImageButton.setVisibility(View.VISIBLE);
        rightTextButton.setVisibility(View.GONE);
    }

    public void showRightButtonAsNormal(int strId) {
        rightTextVisible = true;
        rightImageVisible = false;
        setRightButtonTextNormal(strId, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
    }

    public void showSignContainer(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden container takes no space in the bar.
        int v = visible ? VISIBLE : GONE;
        signTitleContainer.setVisibility(v);
    }
}
