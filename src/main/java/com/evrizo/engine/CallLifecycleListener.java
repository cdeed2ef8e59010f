/*
 * Callback base told when a Call is created and when it terminates. The public constructor builds
 * the native listener and connects it to this object so the bridge can invoke the overrides.
 * delete() frees the native listener only while swigCMemOwn is set, and finalize() calls delete()
 * as a fallback.
 */
package com.evrizo.engine;

public class CallLifecycleListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallLifecycleListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallLifecycleListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.CallLifecycleListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.CallLifecycleListener_change_ownership(this, swigCPtr, true);
  }

  public CallLifecycleListener() {
    this(enginesdkJNI.new_CallLifecycleListener(), true);
    // Connects only after this(...) has stored the handle that the connect call uses.
    enginesdkJNI.CallLifecycleListener_director_connect(this, swigCPtr, true, true);
  }

  protected static long getCPtr(CallLifecycleListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void onCallCreated(Call call) {
    // Base-class instances use the ordinary entry and subclasses the SwigExplicit one, so super
    // calls stay in the base; a null call passes 0.
    if (getClass() == CallLifecycleListener.class) enginesdkJNI.CallLifecycleListener_onCallCreated(swigCPtr, this, Call.getCPtr(call), call); else enginesdkJNI.CallLifecycleListener_onCallCreatedSwigExplicitCallLifecycleListener(swigCPtr, this, Call.getCPtr(call), call);
  }

  public void onCallTerminated(Call call) {
    if (getClass() == CallLifecycleListener.class) enginesdkJNI.CallLifecycleListener_onCallTerminated(swigCPtr, this, Call.getCPtr(call), call); else enginesdkJNI.CallLifecycleListener_onCallTerminatedSwigExplicitCallLifecycleListener(swigCPtr, this, Call.getCPtr(call), call);
  }

}
