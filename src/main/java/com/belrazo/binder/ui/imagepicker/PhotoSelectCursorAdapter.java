/*
 * A CursorAdapter that reads the _data column for each row. bindView loads the thumbnail with
 * Glide and sets the checkbox from tick. tick is keyed by cursor position and filled by the
 * caller, so its keys only mean something for the current cursor. Pausing thumbnails during a
 * fling only takes effect once this adapter is set as the grid's scroll listener.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.belrazo.sdk.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of the photos in a MediaDAO cursor (columns _id, _data). tick maps each selected grid
 * position to the photo's path, in the order they were picked. Thumbnails are not loaded while
 * the grid flings.
 */
public class PhotoSelectCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Insertion order makes getSelectedFilePaths return paths in pick order; putting a key again
     * keeps its first place.
     */
    public final Map<Integer, String> tick = new LinkedHashMap<>();

    private final Context context;

    public PhotoSelectCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
    }

    /** The path of the photo at the position. */
    @Override
    public String getItem(int position) {
        // CursorAdapter returns its cursor moved to the position, or null when it has none.
        Cursor cursor = (Cursor) super.getItem(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _data column.
        return cursor != null ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
    }

    public boolean hasSelectedItems() {
        return !tick.isEmpty();
    }

    public List<String> getSelectedFilePaths() {
        // A copy, so the caller can't change tick through it.
        return new ArrayList<>(tick.values());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.mx_item_select_photo, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView imageView = view.findViewById(R.id.iv_photo);
        CheckBox checkBox = view.findViewById(R.id.chk_photo);
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        Glide.with(context).load(new File(path)).centerCrop().into(imageView);
        // Set on every bind because rows are recycled; otherwise a reused row would keep the tick
        // of the photo it showed before.
        checkBox.setChecked(tick.containsKey(cursor.getPosition()));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            Glide.with(context).pauseRequests();
        } else {
            // Idle and touch scrolling both resume loading the thumbnails that were held back.
            Glide.with(context).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
