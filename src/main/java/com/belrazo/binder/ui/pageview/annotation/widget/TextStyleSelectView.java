/*
 * Builds a horizontal row of two toggles, bold then italic, and reports to a TextStyleListener
 * only the changes the user makes by pressing them. The set* methods change what the panel shows
 * without calling the listener: setBold and setItalic check the toggles in code, which the
 * isPressed check filters out, and the align, colour and font setters only store their values in
 * fields. The listener may be set before or after construction; while it is null, presses are
 * ignored.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * Panel for styling an annotation's text. It shows the current style (set*) and tells the
 * listener what the user picks.
 */
public class TextStyleSelectView extends LinearLayout {

    public interface TextStyleListener {
        void onFontSizeBigger();

        void onFontSizeSmaller();

        void onFontColor(int color);

        void onOutlineColor(int color);

        void onFont(String name);

        void onFontBold(boolean isBold);

        void onFontItalic(boolean isItalic);

        void onAlign(String align);

        void onTextEditDone();
    }

    private TextStyleListener listener;
    private final ToggleButton boldButton;
    private final ToggleButton italicButton;
    private String align;
    private Integer fontColor;
    private Integer outlineColor;
    private String fontName;

    public TextStyleSelectView(Context context) {
        this(context, null);
    }

    public TextStyleSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        boldButton = newToggle(context, "B");
        italicButton = newToggle(context, "I");
        boldButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only while the user's touch drives the change, so a setChecked
                // from setBold is not reported back as a new choice.
                if (listener != null && buttonView.isPressed()) {
                    listener.onFontBold(isChecked);
                }
            }
        });
        italicButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null && buttonView.isPressed()) {
                    listener.onFontItalic(isChecked);
                }
            }
        });
    }

    /**
     * Both on and off labels are the same letter, so the toggle shows its letter whether checked
     * or not. Buttons are added to this layout in call order, so bold comes before italic.
     */
    private ToggleButton newToggle(Context context, String label) {
        ToggleButton button = new ToggleButton(context);
        button.setTextOn(label);
        button.setTextOff(label);
        button.setText(label);
        addView(button);
        return button;
    }

    public void setTextStyleListener(TextStyleListener listener) {
        this.listener = listener;
    }

    public void setBold(boolean bold) {
        boldButton.setChecked(bold);
    }

    public void setItalic(boolean italic) {
        italicButton.setChecked(italic);
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setFontColor(Integer color) {
        this.fontColor = color;
    }

    public void setOutlineColor(Integer color) {
        this.outlineColor = color;
    }

    public void setFontName(String name) {
        this.fontName = name;
    }
}
