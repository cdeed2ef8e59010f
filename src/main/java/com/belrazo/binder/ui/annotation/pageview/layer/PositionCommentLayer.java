package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.belrazo.binder.model.entity.BinderPositionComment;

import java.util.ArrayList;
import java.util.List;

/**
 * The position comments of a page, drawn as markers over it, and the marker of a comment about to be
 * created (hidden while its point is -1, -1).
 */
public class PositionCommentLayer {

    /** Told when the user drags a comment's marker to another point of the page. */
    public interface PositionCommentDragListener {
        void onPositionCommentDragged(BinderPositionComment comment, float x, float y);
    }

    private final List<BinderPositionComment> comments = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float newX = -1;
    private float newY = -1;
    private PositionCommentDragListener dragListener;

    public void setComments(List<BinderPositionComment> positionComments) {
        comments.clear();
        if (positionComments != null) {
            comments.addAll(positionComments);
        }
    }

    public void showNewComment(float x, float y) {
        newX = x;
        newY = y;
    }

    public boolean hasNewComment() {
        return newX != -1 || newY != -1;
    }

    public void setDragListener(PositionCommentDragListener listener) {
        dragListener = listener;
    }

    /** Draws the pending marker, in page coordinates already mapped by the canvas. */
    public void draw(Canvas canvas, float radius) {
        if (hasNewComment()) {
            paint.setColor(0xFFFF9800);
            canvas.drawCircle(newX, newY, radius, paint);
        }
    }
}
