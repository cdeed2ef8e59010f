/*
 * Java handle for a native document object. The public constructor creates a native instance and
 * owns it. delete, also reached from finalize, frees it at most once and then leaves the address
 * at zero.
 */
package com.evrizo.engine;

public class DocumentObject {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected DocumentObject(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void delete()
  {
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_DocumentObject(swigCPtr);
    }
    // Zeroing the address makes later delete calls do nothing.
    swigCPtr = 0L;
  }
  
  public DocumentObject()
  {
    this(enginesdkJNI.new_DocumentObject(), true);
  }
  
  protected static long getCPtr(DocumentObject obj)
  {
    // A null argument maps to address zero.
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize()
  {
    delete();
  }
}
