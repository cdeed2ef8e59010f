/*
 * Binds one calendar event row and provides its long-press menu. A full bind hands the EventView
 * to data binding. A partial bind applies only the fields named in the Bundle payloads. Join
 * controls appear once the view model reports the start date as joinable. Menu choices go to
 * EventsViewModel methods, with the event carried inside each menu item's Intent.
 */
package app.rooms;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.EventItemBinding;
import app.event.viewmodel.EventsViewModel;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.List;

import logging.Logger2;

public class EventItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    private EventItemBinding binding;
    private EventsViewModel listener;


    public EventItemViewHolder(EventItemBinding binding, EventsViewModel listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        // The view model serves both as the layout's binding variable and as the target for menu
        // actions.
        binding.setViewModel(listener);
        // Long-pressing the container triggers onCreateContextMenu below.
        binding.itemContainer.setOnCreateContextMenuListener(this);
    }

    /**
     * Either the collaboration join button or the plain one is visible, never both, and when the
     * event is not joinable the whole join layout is hidden.
     */
    private void updateActionButtons(EventView event) {
        if (listener.isJoinable(event.getStartDate())) {
            binding.joinLayout.setVisibility(View.VISIBLE);
            if (listener.isCollaborationEnabled()) {
                binding.collaborationJoinButton.setVisibility(View.VISIBLE);
                binding.joinButton.setVisibility(View.GONE);
            } else {
                binding.collaborationJoinButton.setVisibility(View.GONE);
                binding.joinButton.setVisibility(View.VISIBLE);
            }
        } else {
            binding.joinLayout.setVisibility(View.GONE);
        }
        // Asks data binding to re-evaluate all of this row's expressions after these manual
        // visibility changes.
        binding.invalidateAll();
    }

    public void bind(EventView item, List<Object> payloads) {
        // Partial bind. The new item is set first so getEvent() returns it. Then each known key in
        // the Bundles, merged oldest first, updates only its own view. Date keys take their display text from the
        // companion "formated…" keys.
        if (payloads != null && !payloads.isEmpty()) {
            Bundle result = new Bundle();
            for (Object payload : payloads) {
                // A key in a later payload overwrites the same key from an earlier one: payloads
                // with title "A" then "B" leave "B".
                result.putAll((Bundle) payload);
            }
            binding.setEvent(item);
            Logger2.debug("amk", "has payload");
            // Keys not tested below are ignored.
            for (String key : result.keySet()) {

                if (key.equals("title")) {
                    Logger2.debug("amk", "has payload SET TITLE");
                    // The Bundle's "title" value itself is not read; the text comes from the item.
                    binding.eventTitle.setText(binding.getEvent().getTitle());

                }

                if (key.equals("organiser")) {
                    Logger2.debug("amk", "has payload SET ORGANISER");
                    String organiser = result.getString("organiser");
                    binding.eventOrganiser.setText(organiser);
                }

                if (key.equals("startDate")) {
                    Logger2.debug("amk", "has payload SET STARTDATE");
                    // Only the presence of "startDate" is checked, and the text shown comes from
                    // "formatedStartDate". The join buttons are recomputed because joinability
                    // depends on the start date.
                    String startDate = result.getString("formatedStartDate");
                    binding.eventStartDate.setText(startDate);
                    updateActionButtons(item);
                }

                if (key.equals("joinMeet")) {
                    Logger2.debug("amk", "has payload SET SHOW_JOIN_BUTTON");
                    // Recomputed from the item's start date, without reading the payload value.
                    updateActionButtons(item);

                }

                if (key.equals("endDate")) {
                    Logger2.debug("amk", "has payload SET ENDDATE");
                    String endDate = result.getString("formatedEndDate");
                    binding.eventEndDate.setText(endDate);
                }

                if (key.equals("isRecurrence")) {
                    Logger2.debug("amk", "has payload SET RECURRENCE");
                    // When false the icon is removed from layout, unlike the recurrence type label
                    // below, which keeps its space.
                    boolean isRecurrence = result.getBoolean("isRecurrence");
                    if (isRecurrence) {
                        Logger2.debug("amk", "has payload SET RECURRENCE VISIBLE");
                        binding.recurrenceIcon.setVisibility(View.VISIBLE);
                    } else {
                        Logger2.debug("amk", "has payload SET RECURRENCE GONE");
                        binding.recurrenceIcon.setVisibility(View.GONE);
                    }
                }

                if (key.equals("recurringType")) {
                    RecurringType type = RecurringType.stringToEnum(result.getString("recurringType"));
                    String repeatAt = result.getString("formattedRecurrenceType");
                    // The label shows only when the formatted text is non-empty and the type is
                    // not NONE, so type NONE hides it even when text is present.
                    if (!TextUtils.isEmpty(repeatAt) && RecurringType.NONE != type) {
                        binding.recurrenceType.setVisibility(View.VISIBLE);
                        binding.recurrenceType.setText(repeatAt);
                    } else {
                        // INVISIBLE keeps the label's space so the row layout does not shift.
                        binding.recurrenceType.setVisibility(View.INVISIBLE);
                    }

                }

                if (key.equals("formattedRecurrenceText")) {
                    // Updates the bound model only; no view is set directly here.
                    binding.getEvent().setFormattedRecurrenceText(result.getString("formattedRecurrenceText"));
                }

            }
        } else {
            binding.setEvent(item);
            binding.executePendingBindings();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Ids 101 to 104 are the ones onMenuItemClick dispatches on, and the order argument puts
        // Join first when it is present.
        MenuItem detailItem = menu.add(Menu.NONE, 101, 1, R.string.details_title);


        Intent intent = new Intent();
        // One Intent carries the event to every item, and onMenuItemClick reads it back from there
        // rather than from the binding.
        intent.putExtra("event_view", binding.getEvent());
        detailItem.setActionView(v);
        detailItem.setIntent(intent);
        detailItem.setOnMenuItemClickListener(this);

        // Edit and delete are offered only when AppSettings' user address equals the event's
        // organiser id.
        if (AppSettings.getInstance().getUserAddress().equals(binding.getEvent().getOrganiserId())) {
            MenuItem editItem = menu.add(Menu.NONE, 102, 2, R.string.schedule_item_menu_edit);
            editItem.setActionView(v);
            editItem.setIntent(intent);
            editItem.setOnMenuItemClickListener(this);

            MenuItem deleteItem = menu.add(Menu.NONE, 103, 3, R.string.delete_ok_button);
            deleteItem.setActionView(v);
            deleteItem.setIntent(intent);
            deleteItem.setOnMenuItemClickListener(this);
        }

        long startTimeMillis = binding.getEvent().getStartDate().getTime();
        long joinDiff = 10 * 60 * 1000;

        // Join is offered from ten minutes (600000 ms) before the start onward, with no later
        // cutoff: an event starting in 9 minutes gets it, one starting in 11 does not.
        if (startTimeMillis - joinDiff <= System.currentTimeMillis()) { //start join time
            MenuItem joinItem = menu.add(Menu.NONE, 104, 0, R.string.join);
            joinItem.setIntent(intent);
            joinItem.setOnMenuItemClickListener(this);
        }


    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final EventView eventView = item.getIntent().getParcelableExtra("event_view");
        // Unknown ids return false so the click is not consumed here.
        switch (item.getItemId()) {

            case 101:
                listener.openEventDetails(eventView);
                return true;
            case 102:
                listener.updateJoinState(eventView);
                return true;
            case 103:
                listener.confirmDelete(eventView);
                return true;
            case 104: {
                listener.joinMeeting(true, eventView);
                return true;
            }
            default:
                return false;

        }
    }
}
