/*
 * Callback base class whose native counterpart is created and then linked to this Java instance
 * through director_connect, so native code can reach it. Subclasses override OnDiversionsUpdated,
 * OnQueryDiversionsMapping and OnSetDiversionsMapping. The base versions forward the call back to
 * the native implementation. Ownership of the native object can move between Java and native code
 * with swigReleaseOwnership and swigTakeOwnership. Each of these updates the Java flag and informs
 * the native side.
 */
package com.evrizo.engine;

public class DiversionMappingServiceListener {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DiversionMappingServiceListener(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void delete()
  {
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_DiversionMappingServiceListener(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  /**
   * Clearing ownership first means the delete that follows only drops the address and frees
   * nothing natively.
   */
  protected void swigDirectorDisconnect()
  {
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership()
  {
    swigCMemOwn = false;
    // After this call, delete and finalize no longer free the native object, and the native side
    // is told it now holds ownership.
    enginesdkJNI.DiversionMappingServiceListener_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership()
  {
    swigCMemOwn = true;
    // Restores Java ownership, so delete or finalize will free the native object again.
    enginesdkJNI.DiversionMappingServiceListener_change_ownership(this, swigCPtr, true);
  }
  
  public DiversionMappingServiceListener()
  {
    this(enginesdkJNI.new_DiversionMappingServiceListener(), true);
    // Must come after the this(...) call, because it reads the swigCPtr that call stored.
    enginesdkJNI.DiversionMappingServiceListener_director_connect(this, swigCPtr, true, true);
  }
  
  protected static long getCPtr(DiversionMappingServiceListener obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public void OnDiversionsUpdated(Diversions diversions)
  {
    enginesdkJNI.DiversionMappingServiceListener_OnDiversionsUpdated(swigCPtr, this, Diversions.getCPtr(diversions), diversions);
  }
  
  public void OnQueryDiversionsMapping(RequestStatus status, OperationResult result)
  {
    // status is converted with swigValue, so a null status throws NullPointerException before any
    // native call. A null result is sent as address zero.
    enginesdkJNI.DiversionMappingServiceListener_OnQueryDiversionsMapping(swigCPtr, this, status.swigValue(), OperationResult.getCPtr(result), result);
  }
  
  public void OnSetDiversionsMapping(RequestStatus status, OperationResult result)
  {
    // Same conversion rules as the query callback above.
    enginesdkJNI.DiversionMappingServiceListener_OnSetDiversionsMapping(swigCPtr, this, status.swigValue(), OperationResult.getCPtr(result), result);
  }
  
  protected void finalize()
  {
    delete();
  }
}
