package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.CallCountSegment;

/**
 * One filter tab of the group call log: a donut of coloured call-count segments with the count in
 * its middle, an optional icon and one or more label lines below.
 */
public class DonutTabItem extends LinearLayout {

    private final DonutView donut;
    private final TextView countText;
    private final ImageView icon;
    private final List<TextView> labels = new ArrayList<>();

    public DonutTabItem(Context context) {
        this(context, null);
    }

    public DonutTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        FrameLayout donutFrame = new FrameLayout(context);
        donut = new DonutView(context);
        donutFrame.addView(donut, new FrameLayout.LayoutParams(size, size));
        countText = new TextView(context);
        donutFrame.addView(countText, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        countText.setGravity(Gravity.CENTER);
        addView(donutFrame, new LayoutParams(size, size));
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        icon.setVisibility(GONE);
    }

    public void setCount(int count) {
        countText.setText(String.valueOf(count));
    }

    public void setSegments(CallCountSegment... segments) {
        donut.segments = segments;
        donut.invalidate();
    }

    /** Sets label line index (0 is the first), adding lines up to it as needed. */
    public void setTabLabel(int index, String label) {
        while (labels.size() <= index) {
            TextView line = new TextView(getContext());
            line.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(line, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            labels.add(line);
        }
        labels.get(index).setText(label);
    }

    public void setTabIconHidden(boolean hidden) {
        icon.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setTabIconImage(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(VISIBLE);
    }

    /** The ring: each segment's share of the circle in its colour, clockwise from the top. */
    private static class DonutView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private CallCountSegment[] segments = new CallCountSegment[0];

        DonutView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = getWidth() / 10f;
            paint.setStrokeWidth(stroke);
            bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
            float start = -90f;
            for (CallCountSegment segment : segments) {
                float sweep = 360f * segment.getFraction();
                paint.setColor(segment.getColor());
                canvas.drawArc(bounds, start, sweep, false, paint);
                start += sweep;
            }
        }
    }
}
