/*
 * Wraps a native executor by its pointer and an ownership flag. delete frees the native object
 * only while this side owns it and then zeroes the pointer, and finalize calls delete when the
 * object is collected. The public constructor creates a native object owned here and then connects
 * this Java object to it, so overrides of execute receive the native tasks.
 */
package com.evrizo.engine;

/**
 * Runs the engine's callbacks. A Java subclass overrides execute, and the no-argument constructor
 * connects it so the native side hands each task to that override.
 */
public class Executor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Executor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Executor obj) {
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
        enginesdkJNI.delete_Executor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so the delete that follows zeroes the pointer without freeing the
   * native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.Executor_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.Executor_change_ownership(this, swigCPtr, true);
  }

  public void execute(Runnable runnable) {
    enginesdkJNI.Executor_execute(swigCPtr, this, Runnable.getCPtr(runnable), runnable);
  }

  public Executor() {
    this(enginesdkJNI.new_Executor(), true);
    enginesdkJNI.Executor_director_connect(this, swigCPtr, true, true);
  }
}
