/*
 * Holds a pair of strings behind the handle swigCPtr. Each getter and setter goes through
 * enginesdkJNI on every call, and the Java object itself stores neither string. Every public
 * constructor creates an owning wrapper, which delete() frees once and finalize() covers as a
 * fallback.
 */
package com.evrizo.engine;

public class StringPair
{
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected StringPair(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  /**
   * Ownership is cleared before the free and the handle zeroed after, so repeated calls do
   * nothing.
   */
  public synchronized void delete()
  {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        enginesdkJNI.delete_StringPair(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }

  public StringPair()
  {
    this(enginesdkJNI.new_StringPair__SWIG_0(), true);
  }

  public StringPair(String first, String second)
  {
    this(enginesdkJNI.new_StringPair__SWIG_1(first, second), true);
  }

  public StringPair(StringPair p)
  {
    // getCPtr maps a null p to handle 0 before it is passed across.
    this(enginesdkJNI.new_StringPair__SWIG_2(getCPtr(p), p), true);
  }

  protected static long getCPtr(StringPair obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public String getFirst() {
    return enginesdkJNI.StringPair_first_get(this.swigCPtr, this);
  }

  public String getSecond() {
    return enginesdkJNI.StringPair_second_get(this.swigCPtr, this);
  }

  public void setFirst(String value) {
    enginesdkJNI.StringPair_first_set(this.swigCPtr, this, value);
  }
  public void setSecond(String value) {
    enginesdkJNI.StringPair_second_set(this.swigCPtr, this, value);
  }
}
