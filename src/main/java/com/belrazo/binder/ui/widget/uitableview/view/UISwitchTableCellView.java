/*
 * Shows a table cell with a title and an on/off switch. The checked state is read and written
 * directly on the switch found in initChildViews. setEnabled reaches both the title and the
 * switch, so a disabled cell cannot be toggled by touch.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Switch cell view
 * 
 */
public class UISwitchTableCellView extends AbsUITableCellView {
	private TextView titleView;
	private BrandingSwitch switchView;

	public UISwitchTableCellView(Context context, IndexPath index) {
		super(context, index);
	}

	protected int getLayoutId() {
		return R.layout.table_cell_switch;
	}

	protected void initChildViews() {
		super.initChildViews();
		titleView = findViewById(R.id.title);
		switchView = findViewById(R.id.btn_switch);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Reports the switch's current checked state, including any change the user made by touch.
	 */
	public boolean isStateOn() {
		return switchView.isChecked();
	}

	public void setStateOn(boolean isStateOn) {
		switchView.setChecked(isStateOn);
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	public void setTitle(int titleResId) {
		titleView.setText(titleResId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		titleView.setEnabled(enabled);
		switchView.setEnabled(enabled);
	}
}
