/*
 * Works like the conference version but for events: dismisses the numbers dialog and reshows the
 * event menu with the stored context and event.
 */
package app.ui;

import android.content.DialogInterface;

class ReopenEventDialogListener implements DialogInterface.OnClickListener {
    final EventOptionListener optionListener;

    ReopenEventDialogListener(EventOptionListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        optionListener.dialogHelper.showEventDialog(optionListener.context, optionListener.eventView);
    }
}
