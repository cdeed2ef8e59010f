/*
 * On the dial-in numbers OK button, dismisses that dialog and asks the helper to show the
 * conference menu again with the original context and conference.
 */
package app.ui;

import android.content.DialogInterface;

class ReopenConferenceDialogListener implements DialogInterface.OnClickListener {
    final ConferenceOptionListener optionListener;

    ReopenConferenceDialogListener(ConferenceOptionListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        optionListener.dialogHelper.showConferenceDialog(optionListener.context, optionListener.conference);
    }
}
