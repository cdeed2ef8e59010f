/*
 * Resources wrapper that passes string lookups through OrgBranding. It is built from an existing
 * Resources' assets, display metrics and configuration, so it resolves the same resource IDs.
 * getOrigString is the one lookup that returns the text unbranded.
 */
package com.belrazo.binder.ui.base;

import android.content.res.Resources;
import android.text.TextUtils;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXResources extends Resources {

    public String getOrigString(int id) throws NotFoundException {
        // super.getText runs the base lookup, not the branded override below. On a null result the
        // ID is reported in hex; for example, 2131689474 becomes "0x7f0f0002".
        CharSequence res = super.getText(id);
        if (res == null) {
            throw new NotFoundException("String resource ID #0x" + Integer.toHexString(id));
        }
        return res.toString();
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return OrgBranding.getInstance().getBrandingString(super.getString(id));
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        CharSequence text = super.getText(id);
        // Null or empty text is returned as is. Non-empty text is converted to a String for
        // branding, so any styling spans are dropped.
        if (TextUtils.isEmpty(text)) {
            return text;
        } else {
            return OrgBranding.getInstance().getBrandingString(text.toString());
        }
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // Formatting happens first, so the substituted arguments are passed through branding along
        // with the template.
        return OrgBranding.getInstance().getBrandingString(super.getString(id, formatArgs));
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        CharSequence text = super.getText(id, def);
        if (TextUtils.isEmpty(text)) {
            return text;
        } else {
            return OrgBranding.getInstance().getBrandingString(text.toString());
        }
    }

    public MXResources(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }
}
