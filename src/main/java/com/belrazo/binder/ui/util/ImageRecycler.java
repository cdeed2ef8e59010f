package com.belrazo.binder.ui.util;

import android.widget.CursorAdapter;

/** Frees what an adapter holds once its screen is gone. */
public class ImageRecycler {

    /** Closes the adapter's cursor; the adapter may be null. */
    public static void recycleAdapterView(CursorAdapter adapter) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }
}
