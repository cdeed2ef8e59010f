/*
 * Reports the result of a conference join request to the user: success shows the
 * callback_in_progress toast for a long duration, and failure shows could_not_create briefly. The
 * stored option listener is kept but not consulted.
 */
package app.ui;

import android.widget.Toast;

import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;

class JoinConferenceCallback implements AsyncCompletion<Void> {
    final ConferenceOptionListener optionListener;

    JoinConferenceCallback(ConferenceOptionListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public void onSuccess(AsyncResult<Void> voidAsyncResult) {
        EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress,
                Toast.LENGTH_LONG);
    }

    @Override
    public void onFailure(Throwable throwable) {
        EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create,
                Toast.LENGTH_SHORT);
    }
}
