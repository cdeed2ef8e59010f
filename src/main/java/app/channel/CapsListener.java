/*
 * Listens for the reply to a publish or subscribe request: EventChannel registers it with that
 * request's id, and because isActive returns true, dispatch removes it after its first matching
 * message.
 */
package app.channel;

import com.evrizo.mobile.android.AbstractBase;

class CapsListener implements ChannelListener {
    final EventChannel chatChannel;
    final String requestId;

    CapsListener(EventChannel chatChannel, String requestId, final AbstractBase activity) {
        this.chatChannel = chatChannel;
        this.requestId = requestId;
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public void onMessage(EventMessage message) {
    }

    /**
     * Each call builds a new filter tied to this listener's request id.
     */
    public EventFilter getFilter() {
        return new CapsFilter(this);
    }

    public void onResponse(EventMessage request, EventMessage response) {
    }

    public void onError(EventMessage message) {
        throw null;
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }
}
