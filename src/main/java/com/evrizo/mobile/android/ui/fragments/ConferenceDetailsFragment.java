/*
 * Shows one conference passed in the "Conference" argument and offers joining, editing and opening
 * its chat. onCreateView reads the argument and bindConference fills the detail views. The edit
 * menu item opens ConferenceEditDialogFragment with this fragment as target, and onActivityResult
 * then either sends the edited conference to the conference service and rebinds, or pops the back
 * stack. The join and web-meet buttons lead to a phone join, a meet join or a meet-id request,
 * depending on the conference's meet id, web-meet flag and organizer.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.AnswerPlace;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.Frequency;
import com.evrizo.engine.sdk.conference.Participant;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.chat.settings.MeetingRequestService;
import app.chat.settings.BelrazoHelper;
import app.ui.ConferenceDialogHelper;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceDetailsFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Static, so it is shared by every instance and holds the content view of the most recently
     * created one; the update callback rebinds into it.
     */
    private static View contentView;
    /**
     * Set from the arguments in onCreateView and replaced after a successful update; the click
     * handlers and meet methods read it.
     */
    private Conference conference;
    private ConferenceEditDialogFragment editDialogFragment;
    /**
     * The edit dialog's request code, passed to setTargetFragment and checked in onActivityResult.
     */
    final int requestCode = 1000;

    /**
     * Fills every detail view from the conference and decides which action buttons show. It runs
     * at creation and again after an update, so each label is set in both branches to clear an
     * earlier value; the binder button is the exception noted below.
     */
    private void bindConference(View conferenceView, Conference conference)
    {
        TextView title = conferenceView.findViewById(R.id.conference_title);
        TextView dialInNumbers = conferenceView.findViewById(R.id.dial_in_numbers);
        TextView pinCode = conferenceView.findViewById(R.id.meeting_id);
        TextView time = conferenceView.findViewById(R.id.time);
        TextView recurrence = conferenceView.findViewById(R.id.reccurance);
        TextView organizer = conferenceView.findViewById(R.id.meeting_organizer);
        TextView participants = conferenceView.findViewById(R.id.meeting_participants);

        if (TextUtils.isEmpty(conference.getName()))
        {
            title.setText(getString(R.string.schedule_unnamed_event));
        }
        else
        {
            title.setText(conference.getName());
        }

        String dialInStr = "";
        int cnt = 0;
        // Numbers are joined with newlines, with none after the last: ["111", "222"] gives
        // "111\n222", and an empty list gives an empty label.
        for (String dialIn : conference.getDialInNumbers())
        {
            cnt++;
            dialInStr += dialIn;

            if (cnt < conference.getDialInNumbers().size())
            {
                dialInStr += "\n";
            }
        }
        dialInNumbers.setText(dialInStr);

        // The "#" suffix is added only when the conference id is non-empty; for example, pincode
        // 4321 shows "4321#".
        if (TextUtils.isEmpty(conference.getId()))
        {
            pinCode.setText("");
        }
        else
        {
            pinCode.setText(conference.getPincode() + "#");
        }

        // The date uses the device's locale date format, and the times follow the 12- or 24-hour
        // setting, giving for example "<date> 9:30 AM - 10:30 AM" in 12-hour mode.
        String date = DateFormat.getDateFormat(getActivity()).format(conference.getStartTime());

        String format = "h:mm aa";
        if (DateFormat.is24HourFormat(getActivity()))
        {
            format = "kk:mm";
        }
        time.setText(date + " " + DateFormat.format(format, conference.getStartTime()).toString()
                + " - " + DateFormat.format(format, conference.getEndTime()));

        if (conference.getFrequency() != null)
        {
            if (conference.getFrequency() != Frequency.Never)
            {
                // Indexes 1 to 4 of meeting_recurrance are used for daily, weekly, biweekly and
                // monthly. Any other non-Never frequency falls back to the enum's toString. Never
                // shows "none" at half opacity, and a null frequency leaves the label empty.
                String[] recurrenceStrings = getResources().getStringArray(R.array.meeting_recurrance);
                String recurrenceStr = conference.getFrequency().toString();
                if (conference.getFrequency() == Frequency.Daily)
                {
                    recurrenceStr = recurrenceStrings[1];
                }
                else if (conference.getFrequency() == Frequency.Weekly)
                {
                    recurrenceStr = recurrenceStrings[2];
                }
                else if (conference.getFrequency() == Frequency.Biweekly)
                {
                    recurrenceStr = recurrenceStrings[3];
                }
                else if (conference.getFrequency() == Frequency.Monthly)
                {
                    recurrenceStr = recurrenceStrings[4];
                }
                recurrence.setText(recurrenceStr);
                recurrence.setAlpha(1.0f);
            }
            else
            {
                recurrence.setText(getString(R.string.none));
                recurrence.setAlpha(0.5f);
            }
        }
        else
        {
            recurrence.setText("");
        }

        if (conference.getOrganizer() != null)
        {
            organizer.setText(conference.getOrganizer().getDisplayName());
        }
        else
        {
            organizer.setText("");
        }

        String participantDisplayName = "";
        cnt = 0;
        for (Participant sdkParticipant : conference.getParticipants())
        {
            // Each SDK participant is wrapped in the app's Participant so its display name can be
            // resolved. The names are then joined with newlines like the dial-in numbers.
            com.evrizo.mobile.android.conference.Participant participant = new com.evrizo.mobile.android.conference.Participant(sdkParticipant);
            participant.setDisplayName(com.evrizo.mobile.android.conference.Participant.resolveDisplayName(participant));
            cnt++;
            participantDisplayName += participant.getDisplayName();
            if (cnt < conference.getParticipants().size())
            {
                participantDisplayName += "\n";
            }
        }
        participants.setText(participantDisplayName);

        // Joining is offered from ten minutes before the start
        if (conference.getStartTime().getTime() - 10 * 60 * 1000 <= System.currentTimeMillis())
        {
            // The check has no upper bound, so once the window opens the buttons stay, even after
            // the end time; a 14:00 start shows them from 13:50 on. With collaboration on, the
            // web-meet button replaces the join button.
            if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false))
            {
                conferenceView.findViewById(R.id.web_meet_button).setVisibility(View.VISIBLE);
                conferenceView.findViewById(R.id.join_button).setVisibility(View.GONE);
            }
            else
            {
                conferenceView.findViewById(R.id.join_button).setVisibility(View.VISIBLE);
                conferenceView.findViewById(R.id.web_meet_button).setVisibility(View.GONE);
            }
        }
        else
        {
            conferenceView.findViewById(R.id.join_button).setVisibility(View.GONE);
            conferenceView.findViewById(R.id.web_meet_button).setVisibility(View.GONE);
        }

        conferenceView.findViewById(R.id.join_button).setOnClickListener(this);
        conferenceView.findViewById(R.id.web_meet_button).setOnClickListener(this);
        // The binder listener is cleared first, so the button responds only when a chat with the
        // binder id is found. When an id is set but no chat is found, or collaboration is off, the
        // button keeps its earlier visibility.
        conferenceView.findViewById(R.id.binder_button).setOnClickListener(null);
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false))
        {
            if (!TextUtils.isEmpty(conference.getBinderId()))
            {
                if (BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatById(conference.getBinderId()) != null)
                {
                    conferenceView.findViewById(R.id.binder_button).setVisibility(View.VISIBLE);
                    conferenceView.findViewById(R.id.binder_button).setOnClickListener(this);
                }

            }
            else
            {
                conferenceView.findViewById(R.id.binder_button).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 3 carries the edited conference in the "Conference" extra and sends it to
        // the service. Result code 1 leaves this screen, and other codes are ignored.
        if (requestCode == this.requestCode && resultCode == 3)
        {
            final Conference updatedConference = (Conference)data.getParcelableExtra("Conference");
            EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().updateConference(updatedConference, new AsyncCompletion<Conference>()
            {
                @Override
                public void onSuccess(AsyncResult<Conference> result)
                {
                    // The copy sent to the service becomes the conference of the field and the
                    // arguments, and is bound while the fragment is attached.
                    conference = updatedConference;
                    // Stored back in the arguments so onPrepareOptionsMenu and a re-created view
                    // read the updated conference; the rebind below is skipped while detached.
                    getArguments().putParcelable("Conference", (Parcelable)updatedConference);
                    if (getActivity() != null)
                    {
                        bindConference(contentView, updatedConference);
                    }
                }

                @Override
                public void onFailure(Throwable error)
                {
                    // On failure the field and the arguments keep the old conference and only a
                    // toast is shown.
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_update,
                            Toast.LENGTH_SHORT);
                }

            });
        }
        else if (requestCode == this.requestCode && resultCode == 1)
        {
            FragmentManager manager = getFragmentManager();
            if (manager != null)
            {
                manager.popBackStack();
            }
        }
    }

    @Override
    public void onClick(View aView)
    {
        if (aView.getId() == R.id.join_button)
        {
            joinConference();
        }
        else if (aView.getId() == R.id.web_meet_button)
        {
            // With no meet id and web meet not allowed, this falls back to a phone join. A meet id
            // joins that meet. Otherwise the organizer, matched by id against the user's address,
            // requests a new meet id, and anyone else gets no action.
            if (TextUtils.isEmpty(conference.getMeetId()) && !conference.getWebMeetAllowed())
            {
                joinConference();
            }
            else if (!TextUtils.isEmpty(conference.getMeetId()))
            {
                joinMeet(conference.getMeetId());
            }
            else if (conference.getOrganizer() != null && conference.getOrganizer().getId().equals(AppSettings.getInstance().getUserAddress()))
            {
                requestMeetId();
            }
        }
        else if (aView.getId() == R.id.binder_button)
        {
            BelrazoHelper.getInstance(getActivity().getApplication()).openChatById(conference.getBinderId(), (MainFragmentActivity)getActivity(), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.conference_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View conferenceView = inflater.inflate(R.layout.conference_details_fragment2, container, false);
        contentView = conferenceView.findViewById(R.id.content);
        // getArguments() must be non-null here. Without a "Conference" key the views keep their
        // layout defaults and the conference field stays null.
        if (getArguments().containsKey("Conference"))
        {
            conference = (Conference)getArguments().getParcelable("Conference");
            Logger2.debug("Name : ", conference.getName());
            bindConference(contentView, conference);
        }

        return conferenceView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The conference is put into the bundle only when it is Parcelable. The same bundle object
        // is set both before and after the put, so the dialog sees it either way.
        if (item.getItemId() == R.id.edit)
        {
            // Create the fragment and show it as a dialog.
            editDialogFragment = new ConferenceEditDialogFragment();

            Bundle bundle = new Bundle();
            editDialogFragment.setArguments(bundle);
            if (conference instanceof Parcelable)
            {
                bundle.putParcelable("Conference", (Parcelable)conference);
            }

            editDialogFragment.setArguments(bundle);
            // show() schedules its transaction rather than running it at once, so the target set
            // right after it is already in place when the dialog starts.
            editDialogFragment.show(getFragmentManager().beginTransaction(), "add");
            // The requestCode field routes the dialog's result to onActivityResult above.
            editDialogFragment.setTargetFragment(this, requestCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Reads the conference from the arguments, not the field. Menu item 0 is visible only when
        // the conference has an organizer whose id equals the user's address.
        Conference conferenceLocal = (Conference)getArguments().getParcelable("Conference");

        if (conferenceLocal != null && conferenceLocal.getOrganizer() != null
                && AppSettings.getInstance().getUserAddress().equals(conferenceLocal.getOrganizer().getId()))
        {
            menu.getItem(0).setVisible(true);
        }
        else
        {
            menu.getItem(0).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Asks MeetingRequestService for a meet id for this conference while attached. A response
     * whose code is RESPONSE_ACCEPTED shows a non-cancelable dialog whose retry button calls
     * requestMeetId again and whose cancel button dismisses it. Any other response must hold
     * data.meet_id, which is joined if the fragment is still attached. A missing data object or
     * meet_id throws JSONException, which is only printed, and network errors are only logged.
     */
    public void requestMeetId()
    {
        if (getActivity() != null)
        {
            MeetingRequestService.getInstance(EvrizoApplication.getInstance()).requestMeetId(conference.getId(), new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(final JSONObject aResult)
                {
                    try
                    {

                        if ("RESPONSE_ACCEPTED".equals(aResult.optString("code")))
                        {

                            Activity activity = getActivity();
                            if (activity != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("fail").setCancelable(false).setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestMeetId();
                                    }
                                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();

                            }

                        }
                        else
                        {
                            JSONObject data = aResult.getJSONObject("data");

                            String meetId = data.getString("meet_id");
                            if (getActivity() != null)
                            {
                                joinMeet(meetId);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Logger2.error("error", error.toString());
                }
            });

        }
    }

    /**
     * Asks the conference service to join by conference id with AnswerPlaceAll. The result is
     * reported only as a toast: long on success, short on failure.
     */
    private void joinConference()
    {
        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().joinConference(conference.getId(), AnswerPlace.AnswerPlaceAll, new AsyncCompletion<Void>()
        {
            @Override
            public void onSuccess(AsyncResult<Void> result)
            {
                EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress,
                        Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Throwable error)
            {
                EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference,
                        Toast.LENGTH_SHORT);
            }

        });
    }


    /**
     * Joins the meet through BelrazoHelper with this conference. On failure, and only while
     * attached, the conference dialog helper shows its dialog for the conference instead; success
     * needs no further step here.
     */
    private void joinMeet(String meetId)
    {
        BelrazoHelper.getInstance(getActivity().getApplication()).joinMeet(meetId, conference, (MainFragmentActivity)getActivity(), new BelrazoHelper.ResultCallback()
        {
            @Override
            public void onSuccess()
            {

            }

            @Override
            public void onFailure()
            {
                if (getActivity() != null)
                {
                    ConferenceDialogHelper.getInstance().showConferenceDialog(getActivity(), conference);
                }
            }
        });
    }
}
