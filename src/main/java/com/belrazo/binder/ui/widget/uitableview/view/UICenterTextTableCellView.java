/*
 * Cell showing a title, an optional subtitle and an image view, built on AbsUITableCellView and
 * the table_cell_center_text layout. An empty subtitle string or a resource id of 0 hides the
 * subtitle rather than leaving an empty line, and setImageViewRes applies the same rule to the
 * image.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

public class UICenterTextTableCellView extends AbsUITableCellView {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;

    public UICenterTextTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_center_text;
    }

    @Override
    protected void initChildViews() {
        // Runs the base accessory lookup first; the three views below must exist in the layout, or
        // the setters that use them throw NullPointerException.
        super.initChildViews();
        imageView = findViewById(R.id.image_view);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title follows the enabled state; subtitle and image keep their look.
        titleView.setEnabled(enabled);
    }

    public void setSubtitle(String text) {
        // TextUtils.isEmpty counts null as empty, so null hides the subtitle as well.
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

    public void setSubtitle(int resId) {
        if (resId == 0) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(resId);
        }
    }

    public String getSubtitle() {
        // Reads the view's text, so a hidden subtitle still returns whatever was last set.
        return subtitleView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }


    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Shows the given image resource, or hides the image view when it is 0.
     */
    private void setImageViewRes(int resId) {

        if (resId == 0) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(resId);
        }
    }
}
