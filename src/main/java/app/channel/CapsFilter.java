/*
 * Matches messages whose id equals the listener's request id, reading that id afresh at each call.
 */
package app.channel;

class CapsFilter implements EventFilter {
    final CapsListener listener;

    CapsFilter(CapsListener capsListener) {
        this.listener = capsListener;
    }

    public boolean matches(EventMessage message) {
        return listener.requestId.equals(message.getId());
    }
}
