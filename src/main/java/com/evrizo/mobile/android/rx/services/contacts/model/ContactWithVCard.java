package com.evrizo.mobile.android.rx.services.contacts.model;

/**
 * A directory contact with its vCard (null when the contact has none), without the photo.
 */
public class ContactWithVCard {
    public ContactDTO contactDTO;
    public VcardDTO vcardDTO;

    public ContactWithVCard(ContactDTO contactDTO, VcardDTO vcardDTO) {
        this.contactDTO = contactDTO;
        this.vcardDTO = vcardDTO;
    }
}
