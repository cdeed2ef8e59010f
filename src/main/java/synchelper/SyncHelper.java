package synchelper;

import android.content.Context;

/**
 * The phone's contacts sync account of the signed-in user: adding it, asking it to sync, and
 * removing it.
 */
public abstract class SyncHelper {

    public abstract void addSyncAccount(Context ctx);

    public abstract void requestSyncIfAccountExists(Context appCtx);

    public abstract boolean hasSyncAccount(Context ctx);

    public abstract void removeSyncAccount(Context ctx);
}
