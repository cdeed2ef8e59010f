/*
 * Hand-written binding: it looks up the views once and holds an EventView and an
 * EventActionsViewModel, which bindViews paints together. Each setter stores its value and calls
 * invalidateAll. The texts need only the event, while the join button needs both the event and the
 * view model.
 */
package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.databinding.VariableBinding;
import app.event.viewmodel.EventActionsViewModel;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

/**
 * Binding of event_details_fragment.xml, one event: title, time, organiser, participants, dial-in, notes and the join button.
 */
public class EventDetailsBinding extends VariableBinding {
    @NonNull public final TextView eventTitle;
    @NonNull public final TextView eventDate;
    @NonNull public final TextView eventOrganiser;
    @NonNull public final TextView eventParticipants;
    @NonNull public final TextView eventDialIn;
    @NonNull public final TextView eventNotes;
    @NonNull public final Button joinButton;
    @Nullable private EventActionsViewModel mViewModel;
    @Nullable private EventView mEventView;

    public EventDetailsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        // The fields are marked @NonNull, so the layout must contain each of these ids.
        eventTitle = root.findViewById(R.id.event_title);
        eventDate = root.findViewById(R.id.event_date);
        eventOrganiser = root.findViewById(R.id.event_organiser);
        eventParticipants = root.findViewById(R.id.event_participants);
        eventDialIn = root.findViewById(R.id.event_dial_in);
        eventNotes = root.findViewById(R.id.event_notes);
        joinButton = root.findViewById(R.id.join_button);
    }

    @NonNull
    public static EventDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent set, inflate returns the parent, so the new root is taken as the
        // parent's last child.
        View root = inflater.inflate(R.layout.event_details_fragment, parent, attachToParent);
        if (attachToParent) {
            // This branch needs a non-null parent.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new EventDetailsBinding(null, root);
    }

    @NonNull
    public static EventDetailsBinding bind(@NonNull View view) {
        return new EventDetailsBinding(null, view);
    }

    public void setViewModel(@Nullable EventActionsViewModel viewModel) {
        this.mViewModel = viewModel;
        invalidateAll();
    }

    @Nullable
    public EventActionsViewModel getViewModel() {
        return mViewModel;
    }

    public void setEventView(@Nullable EventView eventView) {
        this.mEventView = eventView;
        invalidateAll();
    }

    @Nullable
    public EventView getEventView() {
        return mEventView;
    }

    @Override
    protected void bindViews() {
        // Local copies, so the click lambda keeps the event of this pass even if setEventView is
        // called later.
        final EventView event = mEventView;
        final EventActionsViewModel viewModel = mViewModel;
        // With no event, the texts keep whatever they showed before.
        if (event != null) {
            eventTitle.setText(event.getTitle());
            eventDate.setText(event.formatDateRange());
            eventOrganiser.setText(event.getOrganiser());
            eventParticipants.setText(event.formatParticipants());
            // An event without a dial-in has no numbers to format.
            eventDialIn.setText(event.getDialInNumbers() != null ? event.formatDialInNumbers() : null);
            eventNotes.setText(event.getNotes());
        }
        // Without a view model, the button's visibility and listener are left unchanged. Each pass
        // replaces the listener.
        if (viewModel != null && event != null) {
            joinButton.setVisibility(viewModel.canJoin(event) ? View.VISIBLE : View.GONE);
            joinButton.setOnClickListener(v -> viewModel.openEvent(event));
        }
    }
}
