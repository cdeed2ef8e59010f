/*
 * Predicate that EventChannel dispatch applies per listener to each incoming message; the shared
 * filters below pass everything or select by message type.
 */
package app.channel;

public interface EventFilter {

    boolean matches(EventMessage message);

    EventFilter ALL = new EventFilter() {
        public boolean matches(EventMessage message) {
            return true;
        }
    };

    EventFilter MESSAGES = new EventFilter() {
        public boolean matches(EventMessage message) {
            // The constant is on the left, so a null type simply fails to match.
            return EventChannel.CONST_MESSAGE.equals(message.getType());
        }
    };

    EventFilter EVENTS = new EventFilter() {
        public boolean matches(EventMessage message) {
            return EventChannel.CONST_EVENT.equals(message.getType());
        }
    };

    EventFilter MOBILE_ACTIVE = new EventFilter() {
        public boolean matches(EventMessage message) {
            return EventChannel.CONST_MOBILE_ACTIVE.equals(message.getType());
        }
    };

}
