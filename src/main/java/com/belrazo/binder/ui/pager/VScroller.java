/*
 * Vertical scroll view that never intercepts touches, so children always receive them first, and
 * that then scrolls as a second consumer of the same events. dispatchTouchEvent runs the normal
 * dispatch. When the event was handled and shouldHandleTouch agrees, it also passes the event to
 * onTouchEvent. shouldHandleTouch keeps the same veto order as the horizontal scroller: the
 * optional listener, then a pinch in progress, then a tap. A resize lays the first child out again
 * to fill the view.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belrazo.util.Log;

public class VScroller extends ScrollView {
    private static final String logTag = VScroller.class.getSimpleName();


    private ScaleGestureDetector scaleGestureDetector;

    protected GestureDetector mGestureDetector;

    /**
     * Optional; when null, only the detectors can stop the scroller from handling a touch.
     */
    private OnVScrollListener scrollListener;

    public interface OnVScrollListener {
        boolean canScroll(VScroller scroller);
    }

    public VScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handle = super.dispatchTouchEvent(ev);
        Log.d(logTag, "MXScrollView", "ScrollView dispatchTouchEvent bRet=" + handle + " ev="
                + ev.getAction());
        // The detectors are fed only from shouldHandleTouch. So they see only events that the
        // dispatch reported as handled and that the listener did not veto.
        if (handle) {
            if (shouldHandleTouch(ev)) {
                onTouchEvent(ev);
            }
        }
        return handle;
    }

    protected ViewGroup getFirstChid() {
        if (getChildCount() == 0) {
            return null;
        }
        return (ViewGroup) getChildAt(0);
    }

    protected void initScaleGestureDetector(Context context) {
        // Create our ScaleGestureDetector
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handle;
        // The base interception runs only to keep its state current. Its result is discarded and
        // false is always returned, so children always get the events.
        handle = super.onInterceptTouchEvent(ev);
        Log.d(logTag, "MXScrollView", "ScrollView onInterceptTouchEvent bRet=" + handle + " ev="
                + ev.getAction());
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(logTag, "VScrollView", "onSizeChanged width=" + this.getWidth() + " height="
                + this.getHeight());
        Log.d(logTag, "VScrollView", "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":"
                + oldh);

        // Forces the first child to the new width and height right away. As in getFirstChid, that
        // child must be a ViewGroup.
        ViewGroup pager = getFirstChid();
        if (pager != null) {
            pager.layout(0, 0, w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        // An IllegalArgumentException from ScrollView is reported as unhandled rather than thrown
        // back into dispatchTouchEvent.
        try {
            bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            bRet = false;
        }
        Log.d(logTag, "MXScrollView", "ScrollView onTouchEvent bRet=" + bRet);

        return bRet;
    }

    public void setOnVScrollListener(OnVScrollListener sl) {
        this.scrollListener = sl;
    }

    /**
     * Returns false when the listener forbids scrolling, when a pinch is in progress, or when the
     * tap detector claims the event; otherwise it returns true. The tap detector claims a single
     * tap-up or a double tap, since GestureListener returns true for both.
     */
    private boolean shouldHandleTouch(MotionEvent ev) {
        if (scrollListener != null && !scrollListener.canScroll(this)) {
            return false;
        }

        if (scaleGestureDetector.onTouchEvent(ev) && scaleGestureDetector.isInProgress()) {
            return false;
        } else if (mGestureDetector.onTouchEvent(ev)) {
            return false;
        }

        return true;
    }

    public class ScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Returning true starts scale tracking. isInProgress then stays true for the rest of the
         * pinch, so shouldHandleTouch keeps the scroller still.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    public class GestureListener
            extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(logTag, "", "VScrollView onSingleTapUp");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(logTag, "", "VScrollView onDoubleTap");
            return true;
        }
    }
}
