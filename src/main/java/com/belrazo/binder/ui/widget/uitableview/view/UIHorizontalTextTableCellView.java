/*
 * Shows a table cell with a title plus an optional subtitle and description in a horizontal
 * layout. The three text views are looked up once in initChildViews and then driven by the
 * setters. Empty subtitle or description input hides that view with GONE, so it takes no space.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Text cell view
 * 
 */
public class UIHorizontalTextTableCellView extends AbsUITableCellView {
	/**
	 * Looked up from the inflated layout in initChildViews; every setter and getter here expects
	 * that lookup to have run.
	 */
	private TextView titleView;
	private TextView subtitleView;
	private TextView descriptionView;

	public UIHorizontalTextTableCellView(Context context, IndexPath index) {
		super(context, index);
	}

	protected int getLayoutId() {
		return R.layout.table_cell_text_horizontal;
	}

	protected void initChildViews() {
		super.initChildViews();
		titleView = findViewById(R.id.title);
		subtitleView = findViewById(R.id.subtitle);
		descriptionView = findViewById(R.id.description);
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", and either one hides the view; later
	 * non-empty text shows it again, so one cell can be refilled.
	 */
	public void setDescription(String description) {
		if (TextUtils.isEmpty(description)) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(description);
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitleTextColor(int color) {
		titleView.setTextColor(color);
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
	 * Resource id 0 is never a valid Android resource, so it serves as the "no subtitle" value
	 * here.
	 */
	public void setSubtitle(int subtitleResId) {
		if (subtitleResId == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitleResId);
		}
	}

	public void setSubtitleTextColor(int color) {
		subtitleView.setTextColor(color);
	}

	public void setTitle(int titleResId) {
		titleView.setText(titleResId);
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public TextView getTitleView() {
		return titleView;
	}

	public String getSubtitle() {
		return subtitleView.getText().toString();
	}

	/**
	 * Passes the state down to each text view so their state-dependent colors follow the cell.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		titleView.setEnabled(enabled);
		subtitleView.setEnabled(enabled);
		descriptionView.setEnabled(enabled);
	}
}
