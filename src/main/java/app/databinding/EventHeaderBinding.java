package app.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

/**
 * Binding of event_item_header.xml, the day header of the event list.
 */
public class EventHeaderBinding extends ViewDataBinding {
    /** Set while a variable changed since the views were last bound. */
    private boolean dirty = true;
    @NonNull public final TextView headerTitle;
    @Nullable private EventView mEvent;

    public EventHeaderBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        headerTitle = root.findViewById(R.id.header_title);
        setRootTag(root);
    }

    public void setEvent(@Nullable EventView event) {
        this.mEvent = event;
        dirty = true;
        requestRebind();
    }

    @Nullable
    public EventView getEvent() {
        return mEvent;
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
    protected void executeBindings() {
        dirty = false;
        if (mEvent != null) {
            headerTitle.setText(mEvent.getTitle());
        }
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
