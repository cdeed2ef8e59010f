/*
 * Positive-button handler for the meet retry dialog: it repeats joinMeeting on the owner's
 * fragment with the same view, so the meet id is requested again.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final MeetJoinResponseListener owner;
    RetryClickListener(MeetJoinResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.joinMeeting(owner.view);
    }
}
