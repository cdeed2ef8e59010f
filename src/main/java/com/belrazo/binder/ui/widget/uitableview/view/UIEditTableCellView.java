/*
 * Cell whose title is an editable EditText from the table_cell_edit layout, so the title doubles
 * as the input field and a hint shows while it is empty.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.EditText;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

public class UIEditTableCellView extends AbsUITableCellView {
    private EditText titleView;

    public UIEditTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_edit;
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();
        titleView = findViewById(R.id.title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling the field stops further typing along with the cell.
        titleView.setEnabled(enabled);
    }

    public void setHint(String str) {
        titleView.setHint(str);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setHint(int resId) {
        titleView.setHint(resId);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public String getTitle() {
        // Returns what is currently typed, including edits made after setTitle.
        return titleView.getText().toString();
    }

    public EditText getTitleView() {
        return titleView;
    }


}
