package com.belrazo.binder.ui.widget.uitableview.adapter;

import android.view.View;

import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

/** Hears clicks on a table cell's accessory view. */
public interface UITableViewInternalAccessoryListener {

    void onCellAccessoryClick(View view, IndexPath indexPath);

    boolean onCellAccessoryLongClick(View view, IndexPath indexPath);
}
