/*
 * Holds a private contact's editable fields as public mutable fields, filled by the caller or by
 * the reading constructor, and turns them into JSON text in getContactJson. The reading
 * constructor resolves a lookup key or URI to an address book contact, reads its starred flag,
 * then walks all its data rows, copying the name, organisation, first e-mail, postal address and
 * every phone number. PhoneType maps the address book's phone kinds onto four vCard-style names.
 */
package contactsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.evrizo.mobile.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A private contact being edited: empty, or read from a contact of the phone's address book. Each
 * phone number is a JSON object {"phoneNumber", "type"} with type a PhoneType name.
 */
public class ContactEditModel {

    /** The kinds of a phone number, named as the vCard's TEL types. */
    public enum PhoneType {
        /**
         * Labels are string resources, resolved on each call with the given Context.
         */
        cell(R.string.detail_cell_title),
        work(R.string.detail_work_title),
        home(R.string.detail_home_title),
        fax(R.string.detail_fax_title);

        private final int label;

        PhoneType(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return context.getString(label);
        }

        /**
         * Only mobile, home and the two fax kinds get their own type; every other kind, including
         * work, main, other and custom, falls back to work.
         */
        static PhoneType fromPhoneKind(int kind) {
            switch (kind) {
                case Phone.TYPE_MOBILE:
                    return cell;
                case Phone.TYPE_HOME:
                    return home;
                case Phone.TYPE_FAX_HOME:
                case Phone.TYPE_FAX_WORK:
                    return fax;
                default:
                    return work;
            }
        }
    }

    public String firstName;
    public String lastName;
    public String organisation;
    public String department;
    public String email;
    public String street;
    public String postalCode;
    public String city;
    public String country;
    /**
     * Entries are JSON objects kept as they are; getContactJson copies them into the phoneNumbers
     * array unchanged.
     */
    public List<JSONObject> phoneNumbers = new ArrayList<>();
    public boolean favorite;
    public String contactStatus;

    public ContactEditModel() {
    }

    /**
     * Reads the address book contact with this lookup key; lookupUri, when it is a content URI,
     * names it instead.
     */
    public ContactEditModel(Context context, String lookup, Uri lookupUri) {
        ContentResolver resolver = context.getContentResolver();
        // A lookupUri that is null or not a content URI falls back to the lookup key;
        // lookupContact then resolves either one to the current contact URI or null.
        Uri uri = lookupUri != null && ContentResolver.SCHEME_CONTENT.equals(lookupUri.getScheme())
                ? lookupUri : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
        Uri contactUri = ContactsContract.Contacts.lookupContact(resolver, uri);
        // An unknown contact leaves every field at its default: null strings, no phones, not
        // favorite.
        if (contactUri == null) {
            return;
        }
        // The last segment of the resolved contact URI is the contact id used to select its data
        // rows.
        String contactId = contactUri.getLastPathSegment();

        Cursor contact = resolver.query(contactUri, new String[]{ContactsContract.Contacts.STARRED}, null, null, null);
        if (contact != null) {
            try {
                // No row, or a value other than 1, means not favorite.
                favorite = contact.moveToFirst() && contact.getInt(0) == 1;
            } finally {
                contact.close();
            }
        }

        // Every data row of the contact, across mime types. Later name, organisation and address
        // rows overwrite earlier ones, while phone rows accumulate.
        Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (data == null) {
            return;
        }
        try {
            while (data.moveToNext()) {
                String mimeType = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    firstName = value(data, StructuredName.GIVEN_NAME);
                    lastName = value(data, StructuredName.FAMILY_NAME);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    organisation = value(data, Organization.COMPANY);
                    department = value(data, Organization.DEPARTMENT);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only the first e-mail row is kept; later addresses are ignored.
                    if (email == null) {
                        email = value(data, Email.ADDRESS);
                    }
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    street = value(data, StructuredPostal.STREET);
                    postalCode = value(data, StructuredPostal.POSTCODE);
                    city = value(data, StructuredPostal.CITY);
                    country = value(data, StructuredPostal.COUNTRY);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    JSONObject phone = new JSONObject();
                    try {
                        // putOpt skips a null number, so the object may then hold only its type.
                        phone.putOpt("phoneNumber", value(data, Phone.NUMBER));
                        phone.put("type", PhoneType.fromPhoneKind(data.getInt(data.getColumnIndex(Phone.TYPE))).name());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The object is added even when building it stopped part way.
                    phoneNumbers.add(phone);
                }
            }
        } finally {
            data.close();
        }
    }

    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column the cursor lacks yields null instead of a failed read.
        return index == -1 ? null : cursor.getString(index);
    }

    /**
     * The contact as the personal contacts service takes it: firstname, lastname, company,
     * department, email, street, postalCode, city, country, phoneNumbers [{phoneNumber, type}],
     * favorite and, when set, contactStatus. Null fields are left out.
     */
    public String getContactJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("firstname", firstName);
            json.putOpt("lastname", lastName);
            json.putOpt("company", organisation);
            json.putOpt("department", department);
            json.putOpt("email", email);
            json.putOpt("street", street);
            json.putOpt("postalCode", postalCode);
            json.putOpt("city", city);
            json.putOpt("country", country);
            // Always written, as [] when there are no numbers; favorite below is likewise always
            // present.
            json.put("phoneNumbers", new JSONArray(phoneNumbers));
            json.put("favorite", favorite);
            json.putOpt("contactStatus", contactStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSONException the text holds only the keys put before it.
        return json.toString();
    }
}
