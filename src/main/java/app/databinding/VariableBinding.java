package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the hand-written bindings whose variables are set through their setters: a setter calls
 * invalidateAll, and the views are bound in bindViews on the next rebind.
 */
public abstract class VariableBinding extends ViewDataBinding {
    /** Set while a variable changed since the views were last bound. */
    private boolean dirty = true;

    protected VariableBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    /** Binds the views to the current variables. */
    protected abstract void bindViews();

    @Override
    protected void executeBindings() {
        dirty = false;
        bindViews();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
