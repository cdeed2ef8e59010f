/*
 * Java handle to the native diversion-mapping service. Engine.getDiversionMappingService returns
 * it unowned, so delete only clears the address. Callers register DiversionMappingServiceListener
 * instances, start QueryDiversions or SetDiversions with an activity id, phone number and
 * credentials, and read the current list with GetDiversions. Each call forwards this object's
 * native address to enginesdkJNI along with the arguments.
 */
package com.evrizo.engine;

public class DiversionMappingService {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DiversionMappingService(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void delete()
  {
    // For unowned handles this branch is skipped, and only the address is zeroed.
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_DiversionMappingService(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  protected static long getCPtr(DiversionMappingService obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public void AddDiversionMappingListener(DiversionMappingServiceListener listener)
  {
    // The listener goes over as both its native address and its Java reference. A null listener
    // becomes address zero.
    enginesdkJNI.DiversionMappingService_AddDiversionMappingListener(swigCPtr, this, DiversionMappingServiceListener.getCPtr(listener), listener);
  }
  
  public Diversions GetDiversions()
  {
    // The returned list owns its native memory. It is freed by its own delete or finalize,
    // separately from this service.
    return new Diversions(enginesdkJNI.DiversionMappingService_GetDiversions(swigCPtr, this), true);
  }
  
  public void QueryDiversions(String activityId, String phoneNumber, String userName, String password)
  {
    enginesdkJNI.DiversionMappingService_QueryDiversions(swigCPtr, this, activityId, phoneNumber, userName, password);
  }
  
  public void RemoveDiversionMappingListener(DiversionMappingServiceListener listener)
  {
    // The listener is identified by the same address and reference pair used when it was added.
    enginesdkJNI.DiversionMappingService_RemoveDiversionMappingListener(swigCPtr, this, DiversionMappingServiceListener.getCPtr(listener), listener);
  }
  
  public void SetDiversions(String activityId, String phoneNumber, String userName, String password, Diversions diversions)
  {
    // The list is passed by address. A null list is sent as address zero.
    enginesdkJNI.DiversionMappingService_SetDiversions(swigCPtr, this, activityId, phoneNumber, userName, password, Diversions.getCPtr(diversions), diversions);
  }
  
  protected void finalize()
  {
    delete();
  }
}
