package com.evrizo.engine.sdk;

import android.content.Context;

/**
 * Holds the one Engine of the process.
 */
public class EngineFactory {
    private static Engine instance;

    /**
     * Creates the engine on first use, with the application context.
     */
    public static synchronized Engine getInstance(Context context) {
        if (instance == null) {
            instance = new Engine(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized boolean hasInstance(Context context) {
        return instance != null;
    }
}
