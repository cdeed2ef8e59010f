/*
 * Tells the engine, through enginesdkJNI.PowerMonitor_idleModeChanged, when the app goes idle or
 * becomes active again, based on the lifecycle of an Application context. On stop it takes a short
 * wake lock and posts SUSPEND to a main-looper Handler. If a foreground service is running, it
 * instead waits for onTrimMemory to post SUSPEND. On start it drops any queued SUSPEND and posts
 * RESUME, and the handler delivers these notifications in posting order. clean() has to come last
 * because it nulls the context the other methods use.
 */
package com.evrizo.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.evrizo.engine.logger.LogUtils;

import java.util.concurrent.TimeUnit;

public class PowerMonitor implements ActivityLifecycleHandler.LifecycleListener {
   /**
    * These are the codes for Message.what: handleMessage turns SUSPEND into idleModeChanged(true)
    * and RESUME into idleModeChanged(false).
    */
   private static final int RESUME = 0;
   private static final int SUSPEND = 1;
   private ActivityLifecycleHandler activityLifecycleHandler;
   private Context context;
   private Handler handler;
   /**
    * Registered only when a foreground service kept onApplicationStopped from suspending. The
    * first onTrimMemory then posts SUSPEND and unregisters, so it acts at most once per
    * registration.
    */
   private ComponentCallbacks2 componentCallbacks2 = new ComponentCallbacks2() {
      public void onTrimMemory(int level) {
         LogUtils.d("PowerMonitor", "onTrimMemory " + level + " , sending suspend");
         // The wake lock keeps the CPU up for up to 5 seconds so the posted suspend can be
         // handled.
         PowerMonitor.this.acquireWakeLock();
         Message msg = PowerMonitor.this.handler.obtainMessage();

         msg.what = SUSPEND;
         PowerMonitor.this.handler.sendMessage(msg);
         PowerMonitor.this.unregisterComponentCallbacks();
      }

      public void onConfigurationChanged(Configuration newConfig) {
      }

      public void onLowMemory() {
      }
   };

   public PowerMonitor(Context context) {
      this.context = context;
      // Main-looper handler, so idleModeChanged always runs on the main thread.
      this.handler = new Handler(context.getMainLooper()) {
         public void handleMessage(Message msg) {
            if (msg.what == SUSPEND) {
               LogUtils.d("PowerMonitor", "idleModeChanged suspend");
               PowerMonitor.this.idleModeChanged(true);
            }
            else if (msg.what == RESUME) {
               LogUtils.d("PowerMonitor", "idleModeChanged resumed");
               PowerMonitor.this.idleModeChanged(false);
            }
         }
      };
      // Lifecycle callbacks need an Application; for any other context activityLifecycleHandler
      // stays null and isDeviceIdleMode always returns false.
      if ((context instanceof Application)) {
         this.activityLifecycleHandler = new ActivityLifecycleHandler(this);
         ((Application)context).registerActivityLifecycleCallbacks(this.activityLifecycleHandler);
      }
   }

   private void acquireWakeLock() {
      PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);

      if (pm != null) {
         LogUtils.i("PowerMonitor", "Acquiring WakeLock");
         // A partial wake lock keeps the CPU running while the screen may be off; the tag string
         // only labels the lock.
         PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evrizoPowerMonitor:incomingCallWakeLock");

         if (wakeLock != null) {
            // With a timed acquire, the system releases the lock after 5000 ms, so no release call
            // is needed.
            wakeLock.acquire(TimeUnit.SECONDS.toMillis(5L));
            LogUtils.i("PowerMonitor", "WakeLock acquired : " + wakeLock.isHeld());
         }
      }
   }

   private void registerComponentCallbacks() {
      LogUtils.d("PowerMonitor", "registerComponentCallbacks");
      this.context.getApplicationContext().registerComponentCallbacks(this.componentCallbacks2);
   }

   private void sendSuspend() {
      Message msg = this.handler.obtainMessage();

      msg.what = SUSPEND;
      this.handler.sendMessage(msg);
   }

   private void unregisterComponentCallbacks() {
      LogUtils.d("PowerMonitor", "unregisterComponentCallbacks");
      this.context.getApplicationContext().unregisterComponentCallbacks(this.componentCallbacks2);
   }

   public void clean() {
      // An IllegalStateException from unregistering is swallowed so the rest of the cleanup still
      // runs.
      try {
         if ((this.context instanceof Application)) {
            ((Application)this.context).unregisterActivityLifecycleCallbacks(this.activityLifecycleHandler);
         }
      }
      catch (IllegalStateException ignored) {
      }
      unregisterComponentCallbacks();
      // Passing null removes every pending message, so no queued SUSPEND or RESUME reaches the
      // engine after clean.
      this.handler.removeCallbacksAndMessages(null);
      this.context = null;
   }

   public boolean isDeviceIdleMode() {
      if ((this.context instanceof Application)) {
         // Idle requires both that no activity is active and that no running service is flagged
         // foreground.
         boolean res = (!this.activityLifecycleHandler.isActive()) && (!isServiceRunningInForeground());
         LogUtils.d("PowerMonitor", "isDeviceIdleMode : " + res);
         return res;
      }

      return false;
   }

   public boolean isServiceRunningInForeground() {
      ActivityManager manager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);

      // Integer.MAX_VALUE asks for every running service the manager reports; the first one
      // flagged foreground makes the result true.
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
         if (service.foreground) {
            return true;
         }
      }
      return false;
   }

   /**
    * Pause and resume are ignored; only start and stop change the idle state.
    */
   public void onApplicationPaused() {
   }

   public void onApplicationResumed() {
   }

   public void onApplicationStarted() {
      LogUtils.d("PowerMonitor", "onApplicationStarted");
      // The deferred onTrimMemory path is dropped because the app is active again.
      unregisterComponentCallbacks();

      Message msg = this.handler.obtainMessage();

      msg.what = RESUME;
      // A queued SUSPEND is removed first so it cannot be handled after this RESUME, which would
      // leave the engine idle while the app is in use.
      if (this.handler.hasMessages(SUSPEND)) {
         this.handler.removeMessages(SUSPEND);
      }
      this.handler.sendMessage(msg);
   }

   public void onApplicationStopped() {
      LogUtils.d("PowerMonitor", "onApplicationStopped");

      acquireWakeLock();

      Message msg = this.handler.obtainMessage();

      msg.what = SUSPEND;

      // If a foreground service is running, the suspend is deferred to the component callbacks,
      // which post it on the next onTrimMemory.
      if (!isServiceRunningInForeground())
         this.handler.sendMessage(msg);
      else
         registerComponentCallbacks();
   }

   private void idleModeChanged(boolean idle) {
      enginesdkJNI.PowerMonitor_idleModeChanged(this, idle);
   }
}
