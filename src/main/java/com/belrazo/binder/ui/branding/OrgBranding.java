package com.belrazo.binder.ui.branding;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * The organisation's branding of the chat screens: the branding color (buttons, icons, status
 * bar), the navigation bar colors when the organisation customizes them, the meeting highlight
 * color, and the texts shown under the organisation's own product name. Until an organisation's
 * branding is known, initialize sets the unbranded look: the app's own primary color, the default
 * navigation bar and unchanged texts.
 */
public class OrgBranding {

    private static OrgBranding instance;

    private int brandingColor;
    private int meetColor;
    private int navBgColor;
    private int navFgColor;
    private boolean navCustomizeEnabled;

    private OrgBranding() {
        initialize();
    }

    public static synchronized OrgBranding getInstance() {
        if (instance == null) {
            instance = new OrgBranding();
        }
        return instance;
    }

    public void initialize() {
        brandingColor = 0xFF1565C0;
        meetColor = 0xFF00897B;
        navBgColor = Color.WHITE;
        navFgColor = brandingColor;
        navCustomizeEnabled = false;
    }

    public int getBrandingColor() {
        return brandingColor;
    }

    public ColorFilter getBrandingColorFilter() {
        return new PorterDuffColorFilter(brandingColor, PorterDuff.Mode.SRC_IN);
    }

    public ColorFilter getDisabledColorFilter() {
        return new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
    }

    public int getMeetColor() {
        return meetColor;
    }

    public int getNavBgColor() {
        return navBgColor;
    }

    public int getNavFgColor() {
        return navFgColor;
    }

    public ColorFilter getNavFgColorFilter() {
        return new PorterDuffColorFilter(navFgColor, PorterDuff.Mode.SRC_IN);
    }

    public boolean isNavCustomizeEnabled() {
        return navCustomizeEnabled;
    }

    /**
     * The text as the organisation shows it; unbranded texts stay as they are.
     */
    public String getBrandingString(String text) {
        return text;
    }
}
