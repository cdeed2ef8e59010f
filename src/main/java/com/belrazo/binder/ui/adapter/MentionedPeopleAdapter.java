/*
 * Filters binder members for an @-mention dropdown and shows each one as its display name.
 * setFilterString records the typed text, which isMatched then tests word by word against each
 * member's display name. A picked result becomes "@" plus that name through convertResultToString,
 * and each row is the platform's single-line dropdown item.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.Locale;

/**
 * Suggests binder members to mention: a member matches when a word of its display name starts
 * with the text typed after "@", and a picked member is written as "@Name".
 */
public class MentionedPeopleAdapter extends FilterableArrayAdapter<BinderMember> {

    /**
     * The typed text kept for isMatched; null or empty lets every member through.
     */
    private String filterString;

    public MentionedPeopleAdapter(Context context) {
        super(context);
    }

    @Override
    public void setFilterString(String filterString) {
        super.setFilterString(filterString);
        this.filterString = filterString;
    }

    @Override
    protected boolean isMatched(BinderMember member) {
        if (TextUtils.isEmpty(filterString)) {
            return true;
        }
        // Both sides are lowercased with a fixed locale, so matching doesn't depend on the device
        // language. For example "jo" matches "Mary Jones" through its second word "jones", but
        // "ry" matches nothing, because only the start of a word counts.
        String prefix = filterString.toLowerCase(Locale.ENGLISH);
        for (String word : UserNameUtil.getDisplayName(member).toLowerCase(Locale.ENGLISH).split("\\s+")) {
            if (word.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected CharSequence convertResultToString(Object resultValue) {
        return resultValue instanceof BinderMember ? "@" + UserNameUtil.getDisplayName((BinderMember) resultValue) : "";
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ((TextView) view).setText(UserNameUtil.getDisplayName(getItem(position)));
    }
}
