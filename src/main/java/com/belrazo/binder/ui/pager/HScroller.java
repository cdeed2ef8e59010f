/*
 * Horizontal scroll view that leaves pinches and taps to its children and intercepts only what
 * HorizontalScrollView itself would take, such as drags. Each constructor builds the scale and tap
 * detectors through initScaleGestureDetector, so they exist before the first touch arrives. For
 * every intercepted event an optional OnHScrollListener may veto first, then the detectors are
 * consulted, and only then the base class. A resize lays the first child out again to fill the
 * view.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.util.Log;

public class HScroller extends HorizontalScrollView {
    private static final String logTag = HScroller.class.getSimpleName();


    private ScaleGestureDetector scaleGestureDetector;

    protected GestureDetector mGestureDetector;

    /**
     * Optional; while null nothing vetoes interception. canScroll is asked again on every
     * intercepted event, so its answer can change partway through a gesture.
     */
    private OnHScrollListener scrollListener;

    public interface OnHScrollListener {
        boolean canScroll(HScroller scroller);
    }

    public HScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns null when there are no children; otherwise the first child must be a ViewGroup or
     * the cast throws ClassCastException.
     */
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
        int action = ev.getAction();

        boolean bRet = false;
        // A veto returns false before either detector is fed, so the child keeps the event and the
        // detectors never see it.
        if (scrollListener != null && !scrollListener.canScroll(this)) {
            return bRet;
        }

        // The scale detector is always fed and claims the event only during a pinch, because
        // onScaleBegin returns true. Otherwise the tap detector is fed, and it claims a single
        // tap-up or a double tap because GestureListener returns true for both. Any claim skips
        // the base class and returns false, so the event stays with the child.
        if (scaleGestureDetector.onTouchEvent(ev) && scaleGestureDetector.isInProgress()) {
            return bRet;
        } else if (mGestureDetector.onTouchEvent(ev)) {
            return bRet;
        } else {
            // An IllegalArgumentException from the base interception counts as not intercepting
            // instead of propagating.
            try {
                bRet = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                bRet = false;
            }
        }
        Log.d(logTag, "MXHScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev="
                + ev.getAction() + " oldAction=" + action);

        return bRet;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(logTag, "HScrollView", "onSizeChanged width=" + this.getWidth() + " height="
                + this.getHeight());

        if (this.getChildCount() > 0) {
            ViewGroup view = (ViewGroup) this.getChildAt(0);
            int viewWidth = view.getWidth();
            if (viewWidth != 0) {
                view.getHeight();
            }
        }
        // Lays the first child out at once. After a resize to 800x600 it spans (0,0)-(800,600)
        // without waiting for the next layout pass.
        ViewGroup pager = getFirstChid();
        if (pager != null) {
            pager.layout(0, 0, w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        // An IllegalArgumentException from the base class is logged, and the event is reported as
        // unhandled.
        try {
            int action = ev.getAction();
            bRet = super.onTouchEvent(ev);
            Log.d(logTag, "MXHScrollView", "ScrollView onTouchEvent bRet=" + bRet + " ev="
                    + ev.getAction() + " oldAction=" + action);
            return bRet;
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "MXHScrollView", "e=" + e.getMessage());
            return bRet;
        }
    }

    public void setOnHScrollListener(OnHScrollListener sl) {
        this.scrollListener = sl;
    }


    public class ScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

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
