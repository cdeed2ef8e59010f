package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;

/**
 * The style of the text in a bubble annotation. Null colors leave the current ones; mAlign is
 * "start", "center" or "end".
 */
public class BubbleTagData extends TextTagData {

    public String mFontName;
    public boolean mIsFontBold;
    public boolean mIsFontItalic;
    public String mAlign;
    public float mStrokeWidth;

    /** The typeface of mFontName (the default family when none) in the bold/italic style. */
    public Typeface getTypeface() {
        int style = Typeface.NORMAL;
        if (mIsFontBold && mIsFontItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (mIsFontBold) {
            style = Typeface.BOLD;
        } else if (mIsFontItalic) {
            style = Typeface.ITALIC;
        }
        return Typeface.create(mFontName, style);
    }
}
