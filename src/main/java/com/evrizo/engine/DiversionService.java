/*
 * Java handle to the native call-diversion service. Callers register DiversionServiceListener
 * instances, start a query or a set with a target id, phone number and credentials, then poll
 * GetDiversionPhoneNumber and the two request-status getters. Each method forwards this object's
 * native address to enginesdkJNI. Engine.getDiversionService returns the handle unowned, so delete
 * then only zeroes the address.
 */
package com.evrizo.engine;

public class DiversionService {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DiversionService(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public void SetDiversionPhoneNumber(String targetId, String phoneNumber, String userName, String password, String diversionNumber, boolean releaseExisting)
  {
    // Passes releaseExisting through unchanged. The five-argument overload below calls a separate
    // native entry that has no such flag.
    enginesdkJNI.DiversionService_SetDiversionPhoneNumber__SWIG_0(swigCPtr, this, targetId, phoneNumber, userName, password, diversionNumber, releaseExisting);
  }
  
  public synchronized void delete()
  {
    // Frees memory only for an owned handle. Either way, the address ends at zero.
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_DiversionService(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  public void SetDiversionPhoneNumber(String targetId, String phoneNumber, String userName, String password, String diversionNumber)
  {
    // Leaves any choice about existing diversions to the native entry point.
    enginesdkJNI.DiversionService_SetDiversionPhoneNumber__SWIG_1(swigCPtr, this, targetId, phoneNumber, userName, password, diversionNumber);
  }
  
  protected static long getCPtr(DiversionService obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public void AddDiversionServiceListener(DiversionServiceListener listener)
  {
    enginesdkJNI.DiversionService_AddDiversionServiceListener(swigCPtr, this, DiversionServiceListener.getCPtr(listener), listener);
  }
  
  public String GetDiversionPhoneNumber()
  {
    // Returns whatever diversion number the native service currently holds.
    return enginesdkJNI.DiversionService_GetDiversionPhoneNumber(swigCPtr, this);
  }
  
  public RequestStatus GetQueryDiversionRequestStatus()
  {
    // The native int status is mapped back to a RequestStatus constant with swigToEnum.
    return RequestStatus.swigToEnum(enginesdkJNI.DiversionService_GetQueryDiversionRequestStatus(swigCPtr, this));
  }
  
  public RequestStatus GetSetDiversionRequestStatus()
  {
    // Reports the state of the set request rather than the query request.
    return RequestStatus.swigToEnum(enginesdkJNI.DiversionService_GetSetDiversionRequestStatus(swigCPtr, this));
  }
  
  public void QueryDiversionPhoneNumber(String targetId, String phoneNumber, String userName, String password)
  {
    // Starts a query with the given credentials. Any outcome arrives through registered listeners
    // and GetQueryDiversionRequestStatus.
    enginesdkJNI.DiversionService_QueryDiversionPhoneNumber(swigCPtr, this, targetId, phoneNumber, userName, password);
  }
  
  public void RemoveDiversionServiceListener(DiversionServiceListener listener)
  {
    // A null listener is sent as address zero.
    enginesdkJNI.DiversionService_RemoveDiversionServiceListener(swigCPtr, this, DiversionServiceListener.getCPtr(listener), listener);
  }
  
  protected void finalize()
  {
    delete();
  }
}
