/*
 * Handles taps on the event dial-in menu: item 0 starts a conference for the event through the
 * helper's REST call, and item 1 shows the event's dial-in numbers and pin in a second dialog. A
 * null event and other indices do nothing.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.adapter.EventView;

class EventOptionListener implements DialogInterface.OnClickListener {
    final ConferenceDialogHelper dialogHelper;
    final EventView eventView;
    final Context context;

    EventOptionListener(ConferenceDialogHelper dialogHelper, EventView eventView, Context context) {
        this.dialogHelper = dialogHelper;
        this.eventView = eventView;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            //Join
            if (eventView != null) {
                dialogHelper.startConference(eventView.getEventId());
            }
        } else if (which == 1) {
            //Show Dial in
            if (eventView != null) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.dial_in_numbers_title);
                // The numbers come as one preformatted string; null or empty becomes an empty
                // string, so only the pin line shows.
                String numbers = TextUtils.isEmpty(eventView.getDialInNumbers())
                        ? "" : eventView.getDialInNumbers();
                String pinCode = "<b> " + EvrizoApplication.getInstance().getString(R.string.meeting_id_title)
                        + " " + eventView.getPinCode() + "# </b>";
                builder.setMessage(Html.fromHtml(numbers + "<br><br>" + pinCode, Html.FROM_HTML_MODE_LEGACY));
                // OK reopens the event menu through the helper rather than the conference menu.
                builder.setPositiveButton(R.string.button_ok, new ReopenEventDialogListener(this));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Found after show so the view exists; selectable text lets the user copy the
                // numbers and pin.
                TextView tx = alertDialog.findViewById(android.R.id.message);
                if (tx != null) {
                    tx.setTextIsSelectable(true);
                }
            }
        }
    }
}
