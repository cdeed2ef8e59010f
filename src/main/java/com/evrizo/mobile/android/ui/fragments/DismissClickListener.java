/*
 * Negative-button handler for the meet retry dialog built by MeetJoinResponseListener; clicking it
 * just dismisses that dialog.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final MeetJoinResponseListener owner;

    DismissClickListener(MeetJoinResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
