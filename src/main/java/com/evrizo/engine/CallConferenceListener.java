/*
 * Java side of a conference-event callback: the public constructor creates a native listener and
 * connects it back to this object, so native code can report conference creation, leaving,
 * participants joining or leaving, and request outcomes to Java overrides. Each callback method
 * forwards to the bridge and picks the entry by whether this object is the base class or a
 * subclass. The swigCMemOwn flag records whether Java frees the native listener. The ownership
 * methods flip it and tell the bridge, and delete() frees only while it is set.
 */
package com.evrizo.engine;

public class CallConferenceListener {
  private transient long swigCPtr;
  /**
   * True while this wrapper must free the native listener in delete().
   */
  protected transient boolean swigCMemOwn;

  protected CallConferenceListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallConferenceListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first makes delete() only drop the handle, leaving the native listener
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.CallConferenceListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.CallConferenceListener_change_ownership(this, swigCPtr, true);
  }

  public CallConferenceListener() {
    this(enginesdkJNI.new_CallConferenceListener(), true);
    // Runs after this(...) has stored the handle, since the connect call needs it to tie the
    // native listener to this Java object.
    enginesdkJNI.CallConferenceListener_director_connect(this, swigCPtr, true, true);
  }

  protected static long getCPtr(CallConferenceListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void onConferenceCreated(Call conference) {
    // The getClass() test sends a plain CallConferenceListener to the ordinary entry and any
    // subclass to the SwigExplicit entry. That way a subclass override that calls super lands on
    // the base implementation instead of dispatching back into itself. A null conference passes
    // handle 0.
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceCreated(swigCPtr, this, Call.getCPtr(conference), conference); else enginesdkJNI.CallConferenceListener_onConferenceCreatedSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference);
  }

  public void onConferenceLeave(Call conference) {
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceLeave(swigCPtr, this, Call.getCPtr(conference), conference); else enginesdkJNI.CallConferenceListener_onConferenceLeaveSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference);
  }

  public void onConferenceParticipantJoined(Call conference, String remotePartyId) {
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceParticipantJoined(swigCPtr, this, Call.getCPtr(conference), conference, remotePartyId); else enginesdkJNI.CallConferenceListener_onConferenceParticipantJoinedSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference, remotePartyId);
  }

  public void onConferenceParticipantLeft(Call conference, String remotePartyId) {
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceParticipantLeft(swigCPtr, this, Call.getCPtr(conference), conference, remotePartyId); else enginesdkJNI.CallConferenceListener_onConferenceParticipantLeftSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference, remotePartyId);
  }

  public void onConferenceRequestFailed(Call conference, CallConferenceRequest request) {
    // A null request throws NullPointerException on swigValue() before either entry is called.
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceRequestFailed(swigCPtr, this, Call.getCPtr(conference), conference, request.swigValue()); else enginesdkJNI.CallConferenceListener_onConferenceRequestFailedSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference, request.swigValue());
  }

  public void onConferenceRequestSucceeded(Call conference, CallConferenceRequest request, String remotePartyId) {
    if (getClass() == CallConferenceListener.class) enginesdkJNI.CallConferenceListener_onConferenceRequestSucceeded(swigCPtr, this, Call.getCPtr(conference), conference, request.swigValue(), remotePartyId); else enginesdkJNI.CallConferenceListener_onConferenceRequestSucceededSwigExplicitCallConferenceListener(swigCPtr, this, Call.getCPtr(conference), conference, request.swigValue(), remotePartyId);
  }

}
