/*
 * Wraps a native network service handle and lets Java read its connection state, local IP address,
 * policy and network type, set the policy, and register a NetworkListener. Enum results arrive as
 * integers and are converted by each enum's swigToEnum.
 */
package com.evrizo.engine;

public class NetworkService {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * Only this constructor exists, so instances come from an existing handle; cMemoryOwn decides
     * whether delete and finalize release it.
     */
    protected NetworkService(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                enginesdkJNI.delete_NetworkService(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    protected static long getCPtr(NetworkService object) {
        return object == null ? 0L : object.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    public ConnectionState getConnectionState() {
        return ConnectionState.swigToEnum(enginesdkJNI.NetworkService_getConnectionState(this.swigCPtr, this));
    }

    public String getLocalIpAddress() {
        return enginesdkJNI.NetworkService_getLocalIpAddress(this.swigCPtr, this);
    }

    public NetworkPolicy getNetworkPolicy() {
        return NetworkPolicy.swigToEnum(enginesdkJNI.NetworkService_getNetworkPolicy(this.swigCPtr, this));
    }

    public NetworkType getNetworkType() {
        return NetworkType.swigToEnum(enginesdkJNI.NetworkService_getNetworkType(this.swigCPtr, this));
    }

    /**
     * A null listener is sent as handle 0; the object itself is passed alongside its handle.
     */
    public void setNetworkListener(NetworkListener listener) {
        enginesdkJNI.NetworkService_setNetworkListener(this.swigCPtr, this, NetworkListener.getCPtr(listener), listener);
    }

    public void setNetworkPolicy(NetworkPolicy networkPolicy) {
        enginesdkJNI.NetworkService_setNetworkPolicy(this.swigCPtr, this, networkPolicy.swigValue());
    }
}
