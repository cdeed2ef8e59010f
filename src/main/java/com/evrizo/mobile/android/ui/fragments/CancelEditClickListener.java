/*
 * Cancel handler for the directory field edit dialog; it changes nothing, and the dialog closes on
 * its own.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;

class CancelEditClickListener implements DialogInterface.OnClickListener {
    final FieldEditClickListener editListener;
    CancelEditClickListener(FieldEditClickListener editListener){
        this.editListener = editListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
