/*
 * Colors a switch's thumb and track from the branding color, read once when the switch is created.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.branding.OrgBranding;

/** A switch whose "on" thumb and track take the organization's branding color. */
public class BrandingSwitch extends SwitchCompat {

    public BrandingSwitch(Context context) {
        super(context);
        applyBranding();
    }

    public BrandingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    private void applyBranding() {
        int color = OrgBranding.getInstance().getBrandingColor();
        // The first matching state set wins and the empty set matches every state, so it must stay
        // last as the unchecked fallback.
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{color, Color.LTGRAY}));
        // Checked: the branding color at alpha 0x80 (about half see-through); unchecked: gray.
        setTrackTintList(new ColorStateList(states,
                new int[]{Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color)), Color.GRAY}));
    }
}
