/*
 * RecyclerView that gives context-menu handlers the adapter position and item id of the
 * long-pressed child. When a child asks to show its context menu, showContextMenuForChild looks up
 * the child's position and stores a RecyclerViewContextMenuInfo in a field. It then defers to the
 * superclass, and getContextMenuInfo hands that stored object back to menu handlers. A child with
 * no position gets no menu.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView
{
    /**
     * Holds the info from the most recent long press; it is null until the first one.
     */
    private ContextMenuRecyclerView.RecyclerViewContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context)
    {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView)
    {
        // A negative result means the view is not a bound child of this list, so no menu is shown.
        final int longPressPosition = getChildPosition(originalView);
        if (longPressPosition >= 0)
        {
            // The info is stored before calling super, because getContextMenuInfo must return it
            // while the menu is built.
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new RecyclerViewContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    /**
     * Immutable pair of the long-pressed item's adapter position and its adapter item id.
     */
    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo
    {

        public RecyclerViewContextMenuInfo(int position, long id)
        {
            this.position = position;
            this.id = id;
        }

        final public int position;
        final public long id;
    }
}
