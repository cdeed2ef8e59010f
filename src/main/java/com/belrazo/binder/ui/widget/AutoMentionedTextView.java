/*
 * Mention field: each filtering pass finds the text between the last "@" and the cursor with
 * AtTokenizer, hands it to the listener, then lets the base class filter its adapter with the same
 * tokenizer.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

/**
 * Text field that offers people to mention after an "@". What follows the "@" is handed to the
 * listener to filter the suggestions; a picked suggestion replaces it.
 */
public class AutoMentionedTextView extends AppCompatMultiAutoCompleteTextView {

    public interface OnAutoMentionedListener {
        void onPerformFiltering(CharSequence constraint);
    }

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context) {
        super(context);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // With threshold 1 a bare "@" does not filter yet; "@a" does, since the token then holds
        // one character.
        setThreshold(1);
        setTokenizer(new AtTokenizer());
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (listener != null) {
            int end = getSelectionEnd();
            // For "hi @an" with the cursor at 6 the start is 4, so the listener gets "an".
            int start = new AtTokenizer().findTokenStart(text, end);
            if (start > 0 && start <= end) {
                listener.onPerformFiltering(text.subSequence(start, end));
            }
        }
        super.performFiltering(text, keyCode);
    }

    /** A token starts after an "@" and runs to the cursor; the result ends with a space. */
    private static class AtTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Walks back from the cursor; whitespace before an "@", or no "@" at all, returns the
            // cursor, an empty token.
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != '@') {
                if (Character.isWhitespace(text.charAt(i - 1))) {
                    return cursor;
                }
                i--;
            }
            return i > 0 ? i : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Runs forward to the next whitespace or the end of the text.
            int i = cursor;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // The added space ends the mention, so further typing starts outside it.
            return text + " ";
        }
    }
}
