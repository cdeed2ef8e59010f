/*
 * Receives the meet id from the chain in BelrazoHelper.startMeeting on the main thread and hands
 * it to joinMeet, with MeetFallbackListener showing the conference dialog if joining fails. The
 * terminal events hide the shared progress dialog and report to the JoinCallback.
 */
package app.chat.settings;

import com.evrizo.mobile.android.ui.MainFragmentActivity;
import logging.Logger2;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

class MeetStartObserver implements Observer<String> {
        final MainFragmentActivity activity;
        final BelrazoHelper.JoinCallback callback;
        final BelrazoHelper helper;

        MeetStartObserver(BelrazoHelper belrazoHelper, MainFragmentActivity mainFragmentActivity, BelrazoHelper.JoinCallback joinCallback) {
            this.helper = belrazoHelper;
            this.activity = mainFragmentActivity;
            this.callback = joinCallback;
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            Logger2.info("Conbined", "Sub");
        }

        @Override
        public void onNext(String meetId) {
            Logger2.info("Conbined", "Next: " + meetId);
            // Passes the helper's conference field, set earlier by createOrJoinMeet, so the launch
            // and the fallback dialog use the same conference.
            this.helper.joinMeet(meetId, this.helper.conference, this.activity, new MeetFallbackListener(this));
        }

        @Override
        public void onError(Throwable e) {
            Logger2.info("Conbined", "Err " + e.toString());
            this.helper.showProgress(false, 0, "");
            this.callback.onFailure();
        }

        @Override
        public void onComplete() {
            this.helper.showProgress(false, 0, "");
            Logger2.info("Conbined", "Complete");
            // joinMeet runs asynchronously, so this success means only that the meet id chain
            // completed; a missing meet shows up through MeetFallbackListener.
            this.callback.onSuccess();
        }
    }
