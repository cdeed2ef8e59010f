/*
 * Plain text row for an action sheet, inflating action_sheet_table_cell with a single title. It
 * extends UITableItemView directly, so it has no accessory icon and no click forwarding of its
 * own.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

public class UIActionSheetTableCellView extends UITableItemView {
    private TextView titleView;

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on so the title's own enabled look follows the cell.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    public UIActionSheetTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.action_sheet_table_cell;
    }


    @Override
    protected void initChildViews() {
        titleView = findViewById(R.id.title);

    }


    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }


}
