package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter with prefix filtering and batched updates. mObjects is the list on screen, and
 * mOriginalValues holds every item added regardless of the filter. While notifyOnChange is false,
 * edits go to pendingObjects, which is swapped into mObjects at the next notifyDataSetChanged.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Contains the list of objects that represent the data of this adapter. The content of
     * this list is referred to as "the array" in the documentation.
     */
    protected List<T> mObjects;

    /**
     * Lock used to modify the content of {@link #mObjects}. Any write operation
     * performed on the array should be synchronized on this lock. This lock is also
     * used by the filter (see {@link #getFilter()} to make a synchronized copy of
     * the original array of data.
     */
    protected final Object mLock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private int viewResource;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter in a drop down widget.
     */
    private int dropDownResource;

    private Context context;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever
     * {@link #mObjects} is modified.
     */
    private boolean notifyOnChange = true;

    protected LayoutInflater mInflater;

    protected CharSequence mFilterString;
    protected Filter mFilter;
    protected ArrayList<T> mOriginalValues;
    private List<T> pendingObjects;

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public FilterableArrayAdapter(Context context) {
        initialize(context, 0, new ArrayList<T>());
    }

    /**
     * Lists with fewer than two items are left untouched. If the first item is an EntityBase,
     * every item must be one, because all are cast to enable caching during the sort and to
     * disable it afterwards.
     */
    private void sortList(List<T> list, Comparator<? super T> comparator) {
        if (null != list && list.size() >= 2) {
            boolean ok = !list.isEmpty() && list.get(0) instanceof EntityBase;

            if (ok) {
                for (T object : list) {
                    ((EntityBase) object).setCacheEnabled(true);
                }
            }

            Collections.sort(list, comparator);

            if (ok) {
                for (T object : list) {
                    ((EntityBase) object).setCacheEnabled(false);
                }
            }
        }
    }

    /**
     * The item always goes into mOriginalValues. It reaches the shown list, or the pending batch,
     * only if it matches the current filter string.
     */
    public void add(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            }
            if (isMatched(object)) {
                if (notifyOnChange) {
                    if (mObjects != null) {
                        mObjects.add(object);
                    }
                } else if (pendingObjects != null) {
                    pendingObjects.add(object);
                }
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds all of the elements of the specified collection to the end of the adapter.
     *
     * @param collection The collection to add to the end of the adapter.
     */
    public void addAll(Collection<? extends T> collection) {
        // Like add() and insert(), only elements that match the current filter land in the
        // shown list or the pending batch.
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            }
            for (T object : collection) {
                if (isMatched(object)) {
                    if (notifyOnChange) {
                        if (mObjects != null) {
                            mObjects.add(object);
                        }
                    } else if (pendingObjects != null) {
                        pendingObjects.add(object);
                    }
                }
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds all of the elements of the specified objects to the end of the adapter.
     *
     * @param ts The objects to add to the end of the adapter.
     */
    public void addAll(T... ts) {
        addAll(Arrays.asList(ts));
    }

    protected abstract void bindView(View view, Context context, int position);

    public void clear() {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }

            if (notifyOnChange) {
                if (mObjects != null) {
                    mObjects.clear();
                }
            } else if (pendingObjects != null) {
                pendingObjects.clear();
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    protected CharSequence convertResultToString(Object resultValue) {
        return ((resultValue == null) ? "" : resultValue.toString());
    }

    private View obtainView(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        // A non-null convertView is reused; newView runs only for a null one. bindView runs every
        // time.
        if (convertView == null) {
            view = newView(context, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, context, position);

        return view;
    }

    /**
     * Filters this array with the current filter string.
     */
    public void filter() {
        // The pending batch is dropped. Its edits were also written to mOriginalValues, which the
        // filter reads, so they reappear in the filtered result.
        synchronized (mLock) {
            pendingObjects = null;
        }

        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(mFilterString);
        }
    }

    /**
     * @return The context associated with this array adapter.
     */
    public Context getContext() {
        return context;
    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        // mObjects must be non-null here and in getItem and getPosition.
        return mObjects.size();
    }

    /** {@inheritDoc} */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, dropDownResource);
    }

    public CharSequence getFilterString() {
        return mFilterString;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ListFilter();
        }
        return mFilter;
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across inserts, removals or sorting.
        return position;
    }

    /**
     * Returns the position of the specified object in the array.
     *
     * @param object The object to retrieve the position of.
     * @return The position of the specified object in the array.
     */
    public int getPosition(T object) {
        return mObjects.indexOf(object);
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, viewResource);
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            // The index counts every item; in the shown list it counts the matched items before it.
            int shownIndex = index;
            if (mOriginalValues != null) {
                mOriginalValues.add(index, object);
                shownIndex = 0;
                for (int i = 0; i < index; i++) {
                    if (isMatched(mOriginalValues.get(i))) {
                        shownIndex++;
                    }
                }
            }
            if (isMatched(object)) {
                if (notifyOnChange) {
                    if (mObjects != null) {
                        mObjects.add(shownIndex, object);
                    }
                } else if (pendingObjects != null) {
                    pendingObjects.add(shownIndex, object);
                }
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Checks whether the specified object is matched when filtering.
     *
     * @param object The specified object.
     * @return true means this object is matched for filtering
     */
    protected boolean isMatched(T object) {
        // An empty filter matches everything. Otherwise this is a case-insensitive prefix test on
        // toString(), lowercased with the English locale. For example, "Jo" matches "john smith"
        // but not "Ben Jones". An item whose toString() is empty never matches a non-empty filter.
        if (TextUtils.isEmpty(mFilterString)) {
            return true;
        } else if (TextUtils.isEmpty(object.toString())) {
            return false;
        } else {
            return object
                    .toString()
                    .toLowerCase(Locale.ENGLISH)
                    .startsWith(mFilterString.toString().toLowerCase(Locale.ENGLISH));
        }
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    @Override
    public void notifyDataSetChanged() {
        // Swapping the batch in and setting notifyOnChange back to true means any call here ends a
        // batch.
        synchronized (mLock) {
            if (pendingObjects != null) {
                mObjects = pendingObjects;
                pendingObjects = null;
            }
        }

        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // This drops the pending batch without showing it and ends batch mode.
        pendingObjects = null;
        notifyOnChange = true;
    }

    /**
     * Remove the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.remove(object);
            }
            if (notifyOnChange) {
                if (mObjects != null) {
                    mObjects.remove(object);
                }
            } else if (pendingObjects != null) {
                pendingObjects.remove(object);
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * <p>Control whether methods that change the state of the adapter automatically
     * call {@link #notifyDataSetChanged()} immediately.</p>
     *
     * @param notifyOnChange if true then {@link #notifyDataSetChanged()} will be
     *  called immediately after any data set modification.
     *
     * @see #add(Object)
     * @see #addAll(java.util.Collection)
     * @see #addAll(Object[])
     * @see #remove(Object)
     * @see #clear()
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        // Turning notifications off copies mObjects, which must be non-null, into pendingObjects;
        // later edits go to that copy until notifyDataSetChanged. Turning them on discards the
        // copy without applying it.
        this.notifyOnChange = notifyOnChange;
        synchronized (mLock) {
            if (notifyOnChange) {
                pendingObjects = null;
            } else {
                pendingObjects = new ArrayList<>(mObjects);
            }
        }
    }

    /**
     * Sort the elements
     * @param comparator The comparator used to compare the object.
     */
    public void sort(Comparator<? super T> comparator) {
        // mOriginalValues is sorted as well, so a later filter result keeps the same order.
        synchronized (mLock) {
            if (mOriginalValues != null) {
                sortList(mOriginalValues, comparator);
            }
            if (notifyOnChange) {
                if (mObjects != null) {
                    sortList(mObjects, comparator);
                }
            } else if (pendingObjects != null) {
                sortList(pendingObjects, comparator);
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Set the resource indicating the views inflated to display this array adapter's
     * content in a drop down widget.
     *
     * @see #getDropDownView(int, android.view.View,android.view.ViewGroup)
     *
     * @param resource The layout resource defining the drop down views.
     */
    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    public void setFilterString(String filterString) {
        mFilterString = filterString;
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID passed to {@link #newView} when instantiating views.
     */
    public FilterableArrayAdapter(Context context, int resource) {
        initialize(context, resource, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the adapter.
     */
    public FilterableArrayAdapter(Context context, T[] objects) {
        // The array is copied into a resizable list, so add, insert, remove and clear work.
        initialize(context, 0, new ArrayList<>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID passed to {@link #newView} when instantiating views.
     * @param objects The objects to represent in the adapter.
     */
    public FilterableArrayAdapter(Context context, int resource, T[] objects) {
        initialize(context, resource, new ArrayList<>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the adapter.
     */
    public FilterableArrayAdapter(Context context, List<T> objects) {
        initialize(context, 0, objects);
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID passed to {@link #newView} when instantiating views.
     * @param objects The objects to represent in the adapter.
     */
    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        initialize(context, resource, objects);
    }

    private void initialize(Context context, int resource, List<T> objects) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Drop-down views use the same resource unless setDropDownViewResource is called.
        dropDownResource = viewResource = resource;
        // The caller's list is held directly, not copied, so the caller's own changes to it show
        // up here.
        mObjects = objects;
        // This starts from objects, so the filter sees the constructor items as well as items
        // added later.
        mOriginalValues = new ArrayList<>(objects);
        pendingObjects = null;
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item that does not start with the supplied prefix
     * is removed from the list.</p>
     */
    private class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<>(mObjects);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> values;
                synchronized (mLock) {
                    values = new ArrayList<>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T object = values.get(i);
                    final String valueText = object.toString();

                    if (TextUtils.isEmpty(mFilterString)
                            ? valueText.toLowerCase(Locale.ENGLISH)
                                    .startsWith(prefix.toString().toLowerCase(Locale.ENGLISH))
                            : isMatched(object)) {
                        newValues.add(object);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread. The result is a fresh ArrayList, so later edits to
            // mObjects are allowed. A result with zero items invalidates the data set, which also
            // drops any pending batch.
            mObjects = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return FilterableArrayAdapter.this.convertResultToString(resultValue);
        }
    }
}
