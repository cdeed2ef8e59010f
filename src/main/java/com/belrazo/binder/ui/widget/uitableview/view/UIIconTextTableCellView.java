/*
 * Shows a table cell with an icon, a title and an optional subtitle. The child views are found
 * once after inflation in initChildViews, and the setters write straight to them. Subtitles are
 * hidden with GONE when given null, empty text or resource id 0.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Icon+Text cell view
 * 
 */
public class UIIconTextTableCellView extends AbsUITableCellView {
	private ImageView iconView;
	private TextView titleView;
	private TextView subtitleView;

	public UIIconTextTableCellView(Context context, IndexPath index) {
		super(context, index);
	}

	protected int getLayoutId() {
		return R.layout.table_cell_icon_text;
	}

	protected void initChildViews() {
		super.initChildViews();
		iconView = findViewById(R.id.icon);
		titleView = findViewById(R.id.title);
		subtitleView = findViewById(R.id.subtitle);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * TextView.setTextSize reads the value as scaled pixels (sp).
	 */
	public void setTitleTextSize(float size) {
		titleView.setTextSize(size);
	}

	public void setSubtitleTextSize(float size) {
		subtitleView.setTextSize(size);
	}

	public void setSubtitle(String subtitle) {
		if (TextUtils.isEmpty(subtitle)) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle);
		}
	}

	/**
	 * Id 0 stands for no subtitle and hides the view; a later non-zero id makes it visible again.
	 */
	public void setSubtitle(int subtitleResId) {
		if (subtitleResId == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitleResId);
		}
	}

	public void setTitle(int titleResId) {
		titleView.setText(titleResId);
	}

	public void setIcon(int iconResId) {
		iconView.setImageResource(iconResId);
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public String getSubtitle() {
		return subtitleView.getText().toString();
	}

	/**
	 * Only the title view gets the enabled state; the icon and subtitle keep whatever state they
	 * had.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		titleView.setEnabled(enabled);
	}

}
