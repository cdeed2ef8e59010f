package voip;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dialer's number field: the keypad appends characters at the end, backspace removes the last
 * one, and focus keeps the cursor after the last character.
 */
public class DialerEditText extends AppCompatEditText {

    public DialerEditText(Context context) {
        super(context);
    }

    public DialerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void appendChar(char c) {
        Editable text = getText();
        if (text != null) {
            text.append(c);
            setSelection(text.length());
        }
    }

    public void deleteLastChar() {
        Editable text = getText();
        if (text != null && text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
    }

    public void clear() {
        setText("");
    }

    public void requestInputFocus() {
        requestFocus();
        Editable text = getText();
        setSelection(text != null ? text.length() : 0);
    }
}
