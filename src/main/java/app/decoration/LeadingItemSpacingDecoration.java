/*
 * Pads the leading edge of the first item in a RecyclerView: left spacing for horizontal lists and
 * top spacing for vertical ones, leaving all other items at their default offsets.
 */
package app.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LeadingItemSpacingDecoration extends RecyclerView.ItemDecoration  {

    private int spacing;

    public LeadingItemSpacingDecoration(int spacingPx) {
        this.spacing = spacingPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Positions below 1 (the first item, at position 0) receive the leading offset.
        if(parent.getChildAdapterPosition(view) < 1){
            // The cast requires a LinearLayoutManager or a subclass of it.
            int orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            if(orientation == LinearLayoutManager.HORIZONTAL){
                outRect.left = this.spacing;
            }
            else if(orientation == LinearLayoutManager.VERTICAL){
                outRect.top = this.spacing;
            }
        }
    }

}
