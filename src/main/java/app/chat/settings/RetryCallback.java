package app.chat.settings;

import app.ui.ConferenceDialogHelper;

/**
 * Result handler for the web meet launch: success does nothing, and failure opens the event dialog
 * in the triggering activity for the event that MeetNowHelper stored last.
 */
class RetryCallback implements BelrazoHelper.ResultCallback {

    final MeetNowCallback callback;

    RetryCallback(MeetNowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {
        ConferenceDialogHelper.getInstance().showEventDialog(callback.activity, callback.helper.eventView);
    }
}
