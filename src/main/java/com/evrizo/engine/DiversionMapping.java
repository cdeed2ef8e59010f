/*
 * Java handle over a native record that pairs an activity id with a phone number. Each instance
 * holds a native address and an ownership flag. Every getter, setter and equals passes that
 * address to enginesdkJNI. delete frees the native record only when this object owns it, and then
 * leaves the address at zero.
 */
package com.evrizo.engine;

public class DiversionMapping {
  /**
   * When true, delete and finalize free the native record. When false, the record belongs
   * elsewhere, such as the list that Diversions.get reads from.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DiversionMapping(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void delete()
  {
    // A zero address means there is nothing to free. A borrowed record must be left alone, so both
    // checks are needed.
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      // Clearing the flag and then zeroing the address makes repeated delete calls, including the
      // one from finalize, do nothing.
      swigCMemOwn = false;
      enginesdkJNI.delete_DiversionMapping(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  public DiversionMapping()
  {
    this(enginesdkJNI.new_DiversionMapping__SWIG_0(), true);
  }
  
  public DiversionMapping(DiversionMapping mapping)
  {
    // The copy gets its own native record, which this new object owns. A null argument is passed
    // as address zero.
    this(enginesdkJNI.new_DiversionMapping__SWIG_1(getCPtr(mapping), mapping), true);
  }
  
  public DiversionMapping(String activityId, String phoneNumber)
  {
    this(enginesdkJNI.new_DiversionMapping__SWIG_2(activityId, phoneNumber), true);
  }
  
  protected static long getCPtr(DiversionMapping mapping)
  {
    return mapping == null ? 0L : mapping.swigCPtr;
  }
  
  public String GetActivityId()
  {
    return enginesdkJNI.DiversionMapping_GetActivityId(swigCPtr, this);
  }
  
  public String GetPhoneNumber()
  {
    return enginesdkJNI.DiversionMapping_GetPhoneNumber(swigCPtr, this);
  }
  
  public void SetActivityId(String activityId)
  {
    enginesdkJNI.DiversionMapping_SetActivityId(swigCPtr, this, activityId);
  }
  
  public void SetPhoneNumber(String phoneNumber)
  {
    enginesdkJNI.DiversionMapping_SetPhoneNumber(swigCPtr, this, phoneNumber);
  }
  
  public boolean equals(DiversionMapping other)
  {
    // The comparison runs natively on the two records' addresses.
    return enginesdkJNI.DiversionMapping_equals(swigCPtr, this, getCPtr(other), other);
  }
  
  protected void finalize()
  {
    delete();
  }
}
