/*
 * Fallback result callback for joinMeet: when no matching meet launches or the fetch fails, it
 * shows the conference dialog for the helper's current conference; success does nothing.
 */
package app.chat.settings;

import app.ui.ConferenceDialogHelper;

class MeetFallbackListener implements BelrazoHelper.ResultCallback {
        final MeetStartObserver observer;

        MeetFallbackListener(MeetStartObserver meetStartObserver) {
            this.observer = meetStartObserver;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure() {
            ConferenceDialogHelper.getInstance().showConferenceDialog(this.observer.activity, this.observer.helper.conference);
        }
    }
