package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * ArrayAdapter that splits getView into newView (make a row for the view type) and bindView
 * (fill a new or recycled row for a position).
 */
public abstract class EnhancedArrayAdapter<T> extends ArrayAdapter<T> {

    public EnhancedArrayAdapter(Context context) {
        super(context, 0, new ArrayList<T>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(getContext(), position, parent, getItemViewType(position));
        }
        bindView(view, getContext(), position);
        return view;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);
}
