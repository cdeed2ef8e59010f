/*
 * Publishes a user agent string built from every LibraryDescriptor in the component set, each
 * written as name slash version. The library part is computed once at construction, while
 * heartbeat descriptors from HeartBeatInfo are read on each getUserAgent call and appended when
 * there are any.
 */
package components;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class UserAgentPublisher implements UserAgentProvider {
    private final HeartBeatInfo heartBeatInfo;
    private final String userAgent;

    public static Component<UserAgentProvider> getComponent() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(LibraryDescriptor.class))
                .factory(container -> create(container))
                .build();
    }

    private static UserAgentProvider create(ComponentContainer container) {
        return new UserAgentPublisher(container.setOf(LibraryDescriptor.class),
                HeartBeatInfo.getInstance());
    }

    /**
     * Joins descriptors with single spaces and no trailing space, in the set's iteration order: a
     * set with a at 1.0 and b at 2.0 gives "a/1.0 b/2.0", and an empty set gives an empty string.
     */
    private static String agentsToString(Set<LibraryDescriptor> agents) {
        StringBuilder userAgent = new StringBuilder();
        Iterator iterator = agents.iterator();

        while(iterator.hasNext()) {
            LibraryDescriptor library = (LibraryDescriptor) iterator.next();
            userAgent.append(library.getName()).append('/').append(library.getVersion());
            if (iterator.hasNext()) {
                userAgent.append(' ');
            }
        }

        return userAgent.toString();
    }

    UserAgentPublisher(Set<LibraryDescriptor> libraries, HeartBeatInfo heartbeatInfo) {
        this.userAgent = agentsToString(libraries);
        this.heartBeatInfo = heartbeatInfo;
    }

    @Override
    public String getUserAgent() {
        // With heartbeats present they follow the library list after one space, for example "a/1.0
        // b/2.0 hb/3"; the builder is sized to the exact combined length.
        if (this.heartBeatInfo.getAllHeartBeats().isEmpty()) {
            return this.userAgent;
        } else {
            String userAgent = this.userAgent;
            String heartBeats = agentsToString(this.heartBeatInfo.getAllHeartBeats());
            return (new StringBuilder(1 + String.valueOf(userAgent).length() + heartBeats.length()))
                    .append(userAgent)
                    .append(' ')
                    .append(heartBeats)
                    .toString();
        }
    }
}
