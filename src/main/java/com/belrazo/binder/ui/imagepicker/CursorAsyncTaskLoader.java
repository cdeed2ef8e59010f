/*
 * Runs the media-store photo query from MediaDAO on a loader background thread, handing the
 * resulting cursor to the single-data-instance base loader for delivery.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.Context;
import android.database.Cursor;

public class CursorAsyncTaskLoader extends AbsSingleDataInstanceAsyncTaskLoader<Cursor> {
    /**
     * Constructor of CursorAsyncTaskLoader
     */
    public CursorAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * 该方法后台线程类执行
     */
    @Override
    public Cursor loadInBackground() {
        // The cursor carries _id and _data columns, newest taken first; the resolver may return
        // null, which the activity's onLoadFinished ignores.
        Cursor cursor = MediaDAO.getMediaPhotos(getContext());
        return cursor;
    }
    
    @Override  
    public void deliverResult(Cursor data) {  
        super.deliverResult(data);  
    }  
}
