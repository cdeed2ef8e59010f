/*
 * A multi-entry auto-complete field for conference participants. Words are separated by spaces
 * and, once valid, are drawn as image chips backed by a list of Participant objects, whose size
 * goes to a listener. Typing a space, picking a suggestion or calling addParticipant runs
 * convertToChips. It checks every word, rebuilds the text with an ImageSpan and a ClickableSpan
 * per word, and pairs word k with participants entry k. Filtering is delayed through a main-looper
 * Handler until typing pauses, a wrapped input connection makes backspace delete a whole chip, and
 * the cursor is kept at the end of the text.
 */
package com.evrizo.mobile.android.conference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelayAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    /**
     * Matches an optional '+' country prefix, an optional '1' plus a parenthesised area code, then
     * a run of digits, dashes, dots or spaces that starts and ends with a digit. As a second case
     * it matches a bare 2–3 digit number. Callers use matches(), so the whole word must fit.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "((\\+[0-9]+[\\- \\.]*)?"
                    + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?"
                    + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9]))|([0-9]{2,3})");

    /**
     * Whole-string e-mail check that requires a final domain label of at least two letters.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    /**
     * Matches any word containing the literal marker _SPACE_. Such a word stays one word when the
     * text is split on spaces, and its chip shows real spaces (see the setText in convertToChips).
     */
    public static final Pattern SPACE_PATTERN = Pattern.compile(
            "([\\s\\S]*_SPACE_[\\s\\S]*)");


    private ProgressBar loadingIndicator;
    /**
     * Milliseconds between the last filter request and the real filtering.
     */
    private int autoCompleteDelay = 600;
    /**
     * Runs the delayed filter posted by performFiltering as message 100. It shows the loading
     * indicator only for non-empty text, then calls the superclass performFiltering directly,
     * which skips this class's override and its checks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (TextUtils.isEmpty((CharSequence) msg.obj)) {

            } else {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
            }
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);

        }
    };

    /**
     * Order matters: convertToChips pairs the k-th word of the text with the k-th entry here.
     */
    private ArrayList<Participant> participants = new ArrayList<>();
    /**
     * While false, phone and e-mail words fail isValidEntry, so only _SPACE_ words or an empty
     * word let chips form.
     */
    private boolean acceptExternals = false;

    public interface ParticipantCountListener {
        void onParticipantCountChanged(int count);
    }

    private ParticipantCountListener countListener = null;


    public void setParticipantCountListener(ParticipantCountListener countListener) {
        this.countListener = countListener;
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners(context);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners(context);
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public boolean containsParticipant(Participant participant) {
        return participants.contains(participant);
    }

    /**
     * Phone words pass up to 18 characters with a leading '+' and up to 17 without, so
     * "+4930123456" (11 characters) passes. An empty word passes, because empty text splits into
     * one empty word.
     */
    private boolean isValidEntry(String entry) {
        Matcher matchPhone = PHONE_PATTERN.matcher(entry);
        Matcher matchEmail = EMAIL_PATTERN.matcher(entry);
        Matcher matchSpace = DelayAutoCompleteTextView.SPACE_PATTERN.matcher(entry);

        if(matchPhone.matches() && acceptExternals) {
            if(entry.startsWith("+")) {
                if (entry.length() <= 18) {
                    return true;
                } else {
                    return false;
                }
            } else if (entry.length() <= 17) {
                return true;
            } else {
                return false;
            }
        } else if(matchEmail.matches() && acceptExternals) {
            return true;
        } else if (matchSpace.matches()) {
            return true;
        } else if (TextUtils.isEmpty(entry)) {
            return true;
        } else {
            return false;
        }
    }

    private void notifyParticipantCount() {
        if(countListener != null && participants != null) {
            countListener.onParticipantCountChanged(participants.size());
        }
    }

    /**
     * A participant without first and last name is appended only as display-name text and is not
     * put in the list; convertToChips may later create a Participant for that word. setText
     * replaces the whole text, so the text watcher sees more than one new character and does not
     * convert, which is why convertToChips is called here.
     */
    public void addParticipant(Participant participant) {
        if(!containsParticipant(participant)) {
            if (TextUtils.isEmpty(participant.getFirstName()) && TextUtils.isEmpty(participant.getLastName())) {
                String value = this.getText().toString();
                value += participant.getDisplayName() + " ";
                this.setText(value);

            } else {
                participants.add(participant);
                String value = this.getText().toString();
                value += participant.toString() + " ";
                this.setText(value);
            }

            convertToChips();
        }
    }

    /**
     * Empties the list and the text together, so chips and participants stay paired.
     */
    public void clearParticipants() {
        participants.clear();
        setText("");

        notifyParticipantCount();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new SpanDeletingInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class SpanDeletingInputConnection extends InputConnectionWrapper {
        public SpanDeletingInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A one-character backspace from a soft keyboard arrives here instead of as a key
            // event. Turning it into DEL down and up sends it through sendKeyEvent, which deletes
            // whole chips.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                // Looks for a chip's ClickableSpan at the character just before the cursor.
                // Clicking it removes the chip, and returning false stops the usual one-character
                // delete.
                ClickableSpan[] spans = getSpannable().getSpans(getSelectionStart() - 1, getSelectionStart() - 1, ClickableSpan.class);

                if (spans.length > 0) {
                    spans[0].onClick(null);
                    return false;
                }

            }
            return super.sendKeyEvent(event);
        }
    }

    public void initListeners(Context context) {
        this.setOnItemClickListener(this);

        this.addTextChangedListener(textWatcher);
    }

    private Spannable getSpannable() {
        return this.getText();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() < 2 || TextUtils.isEmpty(s)) {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(GONE);
                }
            }

            // The setText call re-enters this watcher, but the trimmed text no longer starts with
            // a space, so the recursion stops there. Only a single typed space starts chip
            // conversion.
            if (s.toString().startsWith(" ")) {
                setText(s.toString().trim());
            } else if (count == 1 && s.charAt(start) == ' ') {
                convertToChips();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() < 2 || TextUtils.isEmpty(s)) {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(GONE);
                }
            }
        }
    };

    public void convertToChips() {

        if (this.getText().toString().contains(" ")) {

            // Collapses each double space once, so "a  b" becomes "a b". Spans are placed at the
            // same offsets in the rebuilt text.
            SpannableStringBuilder ssb = new SpannableStringBuilder(this.getText().toString().replace("  ", " "));


            // validate
            String entries[] = this.getText().toString().replace("  ", " ").trim().split(" ");

            // A single invalid word leaves the whole text as plain text, with no chips and no list
            // change.
            for(int i = 0; i < entries.length; i++) {
                String entry = entries[i].trim();
                if(!isValidEntry(entry)) {
                    return;
                }
            }


            // remove character style spans
            Spannable str = this.getText();

            // Removes the old chip spans, since ImageSpan and ClickableSpan both extend
            // CharacterStyle.
            Object spans[] = str.getSpans(0, str.length() -1, Object.class);


            for (Object object : spans) {
                if (object instanceof CharacterStyle) {
                    str.removeSpan(object);
                }
            }


            String values[] = this.getText().toString().replace("  ", " ").trim().split(" ");

            // Each word starts at countPos and is followed by one separator, so for "ab cd" the
            // chips cover [0,2) and [3,5).
            int countPos = 0;
            for (int k = 0; k < values.length; k++) {
                String value = values[k];

                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The chip layout is measured with an unspecified spec to get its natural size,
                // laid out, and then drawn into a bitmap.
                TextView textView = (TextView) inflater.inflate(R.layout.chips_edittext, null);
                textView.setText(value.replace("_SPACE_", " "));

                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                textView.measure(spec, spec);
                textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
                Bitmap b = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.translate(-textView.getScrollX(), -textView.getScrollY());
                textView.draw(c);
                textView.setDrawingCacheEnabled(true);
                // The drawable uses a mutable copy of the drawing cache, taken before the cache is
                // destroyed.
                Bitmap cacheBmp = textView.getDrawingCache();
                Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
                textView.destroyDrawingCache();

                final BitmapDrawable bmpDrawable = new BitmapDrawable(viewBmp);
                bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(),
                        bmpDrawable.getIntrinsicHeight());
                // Display the output of our custom view on ImageSpan
                ImageSpan imageSpan = new ImageSpan(bmpDrawable);

                ssb.setSpan(imageSpan, countPos, countPos + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //assign clickable span


                Matcher matchPhone = PHONE_PATTERN.matcher(value);
                Matcher matchEmail = EMAIL_PATTERN.matcher(value);
                Matcher matchSpace = DelayAutoCompleteTextView.SPACE_PATTERN.matcher(value);
                Participant participant = null;
                // Word k reuses participants.get(k) when the list is already that long, for
                // example after a suggestion is picked. Otherwise a phone or e-mail word creates
                // and appends a new Participant, with the phone number normalized by
                // DateFormatter. A _SPACE_ word with no entry, and any other word, gets a
                // placeholder named "error" that is not added to the list.
                if (matchPhone.matches()) {
                    if(participants.size() - 1 >= k) {
                        participant = participants.get(k);
                    } else {
                        participant = new Participant();
                        participant.setMobilePhone(DateFormatter.normalizePhoneNumber(value));
                        participant.setFirstName(value);
                        participants.add(participant);
                    }
                } else if (matchEmail.matches()) {
                    if(participants.size() - 1 >= k) {
                        participant = participants.get(k);
                    } else {
                        participant = new Participant();
                        participant.setEmail(value);
                        participant.setFirstName(value);
                        participants.add(participant);
                    }
                } else if (matchSpace.matches()) {
                    if(participants.size() - 1 >= k) {
                        participant = participants.get(k);
                    } else {
                        participant = new Participant();
                        participant.setFirstName("error");
                    }
                } else {
                    participant = new Participant();
                    participant.setFirstName("error");
                }

                final Participant spanParticipant = participant;

                // Removes the participant, its image span and its text. The "+1" also removes the
                // following separator. The end is limited to the text length when no separator
                // follows the chip.
                ClickableSpan clickable = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Removes the participant captured when the chip was built; for a
                        // placeholder that never entered the list, the list stays the same but the
                        // chip text is still removed.
                        participants.remove(spanParticipant);

                        notifyParticipantCount();

                        int spanStart = getSpannable().getSpanStart(this);
                        int spanEnd = getSpannable().getSpanEnd(this);

                        ImageSpan[] spans = getSpannable().getSpans(spanStart, spanEnd, ImageSpan.class);
                        for (ImageSpan span : spans) {
                            spanStart = getSpannable().getSpanStart(span);
                            spanEnd = getSpannable().getSpanEnd(span);

                            getSpannable().removeSpan(span);

                            if (spanStart > -1) {
                                try {
                                    getText().replace(spanStart, Math.min(spanEnd + 1, getText().length()), "");
                                } catch (Exception ex) {
                                }
                            }
                        }

                        getSpannable().removeSpan(this);
                    }
                };


                // Spans the same range as the image, so the backspace handling finds this span
                // right before the cursor.
                ssb.setSpan(clickable, countPos, countPos + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The +1 skips the separator that follows the word.
                countPos += value.length() + 1;
            }



            // Setting the rebuilt text fires the watcher with the full length as count, so it does
            // not convert again unless the text is a single character.
            this.setText(ssb);

            this.setSelection(this.getText().length());

            notifyParticipantCount();

        }
    }

    /**
     * Hides the indicator once the filter finishes, whatever the result count.
     */
    @Override
    public void onFilterComplete(int count) {
        if(loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    /**
     * Requires setLoadingIndicator to have been called first.
     */
    public void setLoading(boolean isLoading) {
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    /**
     * The picked participant goes to the end of the list, so convertToChips pairs it with the word
     * at the next position.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        Participant participant = (Participant) adapterView.getItemAtPosition(i);

        participants.add(participant);

        this.convertToChips();

    }

    /**
     * Checks every word but the last, which is still being typed; an invalid earlier word means no
     * filtering is scheduled. Otherwise a pending message 100 is dropped and a new one is posted
     * after autoCompleteDelay, so only the last keystroke of a pause starts the real filter, 600
     * ms later by default.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String entries[] = this.getText().toString().trim().split(" ");

        for(int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            if(i == entries.length - 1) {
                // don't check the current word
                break;
            }
            if(!isValidEntry(entry)) {
                return;
            }
        }

        handler.removeMessages(100);
        handler.sendMessageDelayed(handler.obtainMessage(100, text), autoCompleteDelay);
    }

    public void setAcceptExternals(boolean acceptExternals) {
        this.acceptExternals = acceptExternals;
    }

    public void setAutoCompleteDelay(final int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    /**
     * Forces the cursor to the end of the text. The setSelection call re-enters this method with
     * end positions, passes the check and reaches super.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {

        CharSequence text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.loadingIndicator = progressBar;
    }
}
