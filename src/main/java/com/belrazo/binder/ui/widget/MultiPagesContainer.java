/*
 * Wraps a RecyclerView in a FrameLayout, lays it out as a grid and backs it with one
 * MultiPagesAdapter that the container keeps for its lifetime; callers hand pages and the click
 * listener to the container, which passes both straight to that adapter.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.files.MultiPagesAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.List;

/** A grid of page previews (three columns on phones, four on tablets). */
public class MultiPagesContainer extends FrameLayout {

    private final MultiPagesAdapter adapter = new MultiPagesAdapter();

    public MultiPagesContainer(Context context) {
        super(context);
        init(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        // Columns are chosen once here; the grid keeps that count until the view is rebuilt.
        recyclerView.setLayoutManager(new GridLayoutManager(context, AndroidUtils.isTablet(context) ? 4 : 3));
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPreviewClickListener(MultiPagesAdapter.OnPreviewClickListener listener) {
        adapter.setOnPreviewClickListener(listener);
    }

    /**
     * Only delegates; how the grid refreshes is up to the adapter.
     */
    public void setListItems(List<BinderPage> pages) {
        adapter.setListItems(pages);
    }
}
