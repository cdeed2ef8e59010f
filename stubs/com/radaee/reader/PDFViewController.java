package com.radaee.reader;

import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the PDF renderer's viewer controls (the renderer is served nowhere): over the view,
 * at the bottom of the layout that holds it, a label with the page shown and the page count
 * ("1 / 3"; the view shows from the first page), removed again on onDestroy.
 */
public class PDFViewController {
    private final RelativeLayout parent;
    private final TextView pages;

    public PDFViewController(RelativeLayout parent, PDFLayoutView view) {
        this.parent = parent;
        pages = new TextView(parent.getContext());
        pages.setGravity(Gravity.CENTER);
        pages.setText("1 / " + view.PDFGetDoc().GetPageCount());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(pages, params);
    }

    public void onDestroy() {
        parent.removeView(pages);
    }
}
