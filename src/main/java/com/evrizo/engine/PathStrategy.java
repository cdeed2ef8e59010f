/*
 * Wraps a native path strategy whose getUserPath a Java subclass can override. The public
 * constructor creates the native object, takes ownership of it and links it back to this Java
 * object, so native code can call the Java override. delete frees the native object only while
 * this wrapper owns it. swigReleaseOwnership and swigTakeOwnership change the ownership flag here
 * and in the native object together.
 */
package com.evrizo.engine;

public class PathStrategy {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PathStrategy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PathStrategy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PathStrategy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getUserPath() {
    // The exact class calls the normal native entry. A subclass, for example one calling
    // super.getUserPath, takes the explicit base entry, so the call runs the base implementation
    // and does not route back into the override.
    return (getClass() == PathStrategy.class) ? enginesdkJNI.PathStrategy_getUserPath(swigCPtr, this) : enginesdkJNI.PathStrategy_getUserPathSwigExplicitPathStrategy(swigCPtr, this);
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so the delete below only clears the address and frees nothing.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.PathStrategy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.PathStrategy_change_ownership(this, swigCPtr, true);
  }

  public PathStrategy() {
    this(enginesdkJNI.new_PathStrategy(), true);
    // Links the native object to this Java instance; it must follow the this(...) call because it
    // needs swigCPtr.
    enginesdkJNI.PathStrategy_director_connect(this, swigCPtr, true, true);
  }

}
