/*
 * Shows a section header with a single title line. It extends UITableItemView directly, so the
 * base constructor inflates the layout and calls initChildViews before this class's constructor
 * body runs. The three-argument constructor then sets the title.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Header view
 * 
 */
public class UITableHeaderView extends UITableItemView {
	private TextView titleView;

	public UITableHeaderView(Context context, IndexPath index) {
		super(context, index);
	}
	
	public UITableHeaderView(Context context, IndexPath index, String title) {
	    this(context, index);
	    setTitle(title);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.table_header;
	}

	@Override
	protected void initChildViews() {
		titleView = findViewById(R.id.title);
	}

	/**
	 * Null hides the title, while an empty string keeps it visible but blank.
	 */
	public void setTitle(String title) {
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
		titleView.setText(title);
	}
	
	public String getTitle() {
	    return titleView.getText().toString();
	}

	public TextView getTitleView() {
		return titleView;
	}

}
