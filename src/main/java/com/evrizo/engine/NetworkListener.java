/*
 * Java listener bound to a native counterpart through a handle, with the same create, ownership
 * and delete rules as the logger listener. Its two callbacks report a connection state, passed as
 * its integer value, and a new IP string. Each callback picks the plain native entry when the
 * instance is exactly NetworkListener and the SwigExplicit one for a subclass.
 */
package com.evrizo.engine;

public class NetworkListener {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected NetworkListener(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                enginesdkJNI.delete_NetworkListener(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    /**
     * Drops ownership before delete, so only the handle is cleared.
     */
    protected void swigDirectorDisconnect() {
        this.swigCMemOwn = false;
        this.delete();
    }

    public void swigReleaseOwnership() {
        this.swigCMemOwn = false;
        enginesdkJNI.NetworkListener_change_ownership(this, this.swigCPtr, false);
    }

    public void swigTakeOwnership() {
        this.swigCMemOwn = true;
        enginesdkJNI.NetworkListener_change_ownership(this, this.swigCPtr, true);
    }

    /**
     * Allocates and owns the native object, then connects it to this instance; the connect call
     * needs the handle set first.
     */
    public  NetworkListener() {
        this(enginesdkJNI.new_NetworkListener(), true);
        enginesdkJNI.NetworkListener_director_connect(this, this.swigCPtr, true, true);
    }

    protected static long getCPtr(NetworkListener object) {
        return object == null ? 0L : object.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    public void onConnectionStateChanged(ConnectionState state) {
        if (getClass() == NetworkListener.class) {
            enginesdkJNI.NetworkListener_onConnectionStateChanged(this.swigCPtr, this, state.swigValue());
        } else {
            enginesdkJNI.NetworkListener_onConnectionStateChangedSwigExplicitNetworkListener(this.swigCPtr, this, state.swigValue());
        }

    }

    public void onIpChanged(String newIp) {
        if (this.getClass() == NetworkListener.class) {
            enginesdkJNI.NetworkListener_onIpChanged(this.swigCPtr, this, newIp);
        } else {
            enginesdkJNI.NetworkListener_onIpChangedSwigExplicitNetworkListener(this.swigCPtr, this, newIp);
        }

    }
}
