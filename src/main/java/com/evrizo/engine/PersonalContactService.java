/*
 * Starts create, read, update and delete operations on personal contacts through a native service,
 * and returns a handle for each pending operation. Each method passes the service address, its
 * arguments and the listener, as both address and object, to enginesdkJNI. It then wraps the
 * returned address in an AsyncTransaction or ContactDocumentAsyncResult. A returned address of 0
 * becomes null, and no returned wrapper owns its native object.
 */
package com.evrizo.engine;

public class PersonalContactService {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected PersonalContactService(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(PersonalContactService obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Frees the native service only if this wrapper owns it, then clears the address so later
     * calls here do nothing.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                enginesdkJNI.delete_PersonalContactService(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    public AsyncTransaction deletePersonalContact(String id, AsyncTransactionListener listener) {
        long cPtr = enginesdkJNI.PersonalContactService_deletePersonalContact(swigCPtr, this, id, AsyncTransactionListener.getCPtr(listener), listener);
        // Ownership false: deleting the returned transaction wrapper does not free the native
        // transaction.
        return (cPtr == 0) ? null : new AsyncTransaction(cPtr, false);
    }

    /**
     * Returns a result handle, not the contact itself; the listener is passed with the request.
     */
    public ContactDocumentAsyncResult getPersonalContact(String id, ContactDocumentAsyncResultListener listener) {
        long contactDocumentAsyncResultPtr = enginesdkJNI.PersonalContactService_getPersonalContact(swigCPtr, this, id,
                ContactDocumentAsyncResultListener.getCPtr(listener), listener);
        // A 0 address gives null, so callers must check for null before using the handle.
        return (contactDocumentAsyncResultPtr == 0) ? null : new ContactDocumentAsyncResult(contactDocumentAsyncResultPtr, false);
    }

    public AsyncTransaction updatePersonalContact(ContactDocument contactDocument, AsyncTransactionListener listener) {
        // A null contactDocument or listener is passed as address 0.
        long cPtr = enginesdkJNI.PersonalContactService_updatePersonalContact(swigCPtr, this, ContactDocument.getCPtr(contactDocument), contactDocument, AsyncTransactionListener.getCPtr(listener), listener);
        return (cPtr == 0) ? null : new AsyncTransaction(cPtr, false);
    }

    public ContactDocumentAsyncResult createPersonalContact(ContactDocument contactDocument, ContactDocumentAsyncResultListener listener) {
        long cPtr = enginesdkJNI.PersonalContactService_createPersonalContact(swigCPtr, this, ContactDocument.getCPtr(contactDocument), contactDocument,
                ContactDocumentAsyncResultListener.getCPtr(listener), listener);
        // The result wrapper does not own its native object, so the native side keeps control of
        // its lifetime.
        return (cPtr == 0) ? null : new ContactDocumentAsyncResult(cPtr, false);
    }
}
