/*
 * Counts started and resumed activities and notifies the listener only when a count moves from
 * zero to one or back to zero. Both counts change only in the Application lifecycle callbacks;
 * create, save-state and destroy events are ignored.
 */
package com.evrizo.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns activity callbacks into application-wide events: the app is started while any activity
 * is started, and resumed while any activity is resumed.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

  public interface LifecycleListener {
    void onApplicationPaused();

    void onApplicationResumed();

    void onApplicationStarted();

    void onApplicationStopped();
  }

  private final LifecycleListener listener;
  private int startedActivities = 0;
  private int resumedActivities = 0;

  public ActivityLifecycleHandler(LifecycleListener listener) {
    this.listener = listener;
  }

  /**
   * True while any activity of the app is started.
   */
  public boolean isActive() {
    return startedActivities > 0;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Post-increment compares the old count, so only the step from 0 to 1 fires: A started (1,
    // fires), B started (2), A stopped (1), B stopped (0, onApplicationStopped).
    if (startedActivities++ == 0) {
      listener.onApplicationStarted();
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (resumedActivities++ == 0) {
      listener.onApplicationResumed();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // The positive check stops the count from going below zero when a pause arrives without a
    // matching resume; such a call does nothing.
    if (resumedActivities > 0 && --resumedActivities == 0) {
      listener.onApplicationPaused();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (startedActivities > 0 && --startedActivities == 0) {
      listener.onApplicationStopped();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
