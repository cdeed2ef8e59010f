/*
 * Feeds a grid RecyclerView with BinderPage items. Each page gets one of four cell layouts, picked
 * from its type code, and every cell gets a fixed height. A single MultiSelector is shared with
 * every PageViewHolder created here, so select-all, deselect, selection mode and getSelectedPages
 * all read or write the same position-based state that the holders update on tap. The page list is
 * held by reference: reload changes it in place and setListItems swaps it. The no-argument
 * constructor leaves it null, so one of these must run before counting or binding.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class MultiPagesAdapter extends RecyclerView.Adapter<PageViewHolder> {

    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder maps each one to its layout,
     * and PageViewHolder.bind switches on the same values.
     */
    public static final int ITEM_VIEW_TYPE_MEDIA = 0x01;
    public static final int ITEM_VIEW_TYPE_IMAGE = 0x02;
    public static final int ITEM_VIEW_TYPE_WEB = 0x03;
    public static final int ITEM_VIEW_TYPE_WHITEBOARD = 0x04;

    private List<BinderPage> pages;
    private MultiSelector multiSelector = new MultiSelector();
    private OnPreviewClickListener previewClickListener;

    public MultiPagesAdapter(final List<BinderPage> list) {
        super();
        this.pages = list;
    }

    public MultiPagesAdapter() {
        this(null);
    }

    /**
     * Maps a page type code to a view type: 0 gives whiteboard, 20 or 60 gives web, and 30, 40 or
     * 70 gives media. Any other code, say 50, falls to image.
     */
    private int getPageViewType(BinderPage page) {
        int pageType = page.getType();
        int viewType;
        switch (pageType) {
            case 0:
                viewType = ITEM_VIEW_TYPE_WHITEBOARD;
                break;
            case 20:
            case 60:
                viewType = ITEM_VIEW_TYPE_WEB;
                break;
            case 30:
            case 40:
            case 70:
                viewType = ITEM_VIEW_TYPE_MEDIA;
                break;
            default:
                viewType = ITEM_VIEW_TYPE_IMAGE;
                break;
        }
        return viewType;
    }

    public void deselect() {
        // Clears the selection flag at each position from 0 to getItemCount() - 1, passing the
        // adapter's item id for each one.
        int n = getItemCount();

        for (int i = 0; i < n; i++) {
            if (multiSelector != null) {
                multiSelector.setSelected(i, getItemId(i), false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        BinderPage page = pages.get(position);
        // A null entry still gets the image layout, so every position yields one of the four
        // constants and onCreateViewHolder always has a layout to inflate.
        if (page == null) {
            return ITEM_VIEW_TYPE_IMAGE;
        }
        return getPageViewType(page);
    }

    public List<BinderPage> getSelectedPages() {
        List<BinderPage> list = new ArrayList<BinderPage>();
        if (multiSelector != null) {
            // Each selected position is looked up in the current list, so the result holds
            // whatever page now sits there. Null entries are skipped, and nothing selected gives
            // an empty list rather than null.
            List<Integer> selected = multiSelector.getSelectedPositions();
            if (selected != null) {
                for (int position : selected) {
                    BinderPage page = pages.get(position);
                    if (page != null) {
                        list.add(page);
                    }
                }
            }
        }
        return list;
    }

    public boolean hasSelectedPages() {
        if (multiSelector != null) {
            List<Integer> selected = multiSelector.getSelectedPositions();
            if (selected != null && !selected.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int getItemCount() {
        return pages.size();
    }

    public void reload(List<BinderPage> newList) {
        if (newList == null) {
            return;
        }

        // newList is copied before clearing because it may be the very list held in pages;
        // clearing first would empty it too and reload nothing. The list passed to the constructor
        // is changed in place.
        synchronized (pages) {
            List<BinderPage> copy = new ArrayList<BinderPage>(newList);
            pages.clear();
            pages.addAll(copy);
            super.notifyDataSetChanged();
        }
    }

    public void removeAll(List<BinderPage> deletedList) {
        // Removes pages by equals and, unlike reload, does not notify the RecyclerView itself.
        if (pages != null) {
            pages.removeAll(deletedList);
        }
    }

    public void selectAll() {
        int n = getItemCount();

        for (int i = 0; i < n; i++) {
            if (multiSelector != null) {
                multiSelector.setSelected(i, getItemId(i), true);
            }
        }
    }

    public void setListItems(List<BinderPage> list) {
        // Keeps the caller's list by reference instead of copying, so later reload or removeAll
        // calls change that list.
        pages = list;
        notifyDataSetChanged();
    }

    public void setOnPreviewClickListener(OnPreviewClickListener listener) {
        this.previewClickListener = listener;
    }

    public void setSelectable(boolean isSelectable) {
        // Acts only when the mode really changes. Switching off clears selections first, and the
        // full refresh lets bind re-read isSelectable to show or hide each checkbox.
        if (multiSelector != null && multiSelector.isSelectable() != isSelectable) {
            if (!isSelectable) {
                multiSelector.clearSelections();
            }
            multiSelector.setSelectable(isSelectable);
            super.notifyDataSetChanged();
        }
    }

    private void applyItemLayoutParams(Context context, View itemView) {
        float width, height;
        // Height is the value from UIDevice.getDensity times 240 on tablets and 200 otherwise,
        // truncated to int. For example, a value of 2.0 gives 480 or 400 pixels.
        if (AndroidUtils.isTablet(context)) {
            width = UIDevice.getDensity(context);
            height = width * 240;
        } else {
            width = UIDevice.getDensity(context);
            height = width * 200;
        }
        // Each item fills its cell's width.
        RecyclerView.LayoutParams lp = new GridLayoutManager.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) height);
        itemView.setLayoutParams(lp);
    }

    @Override
    public void onBindViewHolder(PageViewHolder vh, int position) {
        // bind reads the holder's own getPosition for the label and checkbox, not this position
        // argument.
        vh.bind(pages.get(position));

        vh.bindHolderToSelector();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_IMAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_image, parent, false);
                break;
            case ITEM_VIEW_TYPE_MEDIA:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_media, parent, false);
                break;
            case ITEM_VIEW_TYPE_WEB:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_web, parent, false);
                break;
            case ITEM_VIEW_TYPE_WHITEBOARD:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_group_whiteboard, parent, false);
                break;
        }
        applyItemLayoutParams(parent.getContext(), v);

        // Every holder gets the same selector and the listener current at creation time; a
        // listener set later reaches only holders created after that.
        PageViewHolder holder = new PageViewHolder(v, multiSelector, previewClickListener);
        return holder;
    }

    /**
     * PageViewHolder calls onPreviewClick for a tap the selector declines. It calls
     * onPreviewSelected with the holder's activated state when the selector takes the tap.
     */
    public static interface OnPreviewClickListener {
        public void onPreviewClick(BinderPage m);

        public void onPreviewSelected(BinderPage m, boolean isActive);
    }
}
