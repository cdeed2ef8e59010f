/*
 * Wraps a native logger listener behind a long handle and an ownership flag, so Java code can
 * receive log callbacks and read their details. The public constructor allocates the native object
 * and connects this Java instance to it; delete, or finalize on collection, hands it back once,
 * and only while this side owns it. onLogMessage forwards a severity, text fields, a thread id and
 * an AdditionalInfo record to native entry points, converting Severity to its integer value.
 * AdditionalInfo follows the same handle-and-ownership pattern and exposes file, function, line
 * and use-case fields through accessor calls.
 */
package com.evrizo.engine;

public class LoggerListener {
    /**
     * Zero means no native object is attached; every call below passes this value on as it stands.
     */
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected LoggerListener(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Repeated calls do nothing: the handle is zeroed after the first, and the ownership flag is
     * cleared before the native delete so no later pass can reach it again.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                enginesdkJNI.delete_LoggerListener(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    /**
     * Clearing ownership first makes delete only detach the handle, without the native delete
     * call.
     */
    protected void swigDirectorDisconnect() {
        this.swigCMemOwn = false;
        this.delete();
    }

    public void swigReleaseOwnership() {
        this.swigCMemOwn = false;
        enginesdkJNI.LoggerListener_change_ownership(this, this.swigCPtr, false);
    }

    public void swigTakeOwnership() {
        this.swigCMemOwn = true;
        enginesdkJNI.LoggerListener_change_ownership(this, this.swigCPtr, true);
    }

    /**
     * The handle must be set by this(...) before director_connect, which receives it together with
     * this instance.
     */
    public LoggerListener() {
        this(enginesdkJNI.new_LoggerListener(), true);
        enginesdkJNI.LoggerListener_director_connect(this, this.swigCPtr, true, true);
    }

    protected static long getCPtr(LoggerListener object) {
        return object == null ? 0L : object.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * The exact runtime class picks the entry point: a plain LoggerListener uses
     * LoggerListener_onLogMessage, and any subclass uses the SwigExplicit variant. A null info is
     * passed as handle 0.
     */
    public void onLogMessage(Severity severity, String tag, String message, long threadId, String file, LoggerListener.AdditionalInfo info) {
        if (this.getClass() == LoggerListener.class) {
            enginesdkJNI.LoggerListener_onLogMessage(this.swigCPtr, this, severity.swigValue(), tag, message, threadId, file, AdditionalInfo.getCPtr(info), info);
        } else {
            enginesdkJNI.LoggerListener_onLogMessageSwigExplicitLoggerListener(this.swigCPtr, this, severity.swigValue(), tag, message, threadId, file, AdditionalInfo.getCPtr(info), info);
        }

    }

    public static class AdditionalInfo {
        private transient long swigCPtr;
        protected transient boolean swigCMemOwn;

        protected AdditionalInfo(long cPtr, boolean cMemoryOwn) {
            this.swigCMemOwn = cMemoryOwn;
            this.swigCPtr = cPtr;
        }

        public synchronized void delete() {
            if (this.swigCPtr != 0L) {
                if (this.swigCMemOwn) {
                    this.swigCMemOwn = false;
                    enginesdkJNI.delete_LoggerListener_AdditionalInfo(this.swigCPtr);
                }

                this.swigCPtr = 0L;
            }

        }

        public AdditionalInfo() {
            this(enginesdkJNI.new_LoggerListener_AdditionalInfo(), true);
        }

        protected static long getCPtr(LoggerListener.AdditionalInfo object) {
            return object == null ? 0L : object.swigCPtr;
        }

        protected void finalize() {
            this.delete();
        }

        public String getFile() {
            return enginesdkJNI.LoggerListener_AdditionalInfo_file_get(this.swigCPtr, this);
        }

        public String getFunction() {
            return enginesdkJNI.LoggerListener_AdditionalInfo_function_get(this.swigCPtr, this);
        }

        public int getLine() {
            return enginesdkJNI.LoggerListener_AdditionalInfo_line_get(this.swigCPtr, this);
        }

        public String getUseCase() {
            return enginesdkJNI.LoggerListener_AdditionalInfo_useCase_get(this.swigCPtr, this);
        }

        public void setFile(String value) {
            enginesdkJNI.LoggerListener_AdditionalInfo_file_set(this.swigCPtr, this, value);
        }

        public void setFunction(String value) {
            enginesdkJNI.LoggerListener_AdditionalInfo_function_set(this.swigCPtr, this, value);
        }

        public void setLine(int value) {
            enginesdkJNI.LoggerListener_AdditionalInfo_line_set(this.swigCPtr, this, value);
        }

        public void setUseCase(String value) {
            enginesdkJNI.LoggerListener_AdditionalInfo_useCase_set(this.swigCPtr, this, value);
        }
    }

    /**
     * Without explicit values each constant takes the next counter value, so Trace is 0, Warning
     * 1, Debug 3 and Fatal 6; these integers cross to native code.
     */
    public static enum Severity {
        Trace,
        Warning,
        Error,
        Debug,
        Info,
        Message,
        Fatal;

        private final int swigValue;

        public final int swigValue() {
            return this.swigValue;
        }

        public static LoggerListener.Severity swigToEnum(int swigValue) {
            LoggerListener.Severity[] swigValues = LoggerListener.Severity.class.getEnumConstants();
            // Fast path: when the value equals its position, as for swigToEnum(3) returning Debug,
            // the array entry is used. Otherwise a linear scan runs, and a value like 9 matches
            // nothing and throws.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
                return swigValues[swigValue];
            } else {
                for (LoggerListener.Severity swigEnum : swigValues) {
                    if (swigEnum.swigValue == swigValue) {
                        return swigEnum;
                    }
                }

                throw new IllegalArgumentException("No enum " + LoggerListener.Severity.class + " with value " + swigValue);
            }
        }

        private Severity() {
            this.swigValue = SwigNext.next++;
        }

        private Severity(int swigValue) {
            this.swigValue = swigValue;
            SwigNext.next = swigValue + 1;
        }

        /**
         * Copies another constant's value and moves the counter past it, as the int constructor
         * does.
         */
        private Severity(LoggerListener.Severity swigEnum) {
            this.swigValue = swigEnum.swigValue;
            SwigNext.next = this.swigValue + 1;
        }

        /**
         * The counter lives in a separate class because an enum constructor may not read the
         * enum's own non-constant static fields.
         */
        private static class SwigNext {
            private static int next = 0;

            private SwigNext() {
            }
        }
    }
}
