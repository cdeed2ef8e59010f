/*
 * Splits text into space-separated tokens for a MultiAutoCompleteTextView. The widget uses
 * findTokenStart and findTokenEnd to find the word under the cursor to complete, and
 * terminateToken to append a trailing space after a chosen suggestion.
 */
package app.participants;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // The start is found by walking back to just after the previous space, then skipping any
        // spaces up to the cursor. For "ann bob" with the cursor at 7, this returns 4.
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // The end is the first space at or after the cursor, or the text length if there is none.
        // For "ann bob" with the cursor at 1, this returns 3.
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // Spanned text is rebuilt with a trailing space and every span copied over, so
            // formatting on the chosen suggestion survives. Plain text just gets the space
            // appended, so "bob" becomes "bob ".
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
