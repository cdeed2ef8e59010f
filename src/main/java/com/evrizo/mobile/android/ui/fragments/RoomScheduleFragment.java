/*
 * Shows the scheduled conferences that belong to one binder, whose id arrives in the fragment
 * arguments, as a list grouped under day headers. ScheduleAdapter fetches every conference from
 * the engine's conference service, keeps only those whose binder id matches, and inserts a
 * synthetic "label" entry before each new start day. Row holders offer join and meeting actions
 * once a conference is within ten minutes of its start. The options menu opens dialogs that report
 * back through onActivityResult, after which the list is reloaded. An AuthorizationException
 * during loading triggers an account check that may pop this fragment.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.async.AuthorizationException;
import com.evrizo.engine.sdk.conference.AnswerPlace;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.Frequency;
import com.evrizo.engine.sdk.conference.impl.ConferenceImpl;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BooleanCallback;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import app.events.EventUtils;
import app.chat.settings.MeetingRequestService;
import app.chat.settings.BelrazoHelper;
import app.ui.ConferenceDialogHelper;
import logging.Logger2;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomScheduleFragment extends BaseFragment {

    /**
     * List view whose adapter interleaves date header rows with conference rows.
     */
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreateView; onActivityResult, onResume and the menu handlers all reach it, so
     * they rely on the view having been created first.
     */
    private ScheduleAdapter adapter;
    /**
     * Only ever made invisible by a load that finds at least one conference; nothing here makes it
     * visible again.
     */
    private View emptyView;
    /**
     * Read from the "binderId" argument in onCreateView; it filters the loaded conferences, is
     * passed to the create dialog and is matched when upcoming conferences are deleted.
     */
    private String binderId;

    /**
     * Receives the result of the create-conference dialog, which onOptionsItemSelected targets at
     * this fragment with request code 9993.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, including the 9992 used for the invite dialog, or any other
        // result code is ignored here.
        if (requestCode == 9993 && resultCode == 2) {
            // Dialog returned so let's create the conference.
            Conference conference = (Conference) data.getParcelableExtra("Conference");
            // Creation is asynchronous; on success the whole list is fetched again instead of
            // inserting the one new item, so headers and ordering are rebuilt the same way as any
            // other load.
            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().createConference(conference, new AsyncCompletion<Conference>() {
                @Override
                public void onSuccess(AsyncResult<Conference> result) {
                    adapter.loadConferences();
                }

                @Override
                public void onFailure(Throwable ex) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rooms_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the list and starts the first load; onResume also loads, so on first display the
     * fetch runs twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the fragment would never get onCreateOptionsMenu, onPrepareOptionsMenu
        // or onOptionsItemSelected.
        setHasOptionsMenu(true);
        View view =  inflater.inflate(R.layout.rooms_details, container, false);
        recyclerView = view.findViewById(R.id.rv_chat_list);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(android.R.id.empty);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ScheduleAdapter();
        recyclerView.setAdapter(adapter);
        // Requires arguments carrying "binderId"; a fragment created without arguments would throw
        // here.
        binderId = getArguments().getString("binderId");
        adapter.loadConferences();
        return view;
    }

    /**
     * Handles three menu items; create and invite return true, while the delete item and any other
     * item fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_create_conference) {
            // The dialog receives the binder id so the conference it builds can be tied to this
            // binder; its result comes back in onActivityResult.
            ConferenceEditDialogFragment conferenceDialog = new ConferenceEditDialogFragment();
            Bundle args = new Bundle();
            args.putString("binderId", binderId);
            conferenceDialog.setArguments(args);
            conferenceDialog.show(getFragmentManager().beginTransaction(), "add_conf");
            // Request code 9993 is the value onActivityResult checks before creating the
            // conference.
            conferenceDialog.setTargetFragment(this, 9993);
            return true;
        } else if (item.getItemId() == R.id.menu_create_room) {
            // Its arguments bundle is empty, and the 9992 request code it targets has no handling
            // in onActivityResult.
            InviteDialogFragment dialog = new InviteDialogFragment();
            Bundle fragmentArguments = new Bundle();
            dialog.setArguments(fragmentArguments);
            dialog.show(getFragmentManager().beginTransaction(), "add_room");
            dialog.setTargetFragment(this, 9992);
            return true;
        } else if (item.getItemId() == R.id.menu_delete_stream) {
            // The confirmation text embeds the generic delete notice and the binder id.
            String infoMessage = getString(R.string.collaboration_delete_confirmation);
            String confirmationMessage = getString(R.string.collaboration_delete_steam, infoMessage, binderId);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(confirmationMessage).setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Remove the upcoming conferences of the binder.
                    EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(new AsyncCompletion<java.util.List<Conference>>() {
                        @Override
                        public void onSuccess(AsyncResult<java.util.List<Conference>> result) {
                            // Filters the full conference list rather than asking the service for
                            // this binder only.
                            for (final Conference conference : result.getResult()) {
                                // Remove only room conferences and those where is owner.
                                if (!TextUtils.isEmpty(conference.getBinderId()) && conference.getBinderId().equals(binderId) && conference.getOrganizer().getId().equals(AppSettings.getInstance().getUserAddress()) && conference.getStartTime().getTime() > System.currentTimeMillis()) {
                                    // Each deletion runs independently and outcomes are only
                                    // logged, so a partial failure is not shown to the user.
                                    EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().deleteConference(conference.getId(), new AsyncCompletion<Void>() {
                                        @Override
                                        public void onSuccess(AsyncResult<Void> result) {
                                            Logger2.debug("CONF", "removed " + conference.getBinderId());
                                        }

                                        @Override
                                        public void onFailure(Throwable ex) {
                                            Logger2.debug("RoomsFragment", "Failed to delete " + conference.getId());
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {

                        }
                    });
                    // Runs right after the fetch is started, so the screen is popped without
                    // waiting for the list or the deletions to finish.
                    RoomScheduleFragment.super.getFragmentManager().popBackStack();

                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismiss dialog.
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adjusts item visibility each time the menu is prepared, after the menu XML has been inflated
     * in onCreateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Creating conferences requires the rooms feature.
        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false)) {
            menu.findItem(R.id.menu_create_conference).setVisible(false);
        }

        // Delete stream is always hidden.
        menu.findItem(R.id.menu_delete_stream).setVisible(false);
    }

    /**
     * Reloads on every return to the screen so conferences changed elsewhere appear; the adapter
     * must already exist from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.loadConferences();
    }

    /**
     * Row for a real conference; bind stores the conference that the click handlers and the retry
     * dialog later act on.
     */
    private class ConferenceViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private ImageView icon;
        private ImageButton joinButton;
        private ImageButton webMeetButton;
        private TextView titleView, subtitleView, pincodeView, startTimeView, endTimeView;
        private LinearLayout contextMenuLayout;
        /**
         * Set by bind; click handlers read this field, so after the holder is recycled they act on
         * the newly bound conference.
         */
        Conference conference;

        public ConferenceViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            icon = view.findViewById(R.id.icon);
            joinButton = view.findViewById(R.id.button1);
            webMeetButton = view.findViewById(R.id.button2);
            titleView = view.findViewById(R.id.conference_title_textview);
            subtitleView = view.findViewById(R.id.conference_textview1);
            pincodeView = view.findViewById(R.id.conference_textview2);
            startTimeView = view.findViewById(R.id.start_time_textview);
            endTimeView = view.findViewById(R.id.end_time_textview);
            contextMenuLayout = view.findViewById(R.id.schedule_context_menu_layout);

            // Register callbacks.
            webMeetButton.setOnClickListener(this);
            joinButton.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Uses the conference's existing meet id when present; otherwise asks
         * MeetingRequestService for one and launches with the id from the response's "data"
         * object.
         */
        private void startMeeting(Conference conference) {
            if (!TextUtils.isEmpty(conference.getMeetId())) {
                launchMeeting(conference.getMeetId(), conference);
            } else {
                MeetingRequestService.getInstance(EvrizoApplication.getInstance()).requestMeeting(conference.getId(),
                        new Response.Listener<JSONObject> () {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Logger2.debug("Response", response.toString(2));
                                    // When the response code is "RESPONSE_ACCEPTED" no meet id is
                                    // read; instead, if the fragment is still attached, a dialog
                                    // offers to call startMeeting again, and the method returns
                                    // either way.
                                    if ("RESPONSE_ACCEPTED".equals(response.optString("code"))) {
                                        if (getActivity() != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage("retry?").setCancelable(false).setPositiveButton("retry", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Retries with the holder's current conference
                                                    // field, not the argument of the original call.
                                                    startMeeting(ConferenceViewHolder.this.conference);
                                                }
                                            }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.create().show();
                                        }

                                        return;
                                    }

                                    // getJSONObject and getString throw JSONException when "data"
                                    // or "meet_id" is missing; that is caught below and only
                                    // printed, so nothing is launched.
                                    final JSONObject data =  response.getJSONObject("data");
                                    launchMeeting(data.getString("meet_id"), ConferenceViewHolder.this.conference);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network errors are only logged; the user sees no message.
                                Logger2.debug("error", error.toString());
                            }
                        }

                        );
            }
        }

        /**
         * Fills the row from the conference and decides which actions are visible based on the
         * time until its start.
         */
        public void bind(Conference conference) {
            this.conference = conference;
            titleView.setText(conference.getName());
            subtitleView.setText(conference.getOrganizer().getDisplayName());
            // The pincode is shown with a trailing "#".
            pincodeView.setText(conference.getPincode() + "#");
            startTimeView.setText(DateFormatter.formatTime(conference.getStartTime(), getActivity()));
            endTimeView.setText(DateFormatter.formatTime(conference.getEndTime(), getActivity()));

            // Show context menu only for the active conferences.
            if (conference.getStartTime().getTime() - (10 * 60 * 1000) <= System.currentTimeMillis()) { // Conference starts within 10 minutes.
                contextMenuLayout.setVisibility(View.VISIBLE);
                // With the collaboration feature on, the meeting button is shown; otherwise only
                // the join button is shown and the meeting button is hidden.
                if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false))
                    webMeetButton.setVisibility(View.VISIBLE);
                else {
                    joinButton.setVisibility(View.VISIBLE);
                    webMeetButton.setVisibility(View.GONE);
                }
            } else {
                contextMenuLayout.setVisibility(View.GONE);
                webMeetButton.setVisibility(View.GONE);
                joinButton.setVisibility(View.GONE);
            }
            // Marks rows the current user organizes by comparing the user address with the
            // organizer id; INVISIBLE keeps the layout space.
            if (AppSettings.getInstance().getUserAddress().equals(conference.getOrganizer().getId()))
                itemView.findViewById(R.id.organizer_imageview).setVisibility(View.VISIBLE);
            else
                itemView.findViewById(R.id.organizer_imageview).setVisibility(View.INVISIBLE);

            // Any frequency other than Never counts as recurring and shows the recurrence icon.
            if (conference.getFrequency() != Frequency.Never)
                itemView.findViewById(R.id.recurrence_imageview).setVisibility(View.VISIBLE);
            else
                itemView.findViewById(R.id.recurrence_imageview).setVisibility(View.INVISIBLE);

        }

        /**
         * Dispatches on the clicked view id; the row itself falls to the default branch, which
         * hands the conference to the host activity.
         */
        @Override
        public void onClick(View v) {
            Logger2.debug("CLICK", "click");
            switch (v.getId()) {
                case R.id.button:
                    // Hand the conference to the activity.
                    ((RoomsFragment.ConferenceCallback) getActivity()).onConferenceSelected(conference);
                    break;
                case R.id.button1:
                    joinConference(conference);
                    break;
                case R.id.button2:
                    // Uses a meeting when the conference allows it or already has a meet id;
                    // otherwise falls back to joining the conference.
                    if (conference.getWebMeetAllowed() || !TextUtils.isEmpty(conference.getMeetId()))
                        startMeeting(conference);
                    else
                        joinConference(conference);
                    break;
                default:
                    ((RoomsFragment.ConferenceCallback) getActivity()).onConferenceSelected(conference);
                    break;
            }
        }

        /**
         * Asks the conference service to join with AnswerPlaceAll; success only shows a toast
         * saying a callback is in progress.
         */
        private void joinConference(Conference conference) {
            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().joinConference(conference.getId(), AnswerPlace.AnswerPlaceAll, new AsyncCompletion<Void>() {
                @Override
                public void onSuccess(AsyncResult<Void> result) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress, Toast.LENGTH_LONG);
                }

                @Override
                public void onFailure(Throwable ex) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT);
                }
            });
        }

        /**
         * Assumes an attached host of type MainFragmentActivity; the cast and getApplication run
         * without a null check.
         */
        private void launchMeeting(String meetId, final Conference conference) {

            BelrazoHelper.getInstance(getActivity().getApplication()).joinMeet(meetId, conference,
                    (MainFragmentActivity)getActivity(), new BelrazoHelper.ResultCallback() {
                        @Override
                        public void onFailure() {
                            // On failure the conference dialog is shown instead, but only if the
                            // fragment is still attached when the callback arrives.
                            if (getActivity() != null)
                                ConferenceDialogHelper.getInstance().showConferenceDialog(getActivity(), conference);
                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
        }
    }

    /**
     * Header row that shows the date label carried in a synthetic entry's name.
     */
    private class MonthHeaderViewHolder extends RecyclerView.ViewHolder {

        public MonthHeaderViewHolder(View itemView) {
            super(itemView);
        }

        public void setMonthName(String monthName) {
            TextView monthNameView = itemView.findViewById(R.id.month_name_textview);
            monthNameView.setText(monthName);

        }
    }

    /**
     * Serves a single list in which header entries, id "label", and real conferences sit in
     * display order.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Null until the first successful load, which getItemCount treats as zero items; replaced
         * by a new list on each successful load.
         */
        java.util.List<Conference> conferences;

        /**
         * View type 1 gives a sticky header row; every other type gives a conference row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // This one creates a view.
            RecyclerView.ViewHolder vh;
            if (viewType != 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conference_row, parent, false);
                vh = new ConferenceViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_presence_item_header, parent, false);
                // The TAG_STICKY tag marks header views as sticky.
                v.setTag(R.id.TAG_STICKY, "sticky");
                vh = new MonthHeaderViewHolder(v);
            }
            return vh;
        }

        /**
         * Builds an upper-cased label such as "TUESDAY 05 MARCH" from the default-locale weekday
         * and month names, padding the day to two digits.
         */
        private String formatDateLabel(Date date) {
            String dateString = null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            String monthName = DateFormatSymbols.getInstance().getMonths()[calendar.get(Calendar.MONTH)];
            // Calendar.DAY_OF_WEEK runs from 1 to 7, which matches the indexing of the getWeekdays
            // array.
            String dayOfWeek = DateFormatSymbols.getInstance().getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
            StringBuilder sb = new StringBuilder();
            sb.append(dayOfWeek).append(" ").append(dayOfMonth < 10 ? "0" : "").append(dayOfMonth).append(" ").append(monthName);
            // Upper-casing uses the configuration locale, so getResources requires an attached
            // fragment.
            dateString = sb.toString().toUpperCase(getResources().getConfiguration().locale);
            return dateString;
        }

        /**
         * Any entry whose id equals "label" is treated as a header, so a real conference with that
         * id would also render as one.
         */
        @Override
        public int getItemViewType(int position) {
            // Any entry whose id is "label" is typed 1, a header; all others are typed 2, a
            // conference.
            if (conferences.get(position).getId().equals("label"))
                return 1;
            else
                return 2;
        }

        // Return size of the data.
        @Override
        public int getItemCount() {
            if (conferences == null) {
                return 0;
            } else {
                return conferences.size();
            }
        }

        /**
         * Loads the conferences of the binder and groups them under date headers.
         */
        public void loadConferences() {
            // Shows the activity's progress indicator while the fetch runs; each callback path
            // below hides it again.
            if (getActivity() != null)
                ((MainFragmentActivity)getActivity()).setProgressVisible(true);
            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(new AsyncCompletion<java.util.List<Conference>>() {
                @Override
                public void onSuccess(AsyncResult<java.util.List<Conference>> result) {
                    // A load that ends after the fragment was detached is dropped, as its labels
                    // need the activity's resources.
                    if (getActivity() == null) return;
                    // The list is built fresh and only assigned here, so the RecyclerView keeps
                    // the old data until notifyDataSetChanged below.
                    conferences = new ArrayList<>();

                    Date previousDate = null;
                    // Keeps the service's order; headers are decided only by comparing each
                    // conference with the previous one kept.
                    for (Conference conference : result.getResult()) {
                        // Conferences with an empty binder id or another binder id are skipped and
                        // do not affect header placement.
                        if (!TextUtils.isEmpty(conference.getBinderId()) && conference.getBinderId().equals(binderId)) {
                            // The first kept conference always gets a header; later ones get one
                            // only when their start day differs from the previous one's.
                            if (previousDate == null) {
                                // Add header based on start date.
                                ConferenceImpl label = new ConferenceImpl();
                                label.setId("label");
                                // Conference date label.
                                String dateLabel = DateUtils.isToday(conference.getStartTime().getTime()) ? (getString(R.string.today).toUpperCase(Locale.getDefault()) + " - " + formatDateLabel(conference.getStartTime())) : formatDateLabel(conference.getStartTime());
                                label.setName(dateLabel);
                                conferences.add(label);
                            } else if (!new SimpleDateFormat("yyyyMMdd").format(previousDate).equals(new SimpleDateFormat("yyyyMMdd").format(conference.getStartTime()))) {
                                // Add header based on start date.
                                ConferenceImpl label = new ConferenceImpl();
                                label.setId("label");
                                // Conference date label.
                                String dateLabel = DateUtils.isToday(conference.getStartTime().getTime()) ? (getString(R.string.today).toUpperCase(Locale.getDefault()) + " - " + formatDateLabel(conference.getStartTime())) : formatDateLabel(conference.getStartTime());
                                label.setName(dateLabel);
                                conferences.add(label);
                            }
                            previousDate = conference.getStartTime();
                            conferences.add(conference);
                        }
                    }

                    // With no matching conferences the empty view keeps its current visibility.
                    if (conferences.size() > 0)
                        emptyView.setVisibility(View.INVISIBLE);
                    if (getActivity() != null)
                        ((MainFragmentActivity)getActivity()).setProgressVisible(false);
                    // Redraws the whole list, since headers may have shifted anywhere.
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(Throwable ex) {
                    if (getActivity() != null)
                        ((MainFragmentActivity)getActivity()).setProgressVisible(false);
                    // Only authorization failures start the account check; other failures only
                    // hide the progress indicator.
                    if (ex instanceof AuthorizationException) {
                        // Account expired.
                        checkAccountAndReload();
                    }
                }
            });
        }

        /**
         * Chooses the binding by holder class, which follows from the view type given to the same
         * position.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ConferenceViewHolder) {
                Conference conference = conferences.get(position);
                ((ConferenceViewHolder) holder).bind(conference);
            } else {
                MonthHeaderViewHolder monthHeaderViewHolder = (MonthHeaderViewHolder) holder;
                // For a header the synthetic entry's name is the formatted date label.
                monthHeaderViewHolder.setMonthName(conferences.get(position).getName());
            }
        }
    }

    /**
     * Runs the enhanced-conference check; only a true result leads to popping this screen, and a
     * false one leaves the screen as it is.
     */
    private void checkAccountAndReload() {
        EventUtils.checkEnhancedConferences(new BooleanCallback() {
            @Override
            public void onResult(boolean actionCompleted) {
                if (actionCompleted) {
                    // Moves to the main thread, which refreshMainActivity also does again before
                    // touching the activity.
                    EvrizoApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMainActivity();
                        }
                    });
                }
            }
        });
    }

    /**
     * Pops the current fragment from the host only while the fragment is attached to a
     * MainFragmentActivity.
     */
    private void refreshMainActivity() {
        EvrizoApplication.runOnMainThread(new Runnable() {
          @Override
          public void run() {
              if (getActivity() != null && getActivity() instanceof MainFragmentActivity)
                  ((MainFragmentActivity) (getActivity())).popCurrentFragment();
          }
        });
    }
}
