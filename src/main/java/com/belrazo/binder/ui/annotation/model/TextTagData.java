package com.belrazo.binder.ui.annotation.model;

/** The style of a text annotation: font color, outline color (null for none) and font size. */
public class TextTagData {

    public Integer mFontColor;
    public Integer mOutlineColor;
    public float mFontSize;
}
