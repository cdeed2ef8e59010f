/*
 * Implements the call-status binding with no expressions that write to views; executeBindings only
 * clears the dirty flags. It reserves one observable slot. A change reported for slot 0 with field
 * id 0 is treated as a change to a CallViewModel and sets a dirty bit, while any other slot or
 * field id is ignored. setVariable rejects every id, so no variable can be set through it.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

public class VoipCallBindingImpl extends VoipCallBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.photo, 1);
        sViewsWithIds.put(R.id.call_info, 2);
        sViewsWithIds.put(R.id.voip_remote_name, 3);
        sViewsWithIds.put(R.id.voip_call_state, 4);
        sViewsWithIds.put(R.id.call_chronometer, 5);
        sViewsWithIds.put(R.id.call_quality_indicator, 6);
        sViewsWithIds.put(R.id.voip_call_expand, 7);
    }
    // Bit 0: the observed call item changed; bit 2: everything invalidated.
    private long mDirtyFlags = -1L;

    public VoipCallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private VoipCallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local-field count of 1 reserves observable slot 0, which onFieldChange handles.
        // rootLayout comes from slot 0 of the bindings array, which is the inflated root.
        super(bindingComponent, root, 1
            , (android.widget.Chronometer) bindings[5]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[0]
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        this.rootLayout.setTag(null);
        // setRootTag ties the root to this binding so that the library can find the binding from
        // the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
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
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onCallItemChanged((voip.CallViewModel) variable, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 is the data binding library's id for a change to all properties. Returning true
     * tells the base class that a rebind is needed.
     */
    private boolean onCallItemChanged(voip.CallViewModel CallItem, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags alone ends the pending state, since no view here is written from
            // the call item.
            mDirtyFlags = 0;
        }
    }
}
