/*
 * Concrete binding for the call diversion row. It writes a DiversionItem's title, divert-call-to
 * text and status into text views, and shows or hides the status, divert-call-to text, warning
 * icon and check icon. Setting the item records a dirty bit and asks the data binding library for
 * a rebind. The library later calls executeBindings, which snapshots and clears the dirty bits,
 * reads the item once and writes every bound view. The item is a plain field rather than an
 * observable, so changes made inside the same DiversionItem reach the views only after another set
 * or invalidateAll.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evrizo.mobile.android.R;

import app.rooms.DiversionItem;

public class CallDiversionItemBindingImpl extends CallDiversionItemBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only views without a bound expression are listed here, each with its slot in the
        // ten-entry bindings array. Slots 0 to 5 are found instead through the binding tags on the
        // bound views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.horizontal_left_guideline, 6);
        sViewsWithIds.put(R.id.horizontal_Right_guideline, 7);
        sViewsWithIds.put(R.id.diversion_icon, 8);
        sViewsWithIds.put(R.id.divider_view, 9);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // Bit 0: the diversion item changed; bit 1: everything invalidated.
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the inflated tree once and returns the views indexed by sViewsWithIds and
     * by their binding tags.
     */
    public CallDiversionItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private CallDiversionItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.view.View) bindings[9]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Once the views are captured, their binding tags are cleared. setRootTag then tags the
        // root with this binding so the library can find the binding from the view.
        this.titleText.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.checkIcon.setTag(null);
        this.secondaryText.setTag(null);
        this.warningIcon.setTag(null);
        this.statusText.setTag(null);
        setRootTag(root);
        // invalidateAll replaces the initial all-ones flags with the single invalidate bit and
        // schedules the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports true from construction or any set call until executeBindings clears the
            // flags, for example while the flags are 0x2 right after the constructor.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 9 is the diversion item's variable id, the one setDiversionItem reports.
        if (9 == variableId) {
            setDiversionItem((DiversionItem) variable);
            return true;
        }
        // Any other id returns false, which tells the caller that this layout has no such
        // variable.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    public void setDiversionItem(@Nullable DiversionItem DiversionItem) {
        this.mDiversionItem = DiversionItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags under the lock means that bits set after this point
            // survive for the next rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DiversionItem diversionItem = mDiversionItem;
        java.lang.String diversionItemTitle = null;
        java.lang.String diversionItemStatus = null;
        java.lang.String diversionItemDivertCallTo = null;
        boolean diversionItemStatusVisible = false;
        boolean diversionItemDivertCallToVisible = false;
        boolean diversionItemWarningIconVisible = false;
        boolean diversionItemCheckIconVisible = false;
        int statusVisibility = 0;
        int divertCallToVisibility = 0;
        int warningIconVisibility = 0;
        int checkIconVisibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // With a null item, every string stays null and every visibility flag stays false, so
            // the texts are cleared and all four optional views become GONE.
            if (diversionItem != null) {
                diversionItemTitle = diversionItem.getTitle();
                diversionItemStatus = diversionItem.getStatus();
                diversionItemStatusVisible = diversionItem.isStatusVisible();
                diversionItemDivertCallToVisible = diversionItem.isDivertCallToVisible();
                diversionItemWarningIconVisible = diversionItem.isWarningIconVisible();
                diversionItemCheckIconVisible = diversionItem.isCheckIconVisible();
                diversionItemDivertCallTo = diversionItem.getDivertCallTo();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(diversionItemStatusVisible) {
                        dirtyFlags |= 0x80L;
                } else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(diversionItemDivertCallToVisible) {
                        dirtyFlags |= 0x200L;
                } else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(diversionItemWarningIconVisible) {
                        dirtyFlags |= 0x8L;
                } else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(diversionItemCheckIconVisible) {
                        dirtyFlags |= 0x20L;
                } else {
                        dirtyFlags |= 0x10L;
                }
            }

            // GONE rather than INVISIBLE also removes the view's space. For example,
            // isStatusVisible false takes statusText out of the row layout entirely.
            statusVisibility = ((diversionItemStatusVisible) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            divertCallToVisibility = ((diversionItemDivertCallToVisible) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            warningIconVisibility = ((diversionItemWarningIconVisible) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            checkIconVisibility = ((diversionItemCheckIconVisible) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Every write uses the same local reference to the item. A set that lands mid-bind
            // therefore cannot fill part of the row from one item and the rest from another.
            TextViewBindingAdapter.setText(this.titleText, diversionItemTitle);
            this.checkIcon.setVisibility(checkIconVisibility);
            TextViewBindingAdapter.setText(this.secondaryText, diversionItemDivertCallTo);
            this.secondaryText.setVisibility(divertCallToVisibility);
            this.warningIcon.setVisibility(warningIconVisibility);
            TextViewBindingAdapter.setText(this.statusText, diversionItemStatus);
            this.statusText.setVisibility(statusVisibility);
        }
    }
}
