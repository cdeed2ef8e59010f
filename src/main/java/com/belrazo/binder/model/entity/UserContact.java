/*
 * Adds a display name, a contact status and a deleted flag to UserObject.
 */
package com.belrazo.binder.model.entity;

public class UserContact extends UserObject {

    public UserContact() {
        super();
    }

    public UserContact(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Copies only the object id and id, so the new handle points at the same record.
     */
    public UserContact(UserContact contact) {
        this(contact.getObjectId(), contact.getId());
    }

    public String getDisplayName() {
        return getFirstName() + " " + getLastName();
    }

    public int getStatus() {
        return super.getPropertyIntValue("email_contact_status");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

}
