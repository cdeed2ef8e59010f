/*
 * Wraps an engine-side runnable behind the handle swigCPtr, and run() calls into it through
 * enginesdkJNI. The public constructor creates it and links it back to this object with
 * Runnable_director_connect. Inside this package the name shadows java.lang.Runnable.
 */
package com.evrizo.engine;

public class Runnable
{
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected Runnable(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  public synchronized void delete()
  {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        enginesdkJNI.delete_Runnable(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }

  /**
   * Ownership is cleared before delete(), so only the handle is zeroed and nothing is freed.
   */
  protected void swigDirectorDisconnect() {
    this.swigCMemOwn = false;
    delete();
  }

  /**
   * Both ownership methods set the Java flag and pass the same choice across, so delete() frees
   * only when this side owns.
   */
  public void swigReleaseOwnership() {
    this.swigCMemOwn = false;
    enginesdkJNI.Runnable_change_ownership(this, this.swigCPtr, false);
  }

  public void swigTakeOwnership() {
    this.swigCMemOwn = true;
    enginesdkJNI.Runnable_change_ownership(this, this.swigCPtr, true);
  }

  public Runnable()
  {
    this(enginesdkJNI.new_Runnable(), true);
    enginesdkJNI.Runnable_director_connect(this, this.swigCPtr, true, true);
  }

  protected static long getCPtr(Runnable obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void run() {
    enginesdkJNI.Runnable_run(this.swigCPtr, this);
  }
}
