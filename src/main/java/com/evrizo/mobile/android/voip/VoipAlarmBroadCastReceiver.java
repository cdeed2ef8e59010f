/*
 * Wakes the device briefly on an alarm broadcast and restarts the VoIP engine, but only when the
 * broadcast arrives within 10 seconds of the trigger time carried in the intent. A partial wake
 * lock, held for up to 10 seconds, keeps the CPU running while the application core starts and the
 * engine is forced to resume.
 */
package com.evrizo.mobile.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.evrizo.mobile.android.EvrizoApplication;

import java.util.concurrent.TimeUnit;

import logging.Logger2;

public class VoipAlarmBroadCastReceiver extends BroadcastReceiver {

	private static final String TAG = "VoipAlarmBroadCastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	// A missing "triggerTime" extra reads as 0. The difference then equals the whole current
    	// epoch time, so the late branch is taken.
    	long triggerTime = intent.getLongExtra("triggerTime", 0);
    	long diff = System.currentTimeMillis() - triggerTime;
		Logger2.d(TAG, "received broadcast in VoipAlarmBroadCastReceiver, triggerTime diff in millis "+diff);
        // Example: an alarm set for 1000 ms and received at 9500 ms gives a difference of 8500,
        // which is under 10000, so the engine is started.
        if (diff < TimeUnit.SECONDS.toMillis(10)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                Logger2.d(TAG, "Acquiring WakeLock");
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, " voipapp:incomingCallWakeLock");
                if (wakeLock != null) {
                    // The timeout releases the lock by itself after 10 seconds, and no release
                    // call follows in this method.
                    wakeLock.acquire(TimeUnit.SECONDS.toMillis(10)); // allow 10 seconds to start engine
                    Logger2.d(TAG, "WakeLock acquired : "+wakeLock.isHeld());
                    if(wakeLock.isHeld()){
                        // startWithPushToken runs before forceResume. Both calls are skipped when
                        // the lock could not be taken.
                        EvrizoApplication.getInstance().getAppCore().startWithPushToken(null);

                        // force the engine to resume
                        Logger2.d(TAG, "forceResume");
                        EvrizoApplication.getInstance().getAppCore().getEngine().forceResume();
                    }
                }
            }
        }else{
			Logger2.d(TAG, "Alarm was triggered more than 10 seconds ago, so not trying to start engine");
		}
    }
}
