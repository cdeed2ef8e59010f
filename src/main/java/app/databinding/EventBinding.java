/*
 * Holds the event editor form's views and the Event being edited. Setting the event stores it and
 * calls invalidateAll. When the views are bound again, only the note row is filled from the event.
 * The name, date, time, time zone and repeat views are exposed for the editor code to fill and
 * read itself.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.Event;

/**
 * Binding of create_event_fragment.xml, the event editor's form: name, start and end, time zone,
 * note and repeat rows. The event's note is shown in the note row.
 */
public class EventBinding extends VariableBinding {
    @NonNull public final EditText eventNameInput;
    @NonNull public final TextView startDateText;
    @NonNull public final TextView startTimeText;
    @NonNull public final TextView endDateText;
    @NonNull public final TextView endTimeText;
    @NonNull public final TextView timeZoneText;
    @NonNull public final TextView notesText;
    @NonNull public final LinearLayout repeatLayout;
    @NonNull public final TextView recurrenceText;
    /**
     * Of this event, bindViews reads only the note.
     */
    @Nullable private Event mEvent;

    /**
     * Each view comes from plain findViewById, so an absent id leaves its field null rather than
     * throwing here.
     */
    public EventBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        eventNameInput = root.findViewById(R.id.event_name_input);
        startDateText = root.findViewById(R.id.start_date_text);
        startTimeText = root.findViewById(R.id.start_time_text);
        endDateText = root.findViewById(R.id.end_date_text);
        endTimeText = root.findViewById(R.id.end_time_text);
        timeZoneText = root.findViewById(R.id.time_zone_text);
        notesText = root.findViewById(R.id.notes_text);
        repeatLayout = root.findViewById(R.id.repeat_layout);
        recurrenceText = root.findViewById(R.id.recurrence_text);
    }

    public void setEvent(@Nullable Event event) {
        this.mEvent = event;
        invalidateAll();
    }

    @Nullable
    public Event getEvent() {
        return mEvent;
    }

    @Override
    protected void bindViews() {
        // A null event skips the update, so the note keeps whatever text it last had.
        if (mEvent != null) {
            notesText.setText(mEvent.getNote());
        }
    }
}
