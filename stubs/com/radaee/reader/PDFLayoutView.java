package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * Stand-in for the PDF renderer's view (the renderer is served nowhere). It lays the open
 * document's pages out one under another, as wide as the view, and draws each as a blank sheet of
 * the page's proportions (it renders no content and edits nothing, so it is always read-only),
 * telling the listener of each page drawn.
 */
public class PDFLayoutView extends View {
    private static final int GAP = 8;

    public interface PDFLayoutListener {
        void onPDFPageRendered(int pageno);
    }

    private final Paint sheet = new Paint();
    private Document document;
    private PDFLayoutListener listener;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
        sheet.setColor(Color.WHITE);
    }

    public void PDFOpen(Document document, PDFLayoutListener listener) {
        this.document = document;
        this.listener = listener;
        invalidate();
    }

    public Document PDFGetDoc() {
        return document;
    }

    public void setReadOnly(boolean readOnly) {
    }

    public void PDFClose() {
        document = null;
        listener = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - 2 * GAP;
        float top = GAP;
        for (int i = 0; document != null && i < document.GetPageCount() && top < getHeight(); i++) {
            float height = width * document.GetPageHeight(i) / document.GetPageWidth(i);
            canvas.drawRect(GAP, top, GAP + width, top + height, sheet);
            top += height + GAP;
            if (listener != null) {
                listener.onPDFPageRendered(i);
            }
        }
    }
}
