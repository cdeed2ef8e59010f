package app.chat.settings;

import android.text.TextUtils;

import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import logging.Logger2;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Final observer of the meet-now chain built by MeetNowHelper: it receives the meet id, stores it
 * on the helper's shared event view and launches the web meet, then closes the progress dialog and
 * reports success or failure to the join callback when the stream ends.
 */
class MeetNowCallback implements Observer<String> {

    final MeetNowHelper helper;
    final MainFragmentActivity activity;
    final BelrazoHelper.JoinCallback joinCallback;

    MeetNowCallback(MeetNowHelper helper, MainFragmentActivity activity, BelrazoHelper.JoinCallback joinCallback) {
        this.helper = helper;
        this.activity = activity;
        this.joinCallback = joinCallback;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        Logger2.debug("EventMeetNowHelper", "Sub");
    }

    @Override
    public void onNext(String meetId) {
        Logger2.debug("EventMeetNowHelper", "Next: " + meetId);

        // An empty id keeps whatever meet id the event view already holds, and the web meet launch
        // still happens.
        if (!TextUtils.isEmpty(meetId)) {
            this.helper.eventView.setBelrazoMeetId(meetId);
        }
        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).startWebMeet(this.helper.eventView, activity, new RetryCallback(this));
    }

    @Override
    public void onError(Throwable e) {
        Logger2.debug("EventMeetNowHelper", "Err " + (e != null ? e.toString() : ""));

        helper.showProgress(false, "");
        joinCallback.onFailure();
    }

    @Override
    public void onComplete() {
        // Success is reported on completion, independent of the web meet launch in onNext; that
        // launch reports its own result to RetryCallback.
        helper.showProgress(false, "");
        Logger2.debug("EventMeetNowHelper", "Complete");
        joinCallback.onSuccess();
    }
}
