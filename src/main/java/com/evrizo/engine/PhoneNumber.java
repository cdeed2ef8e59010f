/*
 * Wraps a native phone number record with abbreviated number, full number, preferred flag and
 * type. Every getter and setter reads or writes the native record directly through enginesdkJNI,
 * and no values are kept on the Java side. Both public constructors create an owned native record,
 * so delete frees it.
 */
package com.evrizo.engine;

public class PhoneNumber {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PhoneNumber(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PhoneNumber obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PhoneNumber(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAbbreviatedNumber(String value) {
    enginesdkJNI.PhoneNumber_abbreviatedNumber_set(swigCPtr, this, value);
  }

  /**
   * Each call reads the native field again, so the string reflects the latest set.
   */
  public String getAbbreviatedNumber() {
    return enginesdkJNI.PhoneNumber_abbreviatedNumber_get(swigCPtr, this);
  }

  public void setPhoneNumber(String value) {
    enginesdkJNI.PhoneNumber_phoneNumber_set(swigCPtr, this, value);
  }

  public String getPhoneNumber() {
    return enginesdkJNI.PhoneNumber_phoneNumber_get(swigCPtr, this);
  }

  public void setPreferredNumber(boolean value) {
    enginesdkJNI.PhoneNumber_preferredNumber_set(swigCPtr, this, value);
  }

  public boolean getPreferredNumber() {
    return enginesdkJNI.PhoneNumber_preferredNumber_get(swigCPtr, this);
  }

  public void setType(String value) {
    enginesdkJNI.PhoneNumber_type_set(swigCPtr, this, value);
  }

  public String getType() {
    return enginesdkJNI.PhoneNumber_type_get(swigCPtr, this);
  }

  public PhoneNumber() {
    this(enginesdkJNI.new_PhoneNumber__SWIG_0(), true);
  }

  public boolean equals(PhoneNumber phoneNumber) {
    // Compares the two records natively; it overloads Object.equals and does not override it, so
    // collections keep identity equality.
    return enginesdkJNI.PhoneNumber_equals(swigCPtr, this, PhoneNumber.getCPtr(phoneNumber), phoneNumber);
  }

  public PhoneNumber(PhoneNumber obj) {
    // Makes a separate native copy owned by the new wrapper; a null obj is passed as address 0.
    this(enginesdkJNI.new_PhoneNumber__SWIG_1(PhoneNumber.getCPtr(obj), obj), true);
  }

}
