/*
 * Binds the event-edit layout without any data expressions. All seven child views are located by
 * id through sViewsWithIds, and the root ConstraintLayout comes from slot 0. The dirty-flag state
 * exists only so that the library's rebind calls have something to clear: invalidateAll sets the
 * single dirty bit, and executeBindings resets it without touching any view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

public class EventEditBindingImpl extends EventEditBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.ll_title, 2);
        sViewsWithIds.put(R.id.et_event_title, 3);
        sViewsWithIds.put(R.id.ll_participant, 4);
        sViewsWithIds.put(R.id.people_imageView, 5);
        sViewsWithIds.put(R.id.chipGroup, 6);
        sViewsWithIds.put(R.id.participant_hint, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // Bit 0: everything invalidated.
    private long mDirtyFlags = -1L;

    public EventEditBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private EventEditBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot numbers must match the sViewsWithIds entries above. For example, R.id.toolbar maps
        // to 1 and becomes the toolbar field, so a renumbered entry would cast the wrong view.
        super(bindingComponent, root, 0
            , (com.google.android.material.chip.ChipGroup) bindings[6]
            , (android.widget.EditText) bindings[3]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root is the only view not listed in sViewsWithIds, so it is found by its binding
        // tag, and that tag is cleared here.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for every id and keeps nothing, since executeBindings writes no view.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is enough to end the pending state that hasPendingBindings
            // reports.
            mDirtyFlags = 0;
        }
    }
}
