/*
 * Shows a table cell with a title and two spinners whose choices come from string-array resources.
 * setPrimaryValue and setSecondaryValue each build an adapter for one spinner, or hide that
 * spinner when given id 0. Selection positions are indexes into those arrays, so the adapters are
 * set first and setDuration or the position getters afterwards.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Spinners cell view
 * 
 */
public class UISpinnersTableCellView extends AbsUITableCellView {
	private TextView titleView;
	private Spinner primarySpinner;
	private Spinner secondarySpinner;

	public UISpinnersTableCellView(Context context, IndexPath index) {
		super(context, index);
	}

	protected int getLayoutId() {
		return R.layout.table_cell_spinners;
	}

	protected void initChildViews() {
		super.initChildViews();
		titleView = findViewById(R.id.title);
		primarySpinner = findViewById(R.id.sp_primary);
		secondarySpinner = findViewById(R.id.sp_secondary);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Returns a position within the primary array, not its text; Spinner gives INVALID_POSITION
	 * (-1) when nothing is selected.
	 */
	public int getPrimarySelectedPosition() {
		return primarySpinner.getSelectedItemPosition();
	}

	/**
	 * The secondary position is duration / 15 by integer division, so a duration of 45 selects
	 * position 3 and 40 selects position 2. The result has to fall within the secondary array's
	 * length.
	 */
	public void setDuration(int primaryPos, int duration) {
		if (primarySpinner != null) {
			primarySpinner.setSelection(primaryPos);
		}
		if (secondarySpinner != null) {
			secondarySpinner.setSelection(duration / 15);
		}
	}

	public int getSecondarySelectedPosition() {
		return secondarySpinner.getSelectedItemPosition();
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
		primarySpinner.setEnabled(enabled);
		secondarySpinner.setEnabled(enabled);
	}

	/**
	 * Id 0 hides the spinner and leaves its earlier adapter in place. simple_spinner_item lays out
	 * the closed spinner and simple_spinner_dropdown_item each row of the open list.
	 */
	public void setPrimaryValue(int primaryValueResId) {
		if (primaryValueResId == 0) {
			primarySpinner.setVisibility(View.GONE);
		} else {
			primarySpinner.setVisibility(View.VISIBLE);
			ArrayAdapter<CharSequence> teams = ArrayAdapter.createFromResource(
					this.getContext(), primaryValueResId, android.R.layout.simple_spinner_item);
			teams.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			primarySpinner.setAdapter(teams);
		}
	}

	public void setSecondaryValue(int secondaryValueResId) {
		if (secondaryValueResId == 0) {
			secondarySpinner.setVisibility(View.GONE);
		} else {
			secondarySpinner.setVisibility(View.VISIBLE);
			ArrayAdapter<CharSequence> teams = ArrayAdapter.createFromResource(
					this.getContext(), secondaryValueResId, android.R.layout.simple_spinner_item);
			teams.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			secondarySpinner.setAdapter(teams);
		}
	}

}
