package com.evrizo.mobile.android.sync;

/**
 * Counts of one contact list sync: rows inserted, updated and deleted, and the rows lost to
 * provider or parse errors.
 */
public class SyncResult {

    public final Stats stats = new Stats();

    public static class Stats {
        public int inserted;
        public int updated;
        public int deleted;
        public int remoteErrors;
        public int parseErrors;
    }
}
