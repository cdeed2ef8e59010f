/*
 * Every constructor runs init, which installs the platform listener that relays events to the
 * app's listener; until a transformer is set, no state description is written.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the discrete-seekbar library's DiscreteSeekBar, which isn't served here: a plain
 * SeekBar with the members the app calls. Progress changes go to the OnProgressChangeListener;
 * the numeric transformer gives the text of the current value, announced as the state
 * description; the colours tint the track, thumb and progress.
 */
public class DiscreteSeekBar extends SeekBar {

    private OnProgressChangeListener listener;
    private NumericTransformer transformer;

    public DiscreteSeekBar(Context context) {
        super(context);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateValueText();
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        updateValueText();
    }

    public void setTrackColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setScrubberColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * This stub ignores indicatorColor because it draws no popup value indicator, whereas the
     * library uses indicatorColor to colour that indicator.
     */
    public void setThumbColor(int thumbColor, int indicatorColor) {
        setThumbTintList(ColorStateList.valueOf(thumbColor));
    }

    public void setRippleColor(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private void updateValueText() {
        if (transformer != null) {
            int value = transformer.transform(getProgress());
            setStateDescription(transformer.useStringTransform()
                    ? transformer.transformToString(value) : String.valueOf(value));
        }
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** Turns a progress value into the value or text the bar shows for it. */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        public boolean useStringTransform() {
            return false;
        }
    }
}
