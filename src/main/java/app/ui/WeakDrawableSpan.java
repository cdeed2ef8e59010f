/*
 * An ImageSpan that holds its drawable only through a weak reference and fetches it again from the
 * resource once it is collected. It draws the drawable vertically centered against the text's font
 * metrics and leaves the line height to the text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {

    private WeakReference<Drawable> mCachedDrawable;

    private Drawable resolveDrawable() {
        if (mCachedDrawable != null) {
            Drawable d = mCachedDrawable.get();
            if (d != null) {
                return d;
            }
        }
        Drawable d = getDrawable();
        mCachedDrawable = new WeakReference<>(d);
        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = resolveDrawable();
        canvas.save();

        // Starts with the drawable's bottom on the line bottom, then moves it by half the gap
        // between its height and the font height; e.g. bottom 100, bounds bottom 40, height 40,
        // ascent -30, descent 8 gives 60 + (40-8-30)/2 = 61.
        int transY = bottom - b.getBounds().bottom;
        int height = b.getIntrinsicHeight();
        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        transY += (height - descent + ascent) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fmi) {
        Drawable d = resolveDrawable();

        Rect rect = d.getBounds();
        // Copies the paint's own metrics so the drawable never makes the line taller; the width is
        // the right edge of its bounds.
        if (fmi != null) {
            Paint.FontMetricsInt tmp = paint.getFontMetricsInt();
            fmi.ascent = tmp.ascent;
            fmi.descent = tmp.descent;
            fmi.top = tmp.top;
            fmi.bottom = tmp.bottom;
        }

        return rect.right;
    }

    public WeakDrawableSpan(Context context, int resourceId) {
        super(context, resourceId);
    }
}
