package components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The libraries that reported a heartbeat in this process, in the order they reported.
 */
public final class HeartBeatInfo {
    private static final HeartBeatInfo INSTANCE = new HeartBeatInfo();

    private final Set<LibraryDescriptor> heartBeats = Collections.synchronizedSet(new LinkedHashSet<>());

    private HeartBeatInfo() {
    }

    public static HeartBeatInfo getInstance() {
        return INSTANCE;
    }

    public Set<LibraryDescriptor> getAllHeartBeats() {
        return heartBeats;
    }
}
