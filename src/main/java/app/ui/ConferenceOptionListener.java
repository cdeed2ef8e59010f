/*
 * Handles taps on the conference dial-in menu: item 0 joins the conference through the engine's
 * conference service, and item 1 opens a second dialog listing its dial-in numbers and meeting
 * pin. Other indices and a null conference do nothing.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.engine.sdk.conference.AnswerPlace;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import java.util.List;

class ConferenceOptionListener implements DialogInterface.OnClickListener {
    final ConferenceDialogHelper dialogHelper;
    final Conference conference;
    final Context context;

    ConferenceOptionListener(ConferenceDialogHelper dialogHelper, Conference conference, Context context) {
        this.dialogHelper = dialogHelper;
        this.conference = conference;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            //Join
            if (conference != null) {
                // The outcome of the join arrives in JoinConferenceCallback, which only shows a
                // toast.
                EvrizoApplication.getInstance()
                        .getAppCore()
                        .getEngine()
                        .getConferenceService()
                        .joinConference(conference.getId(),
                                AnswerPlace.AnswerPlaceAll, new JoinConferenceCallback(this));
            }
        } else if (which == 1) {
            //Show Dial in
            if (conference != null) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.dial_in_numbers_title);
                List<String> dialInNumbers = conference.getDialInNumbers();
                String numbers = "";
                // Joins the numbers with commas and none after the last: ["111", "222"] gives
                // "111, 222".
                for (int i = 0; i < dialInNumbers.size(); i++) {
                    numbers += dialInNumbers.get(i);
                    if ((i + 1) < dialInNumbers.size()) {
                        numbers += ", ";
                    }
                }
                String pinCode = "<b> " + EvrizoApplication.getInstance().getString(R.string.meeting_id_title)
                        + " " + conference.getPincode() + "# </b>";
                // Legacy HTML mode turns the br tags into line breaks and the b tags into bold,
                // putting the pin two lines below the numbers.
                builder.setMessage(Html.fromHtml(numbers + "<br><br>" + pinCode, Html.FROM_HTML_MODE_LEGACY));
                // OK dismisses this dialog and reopens the dial-in menu through the helper.
                builder.setPositiveButton(R.string.button_ok, new ReopenConferenceDialogListener(this));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Looked up after show, since the message view only exists once the dialog is
                // built; making it selectable lets the user copy the numbers and pin.
                TextView tx = alertDialog.findViewById(android.R.id.message);
                if (tx != null) {
                    tx.setTextIsSelectable(true);
                }
            }
        }
    }
}
