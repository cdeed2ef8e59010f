/*
 * Serves as the base for the table's row and header views: a LinearLayout holding its IndexPath
 * and an optional accessory listener. The constructor loads the shared colors once, inflates the
 * subclass layout into itself, then calls initChildViews. Subclasses therefore answer getLayoutId
 * and find their children before their own constructors run. setBackgroundColor picks the cell
 * background from the row's place in its group.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

/**
 * 
 * Base view within table
 * 
 */
public abstract class UITableItemView extends LinearLayout {
	public static int[] colorLineDefault;
	public static int[] colorLinePressed;
	protected static final int INSET = 0;
	/**
	 * Integer.MIN_VALUE marks the static colors as not yet loaded. They are shared by all
	 * instances and loaded by the first one built.
	 */
	protected static int borderColor = Integer.MIN_VALUE;
	protected UITableViewInternalAccessoryListener internalAccessoryListener;
	protected IndexPath indexPath;

	public UITableItemView(Context context, IndexPath index) {
		super(context);
		this.indexPath = index;
		if (borderColor == Integer.MIN_VALUE) {
			// init
			borderColor = getColor(R.color.cell_border);
			colorLineDefault = new int[] {
					getResources().getColor(R.color.base_start_color_line_default),
					getResources().getColor(R.color.base_end_color_line_default) };
			colorLinePressed = new int[] {
					getResources().getColor(R.color.base_start_color_line_pressed),
					getResources().getColor(R.color.base_end_color_line_pressed) };
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With no inflater the view stays empty, and findViewById in initChildViews then finds
		// nothing.
		if (null != inflater) {
			inflater.inflate(getLayoutId(), this);
		}

		initChildViews();
	}

	protected abstract int getLayoutId();

	protected int getColor(int color) {
		return getResources().getColor(color);
	}

	protected abstract void initChildViews();

	public void setDefaultBackgroundColor() {
		setBackgroundColor(colorLineDefault, colorLinePressed);
	}

	public UITableViewInternalAccessoryListener getInternalAccessoryListener() {
		return internalAccessoryListener;
	}

	public void setInternalAccessoryListener(UITableViewInternalAccessoryListener internalAccessoryListener) {
		this.internalAccessoryListener = internalAccessoryListener;
	}

	/**
	 * A group of one row gets cell; otherwise the first row gets cell_top and every later row
	 * cell_bottom, so a three-row group gives top, bottom, bottom. INSET is 0, so the
	 * InsetDrawable wrap leaves the bounds unchanged.
	 */
	public void setBackgroundColor(int[] colorLineDefault, int[] colorLinePressed) {
		Drawable drawable = null;
		if (indexPath.getRowsCount() == 1) {
			drawable = super.getResources().getDrawable(R.drawable.cell);
		} else if (indexPath.isFirstCellOfGroup()) {
			if (colorLinePressed == null || colorLinePressed.length == 0)
				drawable = super.getResources().getDrawable(R.drawable.cell_top);
			else
				drawable = super.getResources().getDrawable(R.drawable.cell_top);
		} else {
			drawable = super.getResources().getDrawable(R.drawable.cell_bottom);
		}
		if (indexPath.isLastCell()) {
		}
		drawable = new InsetDrawable(drawable, UITableItemView.INSET, UITableItemView.INSET,
				UITableItemView.INSET, UITableItemView.INSET);
		setBackgroundDrawable(drawable);
	}

	public IndexPath getIndexPath() {
		return indexPath;
	}

	/**
	 * After the cell moves, call this before setBackgroundColor so the drawable is chosen for the
	 * new position.
	 */
	public void setIndexPath(IndexPath indexPath) {
		this.indexPath = indexPath;
	}
}
