/*
 * Wraps a native object addressed by swigCPtr; each getter reads one field through enginesdkJNI,
 * and delete, also run by finalize, passes the pointer to enginesdkJNI.delete_ApiAccessStrategy
 * only when this wrapper owns it.
 */
package com.evrizo.engine;

/**
 * How the engine reaches the server's API: server address, ticket, domain and user.
 */
public class ApiAccessStrategy {
  private transient long swigCPtr;
  /**
   * True when this wrapper must delete the native object itself; false for a pointer it only
   * borrows.
   */
  protected transient boolean swigCMemOwn;

  protected ApiAccessStrategy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ApiAccessStrategy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Repeated calls are harmless: ownership is cleared before the native delete and the pointer
    // zeroed after, so a later delete or finalize does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_ApiAccessStrategy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ApiAccessStrategy(String serverAddress, String ticket, String domain, String user) {
    // Wrappers built through this constructor own their native object.
    this(enginesdkJNI.new_ApiAccessStrategy(serverAddress, ticket, domain, user), true);
  }

  public String getServerAddress() {
    return enginesdkJNI.ApiAccessStrategy_getServerAddress(swigCPtr, this);
  }

  public String getTicket() {
    return enginesdkJNI.ApiAccessStrategy_getTicket(swigCPtr, this);
  }

  public String getDomain() {
    return enginesdkJNI.ApiAccessStrategy_getDomain(swigCPtr, this);
  }

  public String getUser() {
    return enginesdkJNI.ApiAccessStrategy_getUser(swigCPtr, this);
  }
}
