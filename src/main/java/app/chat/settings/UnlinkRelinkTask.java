/*
 * Relinks with the credentials held by its UnlinkCallback, skipping the call while a link is in
 * progress so that a second link does not start.
 */
package app.chat.settings;

class UnlinkRelinkTask implements Runnable {
        final UnlinkCallback callback;

        UnlinkRelinkTask(UnlinkCallback unlinkCallback) {
            this.callback = unlinkCallback;
        }

        @Override
        public void run() {
            if (!this.callback.helper.linking) {
                this.callback.helper.linkAccount(this.callback.dto);
            }
        }
    }
