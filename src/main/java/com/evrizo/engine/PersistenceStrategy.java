/*
 * Wraps a native key-value store that a Java subclass can override, with bool, int and string
 * reads and writes looked up by a string key. The public constructor creates the native object,
 * owns it and links it back to this instance, so native code can call the overrides. Every
 * accessor checks the runtime class. The exact base class uses the normal native entry, and a
 * subclass uses the explicit base entry, so a super call from an override runs the base behaviour
 * without coming back into Java. delete frees the native object only while owned.
 */
package com.evrizo.engine;

public class PersistenceStrategy {
  /**
   * Address of the native store; 0 after delete.
   */
  private transient long swigCPtr;
  /**
   * Whether this wrapper frees the native store in delete.
   */
  protected transient boolean swigCMemOwn;

  protected PersistenceStrategy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PersistenceStrategy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PersistenceStrategy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean hasValueForKey(String key) {
    // Callers can check a key here before reading it; what the read methods return for a missing
    // key is decided natively.
    return (getClass() == PersistenceStrategy.class) ? enginesdkJNI.PersistenceStrategy_hasValueForKey(swigCPtr, this, key) : enginesdkJNI.PersistenceStrategy_hasValueForKeySwigExplicitPersistenceStrategy(swigCPtr, this, key);
  }

  public boolean readBoolValue(String key) {
    return (getClass() == PersistenceStrategy.class) ? enginesdkJNI.PersistenceStrategy_readBoolValue(swigCPtr, this, key) : enginesdkJNI.PersistenceStrategy_readBoolValueSwigExplicitPersistenceStrategy(swigCPtr, this, key);
  }

  public int readIntValue(String key) {
    return (getClass() == PersistenceStrategy.class) ? enginesdkJNI.PersistenceStrategy_readIntValue(swigCPtr, this, key) : enginesdkJNI.PersistenceStrategy_readIntValueSwigExplicitPersistenceStrategy(swigCPtr, this, key);
  }

  public String readStringValue(String key) {
    return (getClass() == PersistenceStrategy.class) ? enginesdkJNI.PersistenceStrategy_readStringValue(swigCPtr, this, key) : enginesdkJNI.PersistenceStrategy_readStringValueSwigExplicitPersistenceStrategy(swigCPtr, this, key);
  }

  public void writeBoolValue(String key, boolean newValue) {
    // The if/else keeps the same class-based dispatch as the reads; writes return nothing, so a
    // failure cannot be seen from this method.
    if (getClass() == PersistenceStrategy.class) enginesdkJNI.PersistenceStrategy_writeBoolValue(swigCPtr, this, key, newValue); else enginesdkJNI.PersistenceStrategy_writeBoolValueSwigExplicitPersistenceStrategy(swigCPtr, this, key, newValue);
  }

  public void writeIntValue(String key, int newValue) {
    if (getClass() == PersistenceStrategy.class) enginesdkJNI.PersistenceStrategy_writeIntValue(swigCPtr, this, key, newValue); else enginesdkJNI.PersistenceStrategy_writeIntValueSwigExplicitPersistenceStrategy(swigCPtr, this, key, newValue);
  }

  public void writeStringValue(String key, String newValue) {
    if (getClass() == PersistenceStrategy.class) enginesdkJNI.PersistenceStrategy_writeStringValue(swigCPtr, this, key, newValue); else enginesdkJNI.PersistenceStrategy_writeStringValueSwigExplicitPersistenceStrategy(swigCPtr, this, key, newValue);
  }

  protected void swigDirectorDisconnect() {
    // Clears ownership before delete, so the native object is unlinked without being freed.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // Hands freeing to the native side; after this, delete and finalize only clear the address.
    swigCMemOwn = false;
    enginesdkJNI.PersistenceStrategy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    // Makes this wrapper responsible for freeing again, in both the flag and the native record.
    swigCMemOwn = true;
    enginesdkJNI.PersistenceStrategy_change_ownership(this, swigCPtr, true);
  }

  public PersistenceStrategy() {
    this(enginesdkJNI.new_PersistenceStrategy(), true);
    // The link must come after the this(...) call because it needs the new swigCPtr.
    enginesdkJNI.PersistenceStrategy_director_connect(this, swigCPtr, true, true);
  }

}
