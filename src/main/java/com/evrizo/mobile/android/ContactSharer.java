package com.evrizo.mobile.android;

import android.content.Context;

import app.contacts.ContactInfoLoader;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import logging.Logger2;

/**
 * Shares a directory contact given by its id: loads the contact with its vCard and hands both to
 * ShareHelper, which builds the vCard text and opens the share sheet.
 */
public class ContactSharer {

    private static final String TAG = "ContactSharer";
    private static ContactSharer instance;
    private final Context context;

    private ContactSharer(Context context) {
        this.context = context;
    }

    public static synchronized ContactSharer getInstance(Context context) {
        if (instance == null) {
            instance = new ContactSharer(context.getApplicationContext());
        }
        return instance;
    }

    public void shareContact(String contactId) {
        ContactInfoLoader.loadContactWithVcard(context, contactId, false)
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> ShareHelper.getInstance(context).shareContact(info.contactDTO, info.vcardDTO, null),
                        error -> Logger2.error(TAG, "Contact " + contactId + " could not be loaded for sharing"));
    }
}
