package vcard;

/**
 * Turns a contact's vCard JSON into the provider operations that store it, and hands them to the
 * listener (a VcardSyncListener).
 */
public interface VcardSyncHandler {

    void sync(String json, String originId, Object listener);
}
