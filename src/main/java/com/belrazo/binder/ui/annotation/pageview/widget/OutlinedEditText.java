/*
 * Edit text that can draw an outline around its glyphs: onDraw first paints the text as a stroke
 * in the outline color, then paints it again filled in the font color. setFontColor has to be used
 * instead of setTextColor, because the outline pass sets the color back to fontColor afterwards.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field whose text can have an outline: the text is drawn once as a stroke in the outline
 * color, then filled in the font color on top.
 */
public class OutlinedEditText extends AppCompatEditText {

    private Integer outlineColor;
    private int fontColor;
    private float strokeWidth;

    public OutlinedEditText(Context context) {
        super(context);
        // Starts from the color the view was created with, which the fill pass uses until
        // setFontColor changes it.
        fontColor = getCurrentTextColor();
    }

    public OutlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontColor = getCurrentTextColor();
    }

    public void setFontColor(int color) {
        fontColor = color;
        setTextColor(color);
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without an outline color, or with a width of zero or less, only the normal single pass
        // runs.
        if (outlineColor != null && strokeWidth > 0) {
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fontColor);
        }
        super.onDraw(canvas);
    }
}
