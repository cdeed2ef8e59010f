/*
 * Ends the unlink that onCredentialsLoaded starts when the credentials or the user changed. On
 * success it schedules UnlinkRelinkTask on the main thread 100 ms later, to link again with the
 * new credentials; an unlink error is only logged.
 */
package app.chat.settings;

import com.belrazo.sdk.common.ApiCallback;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.belrazo.model.BelrazoCredentialsDTO;
import logging.Logger2;

class UnlinkCallback implements ApiCallback<Void> {
        /**
         * The fresh credentials to relink with.
         */
        final BelrazoCredentialsDTO dto;
        final BelrazoHelper helper;

        UnlinkCallback(BelrazoHelper belrazoHelper, BelrazoCredentialsDTO belrazoCredentialsDTO) {
            this.helper = belrazoHelper;
            this.dto = belrazoCredentialsDTO;
        }

        @Override
        public void onCompleted(Void result) {
            Logger2.debug("BelrazoHelper", "Unlink successful");
            EvrizoApplication.runOnMainThreadDelayed(new UnlinkRelinkTask(this), 100);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Logger2.debug("BelrazoHelper", "Unlink failed : " + errorMessage);
        }
    }
