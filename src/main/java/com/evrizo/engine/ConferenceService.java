package com.evrizo.engine;

/**
 * Scheduled conferences of the signed-in user. Results carry an HTTP-style code (200 on success).
 */
public class ConferenceService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ConferenceService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ConferenceService obj) {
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
        enginesdkJNI.delete_ConferenceService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The returned result owns its native object, as does the Conference it yields.
   */
  public ConferenceAsyncResult createConference(Conference conference) {
    return new ConferenceAsyncResult(enginesdkJNI.ConferenceService_createConference(swigCPtr, this, Conference.getCPtr(conference), conference), true);
  }

  public ConferenceAsyncResult updateConference(Conference conference) {
    return new ConferenceAsyncResult(enginesdkJNI.ConferenceService_updateConference(swigCPtr, this, Conference.getCPtr(conference), conference), true);
  }

  public ConferenceAsyncResult getConference(String conferenceId) {
    return new ConferenceAsyncResult(enginesdkJNI.ConferenceService_getConference(swigCPtr, this, conferenceId), true);
  }

  /**
   * Fills ids with the ids of the user's conferences.
   */
  public int listConferences(StringVector ids) {
    return enginesdkJNI.ConferenceService_listConferences(swigCPtr, this, StringVector.getCPtr(ids), ids);
  }

  public int deleteConference(String conferenceId) {
    return enginesdkJNI.ConferenceService_deleteConference(swigCPtr, this, conferenceId);
  }

  /**
   * Asks the server to call the user into the conference at answerPlace; the call then arrives
   * through the call service's listeners.
   */
  public int joinConference(String conferenceId, String answerPlace) {
    return enginesdkJNI.ConferenceService_joinConference(swigCPtr, this, conferenceId, answerPlace);
  }
}
