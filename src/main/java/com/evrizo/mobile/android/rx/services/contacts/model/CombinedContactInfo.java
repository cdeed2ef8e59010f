package com.evrizo.mobile.android.rx.services.contacts.model;

import android.graphics.Bitmap;

/**
 * A directory contact with its vCard and photo, as ContactInfoLoader combines them. The vCard and
 * the photo are null when the contact has none.
 */
public class CombinedContactInfo {
    public ContactDTO contactDTO;
    public VcardDTO vcardDTO;
    public Bitmap bitmap;

    public CombinedContactInfo(ContactDTO contactDTO, VcardDTO vcardDTO, Bitmap bitmap) {
        this.contactDTO = contactDTO;
        this.vcardDTO = vcardDTO;
        this.bitmap = bitmap;
    }
}
