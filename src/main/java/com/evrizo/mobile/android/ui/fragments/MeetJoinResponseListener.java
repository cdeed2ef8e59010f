/*
 * Handles the JSON reply to the meet id request made by ConferenceListFragment.joinMeeting. A
 * reply whose code is RESPONSE_ACCEPTED is not joined; instead the user gets a dialog that cannot
 * be cancelled. Its retry button runs joinMeeting again on the same view, and its cancel button
 * dismisses it. Any other reply must hold data.meet_id, which is passed with the conference to
 * joinMeetingById. The fragment, view and conference captured at construction are what the retry
 * and the join use.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.evrizo.engine.sdk.conference.Conference;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

class MeetJoinResponseListener implements Response.Listener<JSONObject> {

    final ConferenceListFragment fragment;

    @Override
    public void onResponse(JSONObject response) {
        try {
            Logger2.debug("Response", response.toString(2));
            String code = response.optString("code");
            if ("RESPONSE_ACCEPTED".equals(code)) {
                // No dialog is built once the fragment has detached, since the builder needs an
                // activity.
                if(fragment.getActivity() != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity());
                    alertDialog.setMessage("retry?").setCancelable(false)
                            .setPositiveButton("retry", new RetryClickListener(this))
                            .setNegativeButton("cancel", new DismissClickListener(this));
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            } else {
                // A missing data object or meet_id throws JSONException, which is caught below, so
                // nothing is joined and only a stack trace is printed.
                JSONObject data = response.getJSONObject("data");
                fragment.joinMeetingById(data.getString("meet_id"), conference);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final View view;
    final Conference conference;
    MeetJoinResponseListener(ConferenceListFragment fragment, View view, Conference conference) {
        this.fragment = fragment;
        this.view = view;
        this.conference = conference;
    }
}
