/*
 * Shows conferences as rows grouped under day headers and lets the user add, edit, delete, open
 * and join them. loadConferences fetches the list from the engine's conference service, stores it
 * in conferences and hands it to renderConferences, which rebuilds conferencesList from scratch.
 * Swipe refresh, resume, and each successful create, update or delete all go back through
 * loadConferences. Each row carries its Conference as a view tag, and the click handler, the
 * context menu and the join buttons read it back from there. Edits come back from
 * ConferenceEditDialogFragment through onActivityResult. Joins go either to joinConference on the
 * conference service or, through MeetJoinResponseListener, to a Belrazo meet.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.settings.MeetingRequestService;
import app.chat.settings.BelrazoHelper;
import app.events.EventUtils;
import app.ui.ConferenceDialogHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.async.AsyncTransaction;
import com.evrizo.engine.sdk.async.AuthorizationException;
import com.evrizo.engine.sdk.conference.AnswerPlace;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.Frequency;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BooleanCallback;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import logging.Logger2;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment listing the user's scheduled conferences.
 */
public class ConferenceListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Callbacks for processing conference selection.
     */
    public interface Callbacks {

        /**
         * conference was selected by the user
         */
        void onConferenceSelected(Conference conference);

    }

    /**
     * Refresh spinner of the current view; it is stopped when a load finishes, whether the load
     * succeeded or failed.
     */
    private SwipeRefreshLayout swipeContainer;
    /**
     * The list layout of this instance's current view; each onCreateView replaces it.
     */
    private LinearLayout conferencesList;

    // container Activity must implement this interface
    private Callbacks callbacks;

    // data model
    private List<Conference> conferences = new ArrayList<>();
    /**
     * Transactions cancelled in onPause; the load callbacks call remove on this list when they
     * finish.
     */
    private List<AsyncTransaction<?>> pendingTransactions = new ArrayList<AsyncTransaction<?>>();

    /**
     * Receives the result of ConferenceEditDialogFragment, which is shown with target request code
     * 1001. Result code 2 sends the returned Conference extra to createConference, and 3 sends it
     * to updateConference. Either success reloads the whole list rather than patching one row, and
     * any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == 2) {
            final Conference c = (Conference) data.getParcelableExtra("Conference");
            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().createConference(c, new AsyncCompletion<Conference>() {
                @Override
                public void onFailure(Throwable caught) {
                    // A failed create is logged and reported as a short toast; the list is left as
                    // it was.
                    Logger2.debug("ConfFrag", "could not create conference");
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(AsyncResult<Conference> result) {
                    loadConferences();
                }
            });
        } else if (requestCode == 1001 && resultCode == 3) {

            final Conference c = (Conference) data.getParcelableExtra("Conference");

            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().updateConference(c, new AsyncCompletion<Conference>() {
                @Override
                public void onSuccess(AsyncResult<Conference> result) {
                    loadConferences();
                }

                @Override
                public void onFailure(Throwable caught) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_update, Toast.LENGTH_SHORT);
                }
            });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add-conference item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to container
        // itself.
        View parentView = inflater.inflate(R.layout.conferencing, container, false);

        // Overwrites the previous reference; renderConferences and the lookup helpers all
        // read this layout.
        conferencesList = parentView.findViewById(R.id.conferences_list_layout);

        // Pull-down is handled by this fragment's onRefresh, which reloads the list.
        swipeContainer = parentView.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        // Precondition: the host must be a MainFragmentActivity, or this cast throws
        // ClassCastException.
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.menu_meets));
        return parentView;
    }

    /**
     * Both onAttach overloads delegate to attachCallbacks, so the same setup runs whichever one
     * the framework calls. If both run, the second call only assigns the same activity again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachCallbacks(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallbacks(context);
    }

    /**
     * Only an AppCompatActivity host is taken as the Callbacks target; any other context leaves
     * callbacks untouched, so it can stay null. A host that does not implement Callbacks fails
     * fast with a ClassCastException that names the activity.
     */
    protected void attachCallbacks(Context context) {
        if (context instanceof AppCompatActivity) {
            Activity activity = (AppCompatActivity) context;
            try {
                callbacks = (Callbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement Callbacks");
            }

            // leave the layout unchanged when the keyboard is shown
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onClick(View view) {
        // the tag of the clicked row contains the associated conference object
        if (callbacks != null) {
            // Rows hold the conference id under TAG_VIEW_HOLDER and the whole Conference under
            // TAG_VIEW_HOLDER_2; the selection callback gets the whole object.
            callbacks.onConferenceSelected((Conference) view.getTag(R.id.TAG_VIEW_HOLDER_2));
        }
    }

    /**
     * Builds a per-row menu. Details are offered for every row, edit and delete only when the user
     * address equals the organizer id, and join once the start is near. Each item keeps the row as
     * its action view, so onContextItemSelected can read the conference tag back from it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        Conference conference = (Conference) v.getTag(R.id.TAG_VIEW_HOLDER_2);
        menu.add(Menu.NONE, 101, 1, R.string.details_title).setActionView(v);
        if (AppSettings.getInstance().getUserAddress().equals(conference.getOrganizer().getId()) && v.getTag(R.id.TAG_VIEW_HOLDER_2) != null) {
            menu.add(Menu.NONE, 102, 2, R.string.schedule_item_menu_edit).setActionView(v);
            menu.add(Menu.NONE, 103, 3, R.string.delete_ok_button).setActionView(v);
        }
        // joining is offered from ten minutes before the start
        if (conference.getStartTime().getTime()- 600000 <= System.currentTimeMillis()) {
            // Order 0 puts join first. This item carries the conference in an Intent extra instead
            // of an action view, and case 104 reads it from there. Example: a 10:30 start minus
            // 600000 ms gives 10:20, so the item appears from 10:20 and at every later time.
            MenuItem item = menu.add(Menu.NONE, 104, 0, R.string.join);
            Intent intent = new Intent();
            intent.putExtra("Conference", (Parcelable) conference);
            item.setIntent(intent);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items 101 to 103 act and then fall through to the superclass result; only 104 returns
        // true directly.
        switch (item.getItemId()) {
            case 101:
                callbacks.onConferenceSelected((Conference) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER_2));
                break;
            case 102:
                // Edit opens the same dialog as add, but passes the row's conference as the
                // Conference argument. The 1001 target code routes its result to onActivityResult,
                // where result code 3 updates the conference.
                editDialog = new ConferenceEditDialogFragment();
                Bundle b = new Bundle();
                b.putParcelable("Conference", (Parcelable) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER_2));
                editDialog.setArguments(b);
                editDialog.show(getParentFragmentManager().beginTransaction(), getString(R.string.add));
                editDialog.setTargetFragment(this, 1001);
                break;
            case 103:
                // Deletion goes through a confirmation dialog first.
                confirmDelete((Conference) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER_2));
                break;
            case 104:
                // quick join conference

                Conference conference = (Conference) item.getIntent().getParcelableExtra("Conference");
                // Same call as joinConference; success only shows the callback-in-progress toast,
                // and the list is not reloaded.
                EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().joinConference(conference.getId(), AnswerPlace.AnswerPlaceAll, new AsyncCompletion<Void>() {

                    @Override
                    public void onSuccess(AsyncResult<Void> result) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT);
                    }
                });
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        // Each transaction still listed is cancelled when the fragment leaves the foreground;
        // entries are removed only by the load callbacks.
        for (AsyncTransaction<?> t : pendingTransactions) {
            t.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded on every resume, posted to the main thread 200 ms later rather than
        // run inside onResume.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                loadConferences();
            }
        }, 200);
    }

    /**
     * Shows the host's progress indicator only while attached, then requests all conferences. Both
     * outcomes stop the swipe spinner and hide the progress. Rendering runs only if the view still
     * exists, since renderConferences writes into conferencesList and reads getView().
     */
    private void loadConferences() {
        if (getActivity() != null) {
            MainFragmentActivity host = (MainFragmentActivity) getActivity();
            host.setProgressVisible(true);
        }
        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(new AsyncCompletion<List<Conference>>() {
            @Override
            public void onSuccess(AsyncResult<List<Conference>> result) {

                pendingTransactions.remove(this);

                // The previous list is emptied and then replaced by the service's list, which
                // renderConferences iterates.
                conferences.clear();
                conferences = result.getResult();
                swipeContainer.setRefreshing(false);
                if (getActivity() != null) {
                    MainFragmentActivity host = (MainFragmentActivity) getActivity();
                    host.setProgressVisible(false);
                }
                // Without a view, the fetched list is stored but nothing is drawn.
                if (getView() == null) {
                    return;
                }
                renderConferences();
            }

            @Override
            public void onFailure(Throwable caught) {
                pendingTransactions.remove(this);
                swipeContainer.setRefreshing(false);
                if (getActivity() != null) {
                    MainFragmentActivity host = (MainFragmentActivity) getActivity();
                    host.setProgressVisible(false);
                }
                // Only an AuthorizationException leads to the permission check. Any other failure
                // leaves the current rows in place and shows no message.
                if (caught instanceof AuthorizationException) {
                    checkPermissionThenRefresh();
                }
            }
        });
    }

    /**
     * Asks EventUtils.checkEnhancedConferences for a result; only true calls refreshMainActivity,
     * and false does nothing.
     */
    private void checkPermissionThenRefresh() {
        EventUtils.checkEnhancedConferences(new BooleanCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    refreshMainActivity();
                }
            }
        });
    }

    /**
     * Searches conferencesList in order for the first row whose TAG_VIEW_HOLDER equals the
     * conference id. Header rows have no such tag and are skipped by the null check. Returns null
     * when no row matches.
     */
    private View findConferenceView(Conference conference) {
        View conferenceView = null;
        for (int i = 0; i < conferencesList.getChildCount(); i++) {
            if (conferencesList.getChildAt(i).getTag(R.id.TAG_VIEW_HOLDER) != null
                    && conferencesList.getChildAt(i).getTag(R.id.TAG_VIEW_HOLDER).equals(conference.getId())) {
                conferenceView = conferencesList.getChildAt(i);
                break;
            }
        }
        return conferenceView;
    }

    /**
     * Builds an upper-case day label from the default locale's month and weekday names. Example in
     * English: Tuesday 5 March gives "TUESDAY 05 MARCH". Calendar.MONTH is 0-based, which matches
     * getMonths. DAY_OF_WEEK starts at 1, which matches getWeekdays, whose index 0 is empty.
     */
    private String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String month = DateFormatSymbols.getInstance().getMonths()[calendar.get(Calendar.MONTH)];
        String dayOfWeek = DateFormatSymbols.getInstance().getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
        // The conditional yields either a String or an Integer, and both concatenate as text, so
        // day 5 becomes "05" and day 12 stays "12".
        String dateString = dayOfWeek + " " + ((day < 10) ? "0" + day : day) + " " + month;
        dateString = dateString.toUpperCase(getResources().getConfiguration().locale);

        return dateString;
    }

    /**
     * Same scan as findConferenceView, but it only reports whether a row with this conference id
     * is present.
     */
    private boolean hasConferenceView(Conference conference) {

        boolean exists = false;
        for (int i = 0; i < conferencesList.getChildCount(); i++) {
            if (conferencesList.getChildAt(i).getTag(R.id.TAG_VIEW_HOLDER) != null
                    && conferencesList.getChildAt(i).getTag(R.id.TAG_VIEW_HOLDER).equals(conference.getId())) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Looks for a header whose TAG_INFO equals the key this conference would get: the upper-case
     * today string for a start time today, otherwise formatDate of the start. This key must match
     * what renderConferences stores in TAG_INFO, or duplicate headers appear.
     */
    private boolean hasDateHeader(Conference conference) {
        boolean exists = false;
        for (int i = 0; i < conferencesList.getChildCount(); i++) {
            if (conferencesList.getChildAt(i).getTag(R.id.TAG_INFO) != null
                    && conferencesList.getChildAt(i).getTag(R.id.TAG_INFO).equals
                    (DateUtils.isToday(conference.getStartTime().getTime()) ? getString(R.string.today).toUpperCase(Locale.getDefault()) : formatDate(conference.getStartTime()))) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Dialog most recently opened for adding or editing; it is replaced on each open.
     */
    private ConferenceEditDialogFragment editDialog;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the conferencing menu, whose add-conference item is handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.conferencing_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty argument bundle opens the dialog without a Conference argument. Its result on
        // 1001 with code 2 then creates a conference in onActivityResult.
        if (item.getItemId() == R.id.menu_add_conference) {
            editDialog = new ConferenceEditDialogFragment();
            Bundle b = new Bundle();
            editDialog.setArguments(b);
            editDialog.show(getParentFragmentManager().beginTransaction(), "add");
            editDialog.setTargetFragment(this, 1001);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the same load as resume, and both load callbacks stop the spinner.
        loadConferences();
    }

    /**
     * Rebuilds conferencesList from scratch in list order. A day header goes before the first
     * conference with a given day key, and hasDateHeader checks all existing rows to decide. So a
     * later conference on a day that already has a header is appended without a new header,
     * wherever it falls. Because all rows are removed first, hasConferenceView finds a row only
     * when the same id appears twice in the list; the later entry then overwrites that row's
     * texts.
     */
    private void renderConferences() {
        conferencesList.removeAllViews();
        for (final Conference conference : conferences) {

            Logger2.debug("Calendar UI", formatDate(conference.getStartTime()));

            if (!hasDateHeader(conference)) {
                // Inflated against the list's parent for layout params but not attached; addView
                // places it.
                View dateView = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_presence_item_header, (ViewGroup) conferencesList.getParent(), false);

                TextView date = dateView.findViewById(R.id.month_name_textview);
                // The shown text differs from the TAG_INFO key. Today's header shows the
                // upper-case today string, a dash and formatDate, while its key is the upper-case
                // today string alone, which hasDateHeader reproduces.
                String dateString = DateUtils.isToday(conference.getStartTime().getTime()) ? getString(R.string.today).toUpperCase(Locale.getDefault()) + " - " + formatDate(conference.getStartTime()) : formatDate(conference.getStartTime());
                dateView.setTag(R.id.TAG_STICKY, "sticky");
                dateView.setTag(R.id.TAG_INFO, DateUtils.isToday(conference.getStartTime().getTime()) ? getString(R.string.today).toUpperCase(Locale.getDefault()) : formatDate(conference.getStartTime()));
                date.setText(dateString);
                conferencesList.addView(dateView);
            }

            View conferenceView;
            if (!hasConferenceView(conference)) {
                conferenceView = LayoutInflater.from(getActivity()).inflate(R.layout.conference_row, (ViewGroup) conferencesList.getParent(), false);
                conferenceView.setOnClickListener(this);
                // The id tag serves the row lookups, and the Conference tag serves onClick and the
                // context menu. Registering the row enables its long-press menu.
                conferenceView.setTag(R.id.TAG_VIEW_HOLDER, conference.getId());
                conferenceView.setTag(R.id.TAG_VIEW_HOLDER_2, conference);

                conferencesList.addView(conferenceView);
                registerForContextMenu(conferenceView);
            } else {
                conferenceView = findConferenceView(conference);
            }

            // A null or empty name falls back to the unnamed-event string.
            if (TextUtils.isEmpty(conference.getName())) {
                ((TextView) conferenceView.findViewById(R.id.conference_title_textview)).setText(getString(R.string.schedule_unnamed_event));
            } else {
                ((TextView) conferenceView.findViewById(R.id.conference_title_textview)).setText(conference.getName());
            }
            ((TextView) conferenceView.findViewById(R.id.conference_textview1)).setText(conference.getOrganizer().getFirstName() + " " + conference.getOrganizer().getLastName());
            ((TextView) conferenceView.findViewById(R.id.conference_textview2)).setText(conference.getPincode() + "#");
            ((TextView) conferenceView.findViewById(R.id.start_time_textview)).setText(DateFormatter.formatTime(conference.getStartTime(), getActivity()));
            ((TextView) conferenceView.findViewById(R.id.end_time_textview)).setText(DateFormatter.formatTime(conference.getEndTime(), getActivity()));
            // join buttons are shown from ten minutes before the start
            if (conference.getStartTime().getTime()- 600000 <= System.currentTimeMillis()) {
                // Example: a 14:00 start shows the buttons from 13:50 on. With the collaboration
                // feature on, button2 is made visible and button1 keeps the visibility it already
                // had. With the feature off, only button1 is shown.
                conferenceView.findViewById(R.id.schedule_context_menu_layout).setVisibility(View.VISIBLE);
                if(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false)){
                    conferenceView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
                }else{
                    conferenceView.findViewById(R.id.button1).setVisibility(View.VISIBLE);
                    conferenceView.findViewById(R.id.button2).setVisibility(View.GONE);
                }
            } else {
                // Before that window, the whole button area and both buttons are hidden.
                conferenceView.findViewById(R.id.schedule_context_menu_layout).setVisibility(View.GONE);
                conferenceView.findViewById(R.id.button1).setVisibility(View.GONE);
                conferenceView.findViewById(R.id.button2).setVisibility(View.GONE);
            }
            // Each button carries its own copy of the conference tag, because its handler reads
            // the tag from the clicked button, not from the row.
            conferenceView.findViewById(R.id.button2).setTag(R.id.TAG_VIEW_HOLDER_2, conference);
            conferenceView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // button2 opens a Belrazo meet when web meets are allowed or a meet id is
                    // already known. Otherwise it falls back to the same join as button1.
                    if(conference.getWebMeetAllowed() || !TextUtils.isEmpty(conference.getMeetId())) {
                        joinMeeting(view);
                    } else {
                        Conference c = (Conference) view.getTag(R.id.TAG_VIEW_HOLDER_2);
                        joinConference(c);
                    }
                }
            });
            conferenceView.findViewById(R.id.button1).setTag(R.id.TAG_VIEW_HOLDER_2, conference);
            conferenceView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Conference c = (Conference) view.getTag(R.id.TAG_VIEW_HOLDER_2);
                    joinConference(c);
                }
            });

            // The organizer icon uses INVISIBLE, not GONE, so rows keep the same layout whether or
            // not the user is the organizer.
            if (AppSettings.getInstance().getUserAddress().equals(conference.getOrganizer().getId())) {
                conferenceView.findViewById(R.id.organizer_imageview).setVisibility(View.VISIBLE);
            } else {
                conferenceView.findViewById(R.id.organizer_imageview).setVisibility(View.INVISIBLE);
            }

            // Every frequency other than Never counts as recurring.
            if (conference.getFrequency() != Frequency.Never) {
                conferenceView.findViewById(R.id.recurrence_imageview).setVisibility(View.VISIBLE);
            } else {
                conferenceView.findViewById(R.id.recurrence_imageview).setVisibility(View.INVISIBLE);
            }

        }

        // Headers count as children too, so the empty view shows only when there are no
        // conferences at all.
        if (conferencesList.getChildCount() == 0) {
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Posts to the main thread, and pops the current fragment only if a MainFragmentActivity host
     * is still attached when the runnable runs.
     */
    private void refreshMainActivity() {
        EvrizoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && getActivity() instanceof MainFragmentActivity) {
                    ((MainFragmentActivity) getActivity()).popCurrentFragment();
                }
            }
        });
    }

    /**
     * Asks before deleting. The message is the confirmation string followed by the name in quotes
     * and a question mark, so a conference named Weekly ends with "Weekly"?. Confirming deletes by
     * id and reloads on success; a failure shows an error alert and leaves the list unchanged.
     * Cancel only dismisses the dialog.
     */
    private void confirmDelete(final Conference conference) {
        String message = getString(R.string.conference_delete_confirmation) + " \"" + conference.getName() + "\"?";

        new AlertDialog.Builder(getActivity()).setMessage(message).
                setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().deleteConference(conference.getId(), new AsyncCompletion<Void>() {
                            @Override
                            public void onSuccess(AsyncResult<Void> result) {
                                loadConferences();
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                EvrizoAlertsManager.getInstance().showErrorAlert("conf", getString(R.string.could_not_delete), true);
                            }
                        });
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Joins through the conference service with AnswerPlaceAll; the outcome is reported only as a
     * toast, and the list is not reloaded.
     */
    private void joinConference(final Conference conference) {
        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().joinConference(conference.getId(), AnswerPlace.AnswerPlaceAll, new AsyncCompletion<Void>() {
            @Override
            public void onSuccess(AsyncResult<Void> result) {
                EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress, Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Throwable caught) {
                EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * Joins the Belrazo meet of the conference, requesting its meet id first when it is not known.
     */
    final void joinMeeting(View view) {
        // The conference comes from the clicked view's tag, so a retry with the same view acts on
        // the same conference.
        Conference c = (Conference) view.getTag(R.id.TAG_VIEW_HOLDER_2);
        if(!TextUtils.isEmpty(c.getMeetId())){
            joinMeetingById(c.getMeetId(), c);
        }else {
            // Without a meet id, one is requested by conference id. MeetJoinResponseListener then
            // either joins with the returned id or offers a retry that calls this method again.
            MeetingRequestService meetingRequestService = MeetingRequestService.getInstance(EvrizoApplication.getInstance());
            meetingRequestService.requestMeetId(c.getId(), new MeetJoinResponseListener(this, view, c), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Request errors are logged and the user is told the join failed.
                    Logger2.debug("error", error.toString());
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    final void joinMeetingById(String meetId, final Conference conference) {
        // Needs an attached fragment, because getActivity() supplies both the application and the
        // MainFragmentActivity host. A failed join shows the conference dialog for the same
        // conference; a success needs no further step here.
        BelrazoHelper.getInstance(getActivity().getApplication()).joinMeet(meetId, conference, (MainFragmentActivity) getActivity(),
                new BelrazoHelper.ResultCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {
                        ConferenceDialogHelper.getInstance().showConferenceDialog(getActivity(), conference);
                    }
                });
    }
}
