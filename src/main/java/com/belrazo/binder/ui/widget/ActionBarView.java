package com.belrazo.binder.ui.widget;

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

import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.FileBrowserFragment;
import com.belrazo.sdk.R;

/**
 * The SDK screens' action bar: a title between a left and a right button. The fragment on top
 * sets it up through a SimpleBarConfiguration; clicks on the bar and its buttons go to one
 * listener, which tells them apart by view id (btn_left_text, btn_right_text, ...).
 */
public class ActionBarView extends LinearLayout {

    private Button leftTextButton;
    private Button rightTextButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private TextView titleText;

    public ActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.mx_action_bar, this);
        leftTextButton = rootView.findViewById(R.id.btn_left_text);
        rightTextButton = rootView.findViewById(R.id.btn_right_text);
        leftImageButton = rootView.findViewById(R.id.btn_left_image);
        rightImageButton = rootView.findViewById(R.id.btn_right_image);
        titleText = rootView.findViewById(R.id.tv_title);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setLines(1);
        int color = OrgBranding.getInstance().isNavCustomizeEnabled()
                ? OrgBranding.getInstance().getNavFgColor()
                : OrgBranding.getInstance().getBrandingColor();
        leftTextButton.setTextColor(color);
        rightTextButton.setTextColor(color);
    }

    /**
     * Clears the bar (title and all buttons hidden) and lets the configuration set it up again.
     */
    public void setActionBarConfiguration(SimpleBarConfiguration configuration) {
        titleText.setText(null);
        leftTextButton.setVisibility(View.GONE);
        leftImageButton.setVisibility(View.GONE);
        rightTextButton.setVisibility(View.GONE);
        rightImageButton.setVisibility(View.GONE);
        configuration.configure(this);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        leftTextButton.setOnClickListener(listener);
        leftImageButton.setOnClickListener(listener);
        rightTextButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
    }

    public void setTitle(int titleId) {
        titleText.setText(titleId);
        titleText.setVisibility(View.VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
    }

    /** Shows the left button as set up last (text or image); a text button shows when none was. */
    public void showLeftButton() {
        if (leftImageButton.getDrawable() != null) {
            leftImageButton.setVisibility(View.VISIBLE);
        } else {
            leftTextButton.setVisibility(View.VISIBLE);
        }
    }

    public void showLeftButtonAsNormal(int strId) {
        setText(leftTextButton, strId, Typeface.NORMAL);
        leftImageButton.setVisibility(View.GONE);
    }

    /** The left button as a back button: an arrow before the text. */
    public void showDefaultBackButton(FileBrowserFragment.LeftButtonState state, int strId) {
        showLeftButtonAsNormal(strId);
        if (state == FileBrowserFragment.LeftButtonState.BACK) {
            leftTextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mx_ic_back, 0, 0, 0);
        }
    }

    public void showRightButtonAsNormal(int strId) {
        setText(rightTextButton, strId, Typeface.NORMAL);
        rightImageButton.setVisibility(View.GONE);
    }

    public void showRightButtonAsBold(int strId) {
        setText(rightTextButton, strId, Typeface.BOLD);
        rightImageButton.setVisibility(View.GONE);
    }

    private static void setText(Button button, int strId, int style) {
        button.setTypeface(null, style);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button.setText(strId);
        button.setVisibility(View.VISIBLE);
    }
}
