package app.channel;

/**
 * Asked by the channel, once a session exists, to confirm it before further polls are sent.
 */
public interface SessionCallback {

    void confirm(ConfirmListener listener);

    interface ConfirmListener {

        void onConfirmed();

        void onFailed();
    }
}
