package com.belrazo.sdk.common.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chat SDK, whose service can't be had here: live objects by chat id and kind (a chat's
 * controller is kept under "ChatController" until its cleanup).
 */
public final class ActionListenerManager {
    private static final ActionListenerManager INSTANCE = new ActionListenerManager();
    private final Map<String, Object> objects = new HashMap<>();

    public static ActionListenerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void putObject(String id, String kind, Object object) {
        objects.put(id + "/" + kind, object);
    }

    public synchronized void removeObject(String id, String kind, Object object) {
        objects.remove(id + "/" + kind, object);
    }

    public synchronized Object getObject(String id, String kind) {
        return objects.get(id + "/" + kind);
    }
}
