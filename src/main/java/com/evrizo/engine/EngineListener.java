/*
 * Each on* method checks its runtime class: a plain EngineListener calls the native entry of that
 * name, while a subclass calls the matching SwigExplicitEngineListener entry. Enum arguments cross
 * the boundary as their swigValue integers. The constructor creates an owning native object and
 * connects this Java object to it; swigDirectorDisconnect, swigReleaseOwnership and
 * swigTakeOwnership then decide whether delete, also run by finalize, releases it.
 */
package com.evrizo.engine;

/**
 * Receives sign-in and sign-out events. A Java subclass overrides the on* methods, and the no-argument
 * constructor connects it so native events reach those overrides.
 */
public class EngineListener {
  private transient long swigCPtr;
  /**
   * True when delete should pass the native listener to enginesdkJNI.delete_EngineListener.
   */
  protected transient boolean swigCMemOwn;

  protected EngineListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(EngineListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_EngineListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void onSigningIn() {
    // The test is on the exact class, so any subclass, even one that does not override this
    // method, takes the explicit entry.
    if (getClass() == EngineListener.class) enginesdkJNI.EngineListener_onSigningIn(swigCPtr, this);
    else enginesdkJNI.EngineListener_onSigningInSwigExplicitEngineListener(swigCPtr, this);
  }

  public void onSignedIn() {
    if (getClass() == EngineListener.class) enginesdkJNI.EngineListener_onSignedIn(swigCPtr, this);
    else enginesdkJNI.EngineListener_onSignedInSwigExplicitEngineListener(swigCPtr, this);
  }

  public void onSigningInFailed(SigningInFailure failure) {
    // A null failure throws NullPointerException at swigValue before any native call.
    if (getClass() == EngineListener.class) enginesdkJNI.EngineListener_onSigningInFailed(swigCPtr, this, failure.swigValue());
    else enginesdkJNI.EngineListener_onSigningInFailedSwigExplicitEngineListener(swigCPtr, this, failure.swigValue());
  }

  public void onSigningOut(SignoutReason reason) {
    // A null reason throws NullPointerException here, as in onSignedOut.
    if (getClass() == EngineListener.class) enginesdkJNI.EngineListener_onSigningOut(swigCPtr, this, reason.swigValue());
    else enginesdkJNI.EngineListener_onSigningOutSwigExplicitEngineListener(swigCPtr, this, reason.swigValue());
  }

  public void onSignedOut(SignoutReason reason) {
    if (getClass() == EngineListener.class) enginesdkJNI.EngineListener_onSignedOut(swigCPtr, this, reason.swigValue());
    else enginesdkJNI.EngineListener_onSignedOutSwigExplicitEngineListener(swigCPtr, this, reason.swigValue());
  }

  protected void swigDirectorDisconnect() {
    // Clears ownership so the delete that follows only zeroes swigCPtr and makes no native delete
    // call.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // After this, delete and finalize leave the native listener alone; the change is also passed
    // to the native side.
    swigCMemOwn = false;
    enginesdkJNI.EngineListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.EngineListener_change_ownership(this, swigCPtr, true);
  }

  public EngineListener() {
    this(enginesdkJNI.new_EngineListener(), true);
    // Connects only after the pointer is stored, since the connect call takes swigCPtr.
    enginesdkJNI.EngineListener_director_connect(this, swigCPtr, true, true);
  }
}
