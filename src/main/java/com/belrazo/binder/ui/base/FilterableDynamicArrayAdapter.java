package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter that keeps the full list of objects and shows only those matching the current filter.
 */
public abstract class FilterableDynamicArrayAdapter<T> extends BaseAdapter {
    private static final String TAG = FilterableDynamicArrayAdapter.class.getSimpleName();

    /**
     * Guards every change to mOriginalValues and the rebuild of mShowingObjects in
     * updateShowingObject().
     */
    protected final Object mLock = new Object();
    private Context mContext;
    /**
     * The filtered list that getCount(), getItem() and getPosition() read. Positions handed to
     * views are positions in this list, not in mOriginalValues.
     */
    protected List<T> mShowingObjects;

    private int mResource;
    private int mDropDownResource;
    protected LayoutInflater mInflater;
    /**
     * The full, unfiltered list. init() stores the caller's list itself rather than a copy, so
     * add, insert, remove and clear change that list.
     */
    protected List<T> mOriginalValues = null;

    private String mFilter = null;

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public FilterableDynamicArrayAdapter(Context context) {
        mShowingObjects = null;
        init(context, 0, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource Resource ID for a layout file to use when instantiating views.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource) {
        mShowingObjects = null;
        init(context, resource, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, T[] objects) {
        mShowingObjects = null;
        // The array is copied into a resizable list, so add, addAll, insert, remove and clear work.
        init(context, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource Resource ID for a layout file to use when instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource, T[] objects) {
        mShowingObjects = null;
        init(context, resource, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public FilterableDynamicArrayAdapter(Context context, List<T> objects) {
        mShowingObjects = null;
        init(context, 0, objects);
    }

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource Resource ID for a layout file to use when instantiating views.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource, List<T> objects) {
        mShowingObjects = null;
        init(context, resource, objects);
    }

    protected abstract void bindView(View view, Context context, int position);

    protected abstract Comparator<? super T> getComparator();

    /**
     * Returns the context associated with this array adapter. The context is used to create views
     * from the resource passed to the constructor.
     */
    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mShowingObjects.size();
    }

    private View getInflatedView(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = newView(mContext, position, parent, resource);
        } else {
            view = convertView;
        }
        bindView(view, mContext, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getInflatedView(position, convertView, parent, mDropDownResource);
    }

    @Override
    public T getItem(int position) {
        return mShowingObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so an item's id changes whenever the filter
        // or the contents change.
        return position;
    }

    /**
     * @param object The object to retrieve the ID for.
     * @return The ID index for the given object, will return -1 if the object is not in the
     * adapter. If the object is null and this adapter contains
     * null then this will return the position of the null object.
     */
    public int getPosition(T object) {
        return mShowingObjects.indexOf(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getInflatedView(position, convertView, parent, mResource);
    }

    private void init(Context context, int resource, List<T> objects) {
        // With a null context nothing is set. mShowingObjects and mOriginalValues stay null.
        if (context == null)
            return;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts start out the same. setDropDownViewResource() later changes only the
        // drop-down one.
        mDropDownResource = mResource = resource;
        mOriginalValues = objects;
        // Kept as a separate list so that filtering removes entries from it and never from
        // mOriginalValues.
        mShowingObjects = new ArrayList<T>();
        if (mOriginalValues != null) {
            mShowingObjects.addAll(mOriginalValues);
        }
    }

    public abstract boolean isMatched(T object, String filter);

    /**
     * Method that needs the real implementation in a subclass. It creates a new view.
     */
    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     */
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        synchronized (mLock) {
            mOriginalValues.add(object);
        }
        // Every mutation changes the full list first and then rebuilds the shown list, so the
        // active filter is also applied to new items.
        updateShowingObject();
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mOriginalValues.addAll(collection);
        }
        updateShowingObject();
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items The items to add at the end of the array.
     */
    public void addAll(T... items) {
        synchronized (mLock) {
            Collections.addAll(mOriginalValues, items);
        }
        updateShowingObject();
    }

    public void clear() {
        synchronized (mLock) {
            mOriginalValues.clear();
        }
        updateShowingObject();
    }

    public void filter(String filter) {
        // When no filter is set and none is given, the shown list is already a full copy of the
        // originals. A null filter never clears an existing one; to clear a filter, pass "".
        if (TextUtils.isEmpty(mFilter) && TextUtils.isEmpty(filter)) {
            return;
        }

        if (filter != null) {
            mFilter = filter;

            ArrayList<T> list = new ArrayList<>();
            // Restarts from the full list, so a new filter does not narrow the previous result.
            mShowingObjects.clear();
            mShowingObjects.addAll(mOriginalValues);
            // Non-matching items are collected and removed afterwards, because removing inside a
            // for-each would throw ConcurrentModificationException. removeAll matches by equals(),
            // so every equal copy of a rejected item also goes.
            for (T t : mShowingObjects) {
                boolean match = isMatched(t, filter);
                if (!match) {
                    list.add(t);
                }
            }
            mShowingObjects.removeAll(list);
        }
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index  The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            mOriginalValues.add(index, object);
        }
        updateShowingObject();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        synchronized (mLock) {
            mOriginalValues.remove(object);
        }
        updateShowingObject();
    }

    public void sort() {
        // Only the first element's type is checked, and then the whole list is treated as
        // EntityBase.
        boolean isBinderList = mShowingObjects != null && !mShowingObjects.isEmpty() && mShowingObjects.get(0) instanceof EntityBase;
        try {
            if (isBinderList) {
                for (EntityBase entityBase : (List<EntityBase>) (List) mShowingObjects) {
                    entityBase.setCacheEnabled(true);
                }
            }
            // Only the shown list is sorted. The next updateShowingObject() rebuilds it in the
            // order of mOriginalValues, so sort() has to be called again after that.
            Collections.sort(mShowingObjects, getComparator());
        } catch (IllegalArgumentException e) {
            // Collections.sort throws IllegalArgumentException when a comparator breaks its
            // contract. That case is logged and the list keeps whatever order it has.
            Log.e(TAG, "FilterableDynamicArrayAdapter", "sort()", e);
        } finally {
            if (isBinderList) {
                for (EntityBase entityBase : (List<EntityBase>) (List) mShowingObjects) {
                    entityBase.setCacheEnabled(false);
                }
            }
        }
    }

    public void updateShowingObject() {
        synchronized (mLock) {
            mShowingObjects.clear();
            mShowingObjects.addAll(mOriginalValues);
            // Runs inside mLock. If no filter is set, filter() returns at once and the full copy
            // stays.
            filter(mFilter);
        }
    }
}
