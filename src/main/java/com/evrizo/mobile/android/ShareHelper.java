/*
 * Builds a vCard 3.0 text for one contact and hands it to the system share sheet as extra text
 * under the vCard MIME type. One instance, created on first use, keeps an application context and
 * uses it for every share. shareContact assembles the card line by line from the contact, the
 * optional vcard and the optional photo, and telType and nullToEmpty format single values.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import java.io.ByteArrayOutputStream;

/**
 * Shares a contact of the list as a vCard text (name, organisation, numbers, e-mail and photo)
 * through the system share sheet.
 */
public class ShareHelper {

    private static ShareHelper instance;
    private final Context context;

    private ShareHelper(Context context) {
        this.context = context;
    }

    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept, reduced to its application context;
            // contexts passed by later callers are ignored.
            instance = new ShareHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The vCard is built from the row's contact and, when loaded, its vcard; the photo is added
     * when the row shows one.
     */
    public void shareContact(ContactDTO contact, VcardDTO vcard, Bitmap photo) {
        // Every line ends with CRLF, as vCard lines do, and the card is closed with END:VCARD
        // before it is sent.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        // N holds last name and first name separated by a semicolon, and a missing part becomes
        // empty, so a contact with only the first name Ann gives N:;Ann.
        card.append("N:").append(nullToEmpty(contact.getLastname())).append(';').append(nullToEmpty(contact.getFirstname())).append("\r\n");
        card.append("FN:").append(contact.getFullName()).append("\r\n");
        if (!TextUtils.isEmpty(contact.getCompany())) {
            card.append("ORG:").append(contact.getCompany()).append("\r\n");
        }
        boolean hasTel = false;
        if (vcard != null && vcard.getDescription().getTel() != null) {
            for (VcardDTO.Description.Tel tel : vcard.getDescription().getTel()) {
                card.append("TEL;TYPE=").append(telType(tel)).append(':').append(tel.getValue()).append("\r\n");
                hasTel = true;
            }
        }
        // The preferred number, typed WORK, is used only when the vcard gave no TEL line.
        if (!hasTel && !TextUtils.isEmpty(contact.getPreferredNumber())) {
            card.append("TEL;TYPE=WORK:").append(contact.getPreferredNumber()).append("\r\n");
        }
        if (vcard != null && vcard.getDescription().getEmail() != null && !TextUtils.isEmpty(vcard.getDescription().getEmail().getValue())) {
            card.append("EMAIL:").append(vcard.getDescription().getEmail().getValue()).append("\r\n");
        }
        if (photo != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The photo is compressed at JPEG quality 90 and Base64-encoded with NO_WRAP so the
            // whole image stays on the single PHOTO line.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            card.append("PHOTO;ENCODING=b;TYPE=JPEG:").append(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)).append("\r\n");
        }
        card.append("END:VCARD\r\n");

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/x-vcard");
        send.putExtra(Intent.EXTRA_SUBJECT, contact.getFullName());
        send.putExtra(Intent.EXTRA_TEXT, card.toString());
        Intent chooser = Intent.createChooser(send, contact.getFullName());
        // The chooser is started from the application context, which has no task of its own, so it
        // needs NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String telType(VcardDTO.Description.Tel tel) {
        // The checks run in this order, so a number flagged both cell and home becomes CELL, and
        // one with none of the three flags falls through to WORK.
        if (tel.hasCellType()) {
            return "CELL";
        } else if (tel.hasHomeType()) {
            return "HOME";
        } else if (tel.hasFaxType()) {
            return "FAX";
        }
        return "WORK";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
