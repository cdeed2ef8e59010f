/*
 * Layout inflation factory that lets the AppCompat delegate create each view, then passes the
 * non-empty text and hint of any TextView, including subclasses, through OrgBranding. The
 * three-argument variant forwards to the four-argument one with a null parent.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXInflaterFactory implements LayoutInflater.Factory2 {
    private AppCompatActivity mActivity;

    public MXInflaterFactory(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    private View applyBranding(View view) {
        // Views that are not TextViews are returned unchanged. If the delegate returns null,
        // instanceof is false, so null passes through and the inflater falls back to its own view
        // creation.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!TextUtils.isEmpty(textView.getText())) {
                textView.setText(
                        OrgBranding.getInstance().getBrandingString(textView.getText().toString()));
            }
            if (!TextUtils.isEmpty(textView.getHint())) {
                textView.setHint(
                        OrgBranding.getInstance().getBrandingString(textView.getHint().toString()));
            }
        }
        return view;
    }

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        View result = mActivity.getDelegate().createView(view, name, context, attrs);
        return applyBranding(result);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
