/*
 * Pads the trailing edge of a RecyclerView's final adapter item, along the list's orientation, so
 * the end of the list has extra space after the last item.
 */
package app.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public LastItemSpacingDecoration(int spacingPx) {
        this.spacing = spacingPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int itemCount = state.getItemCount();
        // Only the last position matches; with 10 items, only position 9 gets the offset and every
        // other item keeps the zero offsets left by super.
        if (parent.getChildAdapterPosition(view) == itemCount - 1){
            // The cast requires a LinearLayoutManager or one of its subclasses; any other layout
            // manager throws ClassCastException here.
            int orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            if(orientation == LinearLayoutManager.HORIZONTAL){
                outRect.right = this.spacing;
            }
            else {
                // Any orientation other than HORIZONTAL gets bottom spacing.
                outRect.bottom = this.spacing;
            }
        }
    }

}
