/*
 * Callback base class for diversion events. Its constructor creates a native counterpart and links
 * it to this Java instance with director_connect. Subclasses override OnDiversionStatusChanged,
 * OnGetRequestStatusChanged and OnSetRequestStatusChanged. The base versions forward to the native
 * implementation. Ownership can move to native code with swigReleaseOwnership and back with
 * swigTakeOwnership.
 */
package com.evrizo.engine;

public class DiversionServiceListener {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DiversionServiceListener(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void delete()
  {
    // Frees the native object only while Java owns it.
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_DiversionServiceListener(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  protected void swigDirectorDisconnect()
  {
    // Dropping ownership first turns the delete below into a plain address reset.
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership()
  {
    swigCMemOwn = false;
    // Java stops freeing the native object, and the native side is told it now owns it.
    enginesdkJNI.DiversionServiceListener_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership()
  {
    swigCMemOwn = true;
    enginesdkJNI.DiversionServiceListener_change_ownership(this, swigCPtr, true);
  }
  
  public DiversionServiceListener()
  {
    this(enginesdkJNI.new_DiversionServiceListener(), true);
    // Needs the address that the chained constructor has just stored.
    enginesdkJNI.DiversionServiceListener_director_connect(this, swigCPtr, true, true);
  }
  
  protected static long getCPtr(DiversionServiceListener obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public void OnDiversionStatusChanged(String phoneNumber)
  {
    // The phone number string is passed to native code as is.
    enginesdkJNI.DiversionServiceListener_OnDiversionStatusChanged(swigCPtr, this, phoneNumber);
  }
  
  public void OnGetRequestStatusChanged(RequestStatus status, OperationResult result)
  {
    // A null status throws NullPointerException at swigValue. A null result is sent as address
    // zero.
    enginesdkJNI.DiversionServiceListener_OnGetRequestStatusChanged(swigCPtr, this, status.swigValue(), OperationResult.getCPtr(result), result);
  }
  
  public void OnSetRequestStatusChanged(RequestStatus status, OperationResult result)
  {
    enginesdkJNI.DiversionServiceListener_OnSetRequestStatusChanged(swigCPtr, this, status.swigValue(), OperationResult.getCPtr(result), result);
  }
  
  protected void finalize()
  {
    delete();
  }
}
