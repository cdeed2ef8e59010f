/*
 * Cell with a title, an optional subtitle and an optional right-hand button, built on
 * AbsUITableCellView and the table_cell_button layout. Empty text or a resource id of 0 hides the
 * subtitle or button instead of showing it blank. The button's clicks go to their own listener,
 * apart from the cell's click forwarding.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

public class UIButtonTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private TextView subtitleView;
    private Button rightButton;

    public UIButtonTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_button;
    }

    @Override
    protected void initChildViews() {
        // Runs first so the accessory lookup and touch-area setup in the base class still happen.
        super.initChildViews();
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        rightButton = findViewById(R.id.right_button);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title and the button follow the enabled state; the subtitle is left as it is.
        titleView.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    public void setRightButtonText(String text) {
        if (TextUtils.isEmpty(text)) {
            // Only visibility changes, so the button keeps its previous text while hidden.
            rightButton.setVisibility(GONE);
        } else {
            rightButton.setVisibility(VISIBLE);
            rightButton.setText(text);
        }
    }

    public void setSubtitle(String text) {
        if (TextUtils.isEmpty(text)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(text);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setRightButtonText(int resId) {
        // 0 is treated as no resource, mirroring the empty-string case of the String overload.
        if (resId == 0) {
            rightButton.setVisibility(GONE);
        } else {
            rightButton.setVisibility(VISIBLE);
            rightButton.setText(resId);
        }
    }

    public void setRightButtonBackground(int resId) {
        rightButton.setBackgroundResource(resId);
    }

    public void setSubtitle(int resId) {
        if (resId == 0) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(resId);
        }
    }

    public String getSubtitle() {
        // Returns the view's text even when the subtitle is hidden, which may be text from an
        // earlier call.
        return subtitleView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setRightButtonClickListener(View.OnClickListener onClickListener) {
        rightButton.setOnClickListener(onClickListener);
    }

    public void setRightButtonTextColor(int color) {
        rightButton.setTextColor(color);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

}
