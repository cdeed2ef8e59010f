package com.belrazo.binder.ui.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/** Hears clicks on a table cell. */
public interface OnCellClickListener {

    void onCellClick(View view, IndexPath indexPath);
}
