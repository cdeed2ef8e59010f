/*
 * Shows a BBCode message as a vertical column of child views: setText cuts the text at each [img]
 * tag, turning every text piece into a styled TextView and every picture into an ImageView loaded
 * with Glide. The color, line and click settings are read only while setText builds those
 * children, so they must be set before setText to take effect. A trailing edit marker is removed
 * first and becomes a gray note after the last piece. Taps and long presses on the whole view, and
 * taps on pictures when enabled, go to the OnViewClickListener.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.sdk.R;
import com.bumptech.glide.Glide;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a message written in BBCode: [b], [i], [u], [url] and [url=...] in the text, and [img]
 * pictures on lines of their own. A message that ends with the edit marker gets an "edited"
 * note instead. Clicks on the view and its pictures go to the OnViewClickListener.
 */
public class FlexibleRichTextView extends LinearLayout {

    public static final int NORMAL_STYLE = 0;

    /**
     * Matched only at the very end of the text; it is removed before any tag parsing, so it never
     * reaches the shown text.
     */
    private static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
    /**
     * Non-greedy and DOTALL, so each [img] pairs with the nearest [/img], and a URL may span
     * lines.
     */
    private static final Pattern IMG = Pattern.compile("\\[img\\](.*?)\\[/img\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Groups: 1 and 2 are the b/i/u tag and its text, 3 is a bare [url] that is both link and
     * text, 4 and 5 are the target and text of [url=...]. Exactly one branch matches, so either
     * group 1 or group 4 or group 3 is set.
     */
    private static final Pattern TAG = Pattern.compile(
            "\\[(b|i|u)\\](.*?)\\[/\\1\\]|\\[url\\](.*?)\\[/url\\]|\\[url=([^\\]]*)\\](.*?)\\[/url\\]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface OnViewClickListener {
        void onMxButtonClick(View v);

        void onAttClick(Attachment attachment);

        void onImgClick(ImageView view);

        void onQuoteButtonClick(View v, boolean isCopyMode);

        boolean onRootViewLongClick(View v);

        void onRootViewClick(View view);
    }

    /**
     * Read when children are built or clicked; a null listener turns every click into a no-op and
     * every long press into false.
     */
    private OnViewClickListener listener;
    private boolean imgClickable;
    private int textColor = Color.BLACK;
    private int linkTextColor = Color.BLUE;
    private int buttonStyle = NORMAL_STYLE;
    /**
     * Applies to each text piece on its own, not to the message as a whole.
     */
    private int maxLines = Integer.MAX_VALUE;
    private TextUtils.TruncateAt ellipsize;

    public FlexibleRichTextView(Context context) {
        super(context);
        init();
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRootViewClick(v);
                }
            }
        });
        // Returns false without a listener so the long press is not consumed.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener != null && listener.onRootViewLongClick(v);
            }
        });
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setLinkTextColor(int color) {
        this.linkTextColor = color;
    }

    public void setButtonStyle(int style) {
        this.buttonStyle = style;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        this.ellipsize = where;
    }

    /** Lays the message out again from its BBCode. */
    public void setText(String text) {
        // Old children are dropped first, so a null text leaves the view empty.
        removeAllViews();
        if (text == null) {
            return;
        }
        boolean edited = text.endsWith(EDIT_TAG);
        if (edited) {
            text = text.substring(0, text.length() - EDIT_TAG.length());
        }
        Matcher m = IMG.matcher(text);
        int start = 0;
        // Example: "Hi [img] a.png [/img] there" gives a TextView "Hi ", an ImageView for "a.png",
        // then a TextView " there".
        while (m.find()) {
            addTextSegment(text.substring(start, m.start()), false);
            addImage(m.group(1).trim());
            start = m.end();
        }
        // Only the last piece carries the edited note, so it is added even when that piece is
        // blank.
        addTextSegment(text.substring(start), edited);
    }

    private void addTextSegment(String bbcode, boolean edited) {
        // Blank pieces between pictures make no view, unless they must show the edited note.
        if (bbcode.trim().isEmpty() && !edited) {
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Matcher m = TAG.matcher(bbcode);
        int start = 0;
        while (m.find()) {
            sb.append(bbcode, start, m.start());
            int spanStart = sb.length();
            // Text inside a matched tag is appended as it is, so tags nested in it are not parsed
            // again: "[b][i]x[/i][/b]" shows "[i]x[/i]" in bold.
            if (m.group(1) != null) {
                sb.append(m.group(2));
                // Lowercased because the pattern is case-insensitive, so "B" must still select
                // bold.
                String t = m.group(1).toLowerCase();
                Object span = "u".equals(t) ? new UnderlineSpan()
                        : new StyleSpan("b".equals(t) ? Typeface.BOLD : Typeface.ITALIC);
                sb.setSpan(span, spanStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // For "[url]a.com[/url]" both link and text are "a.com"; for
                // "[url=a.com]site[/url]" the link is "a.com" and the text "site".
                String url = m.group(3) != null ? m.group(3) : m.group(4);
                sb.append(m.group(3) != null ? m.group(3) : m.group(5));
                // Only the link target is trimmed; the shown text keeps its spaces.
                sb.setSpan(new URLSpan(url.trim()), spanStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = m.end();
        }
        // Text after the last tag, or the whole piece when it has no tags.
        sb.append(bbcode, start, bbcode.length());
        // The note starts after a space and only it is gray, since the span begins at the length
        // before it was appended.
        if (edited) {
            int spanStart = sb.length();
            sb.append(" ").append(getContext().getString(R.string.Edited));
            sb.setSpan(new ForegroundColorSpan(Color.GRAY), spanStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tv = new TextView(getContext());
        tv.setTextColor(textColor);
        tv.setLinkTextColor(linkTextColor);
        tv.setMaxLines(maxLines);
        if (ellipsize != null) {
            tv.setEllipsize(ellipsize);
        }
        tv.setText(sb);
        // Needed for the URLSpans to open on tap.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addImage(String url) {
        final ImageView iv = new ImageView(getContext());
        iv.setAdjustViewBounds(true);
        // Keeps the URL on the view, so onImgClick receivers can read which picture was tapped.
        iv.setTag(R.id.tag_img_url, url);
        // Glide.with(iv) ties the load to the view, so it stops with the view's lifecycle.
        Glide.with(iv).load(url).into(iv);
        // Checked while building, so pictures added before setImgClickable(true) stay without a
        // click handler.
        if (imgClickable) {
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImgClick(iv);
                    }
                }
            });
        }
        addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
