/*
 * Binds one event row from an EventView and an EventsViewModel, each set separately and each
 * triggering invalidateAll. On bind, the event alone is enough to fill the title, organiser, dates
 * and recurrence text. The view model is also needed to wire the clicks and decide join
 * visibility. A row tap opens the event's details, and the two join buttons call joinMeeting with
 * false or true. isCollaborationEnabled picks which join button shows, and isJoinable for the
 * event's start decides whether the join area shows at all.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import app.event.viewmodel.EventsViewModel;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

/**
 * Binding of event_item_view.xml, one event of the event list: title, organiser, start and end, recurrence and join buttons.
 */
public class EventItemBinding extends VariableBinding {
    @NonNull public final LinearLayout itemContainer;
    @NonNull public final TextView eventTitle;
    @NonNull public final TextView eventOrganiser;
    @NonNull public final TextView eventStartDate;
    @NonNull public final TextView eventEndDate;
    @NonNull public final ImageView recurrenceIcon;
    @NonNull public final TextView recurrenceType;
    @NonNull public final LinearLayout joinLayout;
    @NonNull public final Button joinButton;
    @NonNull public final Button collaborationJoinButton;
    @Nullable private EventView mEvent;
    /**
     * Without a view model the row shows its texts but keeps whatever listeners and join
     * visibility it had before.
     */
    @Nullable private EventsViewModel mViewModel;

    public EventItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        itemContainer = root.findViewById(R.id.item_container);
        eventTitle = root.findViewById(R.id.event_title);
        eventOrganiser = root.findViewById(R.id.event_organiser);
        eventStartDate = root.findViewById(R.id.event_start_date);
        eventEndDate = root.findViewById(R.id.event_end_date);
        recurrenceIcon = root.findViewById(R.id.recurrence_icon);
        recurrenceType = root.findViewById(R.id.recurrence_type);
        joinLayout = root.findViewById(R.id.join_layout);
        joinButton = root.findViewById(R.id.join_button);
        collaborationJoinButton = root.findViewById(R.id.collaboration_join_button);
    }

    public void setEvent(@Nullable EventView event) {
        this.mEvent = event;
        invalidateAll();
    }

    @Nullable
    public EventView getEvent() {
        return mEvent;
    }

    public void setViewModel(@Nullable EventsViewModel viewModel) {
        this.mViewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        // Final locals let the click lambdas keep this bind's event and view model even if the
        // setters run again later.
        final EventView event = mEvent;
        final EventsViewModel viewModel = mViewModel;
        if (event != null) {
            eventTitle.setText(event.getTitle());
            eventOrganiser.setText(event.getOrganiser());
            eventStartDate.setText(event.getFormattedStartDate());
            eventEndDate.setText(event.getFormattedEndDate());
            recurrenceType.setText(event.getFormattedRecurrenceText());
        }
        // Both are needed because every listener hands the event to the view model.
        if (viewModel != null && event != null) {
            itemContainer.setOnClickListener(v -> viewModel.openEventDetails(event));
            // The first argument tells joinMeeting which button was pressed: false from the plain
            // join button here, true from the collaboration button on the next line.
            joinButton.setOnClickListener(v -> viewModel.joinMeeting(false, event));
            collaborationJoinButton.setOnClickListener(v -> viewModel.joinMeeting(true, event));
            // Join shows from ten minutes before the start: the meeting's with collaboration, else the dial-in one.
            joinLayout.setVisibility(viewModel.isJoinable(event.getStartDate()) ? View.VISIBLE : View.GONE);
            // For the same isCollaborationEnabled answer the two visibilities are opposite, so the
            // join area offers one button.
            joinButton.setVisibility(viewModel.isCollaborationEnabled() ? View.GONE : View.VISIBLE);
            collaborationJoinButton.setVisibility(viewModel.isCollaborationEnabled() ? View.VISIBLE : View.GONE);
        }
    }
}
