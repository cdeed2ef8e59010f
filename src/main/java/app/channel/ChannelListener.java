/*
 * Callbacks EventChannel invokes for messages a listener's filter matches, and on connect or
 * disconnect.
 */
package app.channel;

public interface ChannelListener {

    boolean isActive();

    void onMessage(EventMessage message);

    EventFilter getFilter();

    void onResponse(EventMessage request, EventMessage response);

    void onError(EventMessage message);

    void onConnected();

    void onDisconnected();

}
