/*
 * Binds the event list's day header: setting an EventView stores it and calls invalidateAll, and
 * the next bind copies the event's title into the single header text.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

/**
 * Binding of event_item_header.xml, the day header of the event list.
 */
public class EventHeaderBinding extends VariableBinding {
    @NonNull public final TextView headerTitle;
    @Nullable private EventView mEvent;

    public EventHeaderBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        headerTitle = root.findViewById(R.id.header_title);
    }

    public void setEvent(@Nullable EventView event) {
        this.mEvent = event;
        invalidateAll();
    }

    @Nullable
    public EventView getEvent() {
        return mEvent;
    }

    @Override
    protected void bindViews() {
        // With no event set, the header keeps its previous title instead of being cleared.
        if (mEvent != null) {
            headerTitle.setText(mEvent.getTitle());
        }
    }
}
