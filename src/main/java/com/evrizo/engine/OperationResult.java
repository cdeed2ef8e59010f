/*
 * Holds two integers of a native result object, a curl code and an HTTP response code, each read
 * or written with one call through the handle. The public constructor allocates and owns a fresh
 * native object, which delete or finalize then releases once.
 */
package com.evrizo.engine;

public class OperationResult {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected OperationResult(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * The handle is zeroed on the first call, so later calls, including finalize, do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                enginesdkJNI.delete_OperationResult(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    public OperationResult() {
        this(enginesdkJNI.new_OperationResult(), true);
    }

    protected static long getCPtr(OperationResult object) {
        return object == null ? 0L : object.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    public int getCurlCode_() {
        return enginesdkJNI.OperationResult_curlCode__get(this.swigCPtr, this);
    }

    public int getHttpResponseCode_() {
        return enginesdkJNI.OperationResult_httpResponseCode__get(this.swigCPtr, this);
    }

    public void setCurlCode_(int value) {
        enginesdkJNI.OperationResult_curlCode__set(this.swigCPtr, this, value);
    }

    public void setHttpResponseCode_(int value) {
        enginesdkJNI.OperationResult_httpResponseCode__set(this.swigCPtr, this, value);
    }
}
