/*
 * A movement method for a TextView that makes clickable spans respond to touch while keeping
 * arrow-key cursor movement. A press selects the span's text and a release runs its onClick. Every
 * other touch goes to the base class. One shared instance serves all widgets.
 */
package app.participants;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableSpanMovementMethod extends ArrowKeyMovementMethod {
    /**
     * Created on the first call to sharedInstance and returned by every later call.
     */
    private static ClickableSpanMovementMethod sInstance;

    public static ClickableSpanMovementMethod
    sharedInstance() {
        if (sInstance == null) {
            sInstance = new ClickableSpanMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP) ||
                (action == MotionEvent.ACTION_DOWN)) {
            // Converts the touch point from view coordinates to layout coordinates. For example, a
            // touch at x=120 with 16px of left padding and scrollX 30 gives 120-16+30=134.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Passing the same start and end returns every clickable span that covers that
            // character offset.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // On press, the span's whole range is selected so the link looks pressed until
                    // the release arrives.
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Consuming the event stops the base class from also moving the cursor on a link.
                return true;
            }
        }
        // Moves, cancels and taps outside any span fall back to normal cursor and selection
        // handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
