package com.evrizo.mobile.android.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import carddav.CarddavSyncAdapter;

public class CarddavSyncService extends Service {
    // Storage for an instance of the sync adapter
    private static CarddavSyncAdapter syncAdapter = null;

    // Object to use as a thread-safe lock
    private static final Object syncAdapterLock = new Object();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SyncService", "Service created");
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (syncAdapterLock) {
            // Static and guarded by the lock, so one adapter serves every instance of this
            // service.
            if (syncAdapter == null) {
                // The application context is used so the adapter does not hold on to this service
                // instance.
                syncAdapter = new CarddavSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Get the object that allows external processes
        // to call onPerformSync(). The object is created
        // in the base class code when the SyncAdapter
        // constructors call super()
        return syncAdapter.getSyncAdapterBinder();
    }
}
