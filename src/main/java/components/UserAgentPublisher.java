package components;

import java.util.Iterator;
import java.util.Set;

import n7.q_2;

public class UserAgentPublisher implements UserAgentProvider {
    private final HeartBeatInfo heartBeatInfo;
    private final String userAgent;

    public static n7.d_2<UserAgentProvider> getComponent() {
        return n7.d_2.c(UserAgentProvider.class)
                .b(q_2.l(LibraryDescriptor.class))
                .f(container -> create(container))
                .d();
    }

    private static UserAgentProvider create(n7.e_2 container) {
        return new UserAgentPublisher(container.c(LibraryDescriptor.class),
                HeartBeatInfo.getInstance());
    }

    /**
     * Produces space-separated name/version pairs in the set's iteration order, e.g. {a 1.0, b 2}
     * gives "a/1.0 b/2". An empty set yields an empty string.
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
        // The library part is built once here, while heartbeats are read on every getUserAgent
        // call.
        this.userAgent = agentsToString(libraries);
        this.heartBeatInfo = heartbeatInfo;
    }

    @Override
    public String getUserAgent() {
        // Heartbeats, when present, are formatted the same way as libraries and appended after a
        // single space.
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
