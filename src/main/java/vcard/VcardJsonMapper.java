/*
 * Turns one contact's parsed vCard JSON into ContentValues rows, each starting with cid and a
 * numeric row type. The name, organisation and note builders read the root object, while the
 * phone, email and address builders read one entry object each. Every string read goes through
 * text, which maps missing, JSON null and empty values to null. kinds flattens the several shapes
 * of a type field into one comma-joined string.
 */
package vcard;

import android.content.ContentValues;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the parts of a vCard's JSON "Description" (as VcardDTO writes it) to rows of
 * ContactsProvider's vCard table for the contact cid. Each builder returns null when the part has
 * nothing to store. Row types and columns are those database.DatabaseHelper describes.
 */
public class VcardJsonMapper {

    public static final String PHONE_KEY = "TEL";
    public static final String EMAIL_KEY = "EMAIL";
    public static final String ADDRESS_KEY = "ADR";
    private static final String NAME_KEY = "N";
    private static final String FULL_NAME_KEY = "FN";
    private static final String ORG_KEY = "ORG";
    private static final String NOTE_KEY = "NOTE";

    private static final int TYPE_NAME = 1;
    private static final int TYPE_EMAIL = 3;
    private static final int TYPE_PHONE = 7;
    private static final int TYPE_NOTE = 15;
    private static final int TYPE_ORG = 100;
    private static final int TYPE_ADDRESS = 101;

    private VcardJsonMapper() {
    }

    public static ContentValues buildNameValues(JSONObject root, String cid) {
        JSONObject name = root.optJSONObject(NAME_KEY);
        String given = name == null ? null : text(name, "Given");
        String family = name == null ? null : text(name, "Family");
        String full = text(root, FULL_NAME_KEY);
        // A name row is written if any of the three parts is present; absent parts go in as null
        // columns, e.g. only FN "Ann Lee" gives data1 and data2 null and data3 "Ann Lee".
        if (given == null && family == null && full == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_NAME);
        values.put("data1", given);
        values.put("data2", family);
        values.put("data3", full);
        return values;
    }

    public static ContentValues buildOrgValues(JSONObject root, String cid) {
        JSONObject org = root.optJSONObject(ORG_KEY);
        // optJSONObject gives null when ORG is missing or not an object, so a plain string ORG
        // yields no row.
        if (org == null) {
            return null;
        }
        String name = text(org, "Orgname");
        String unit = text(org, "Orgunit");
        if (name == null && unit == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_ORG);
        values.put("data1", name);
        values.put("data2", unit);
        return values;
    }

    /**
     * data2 holds the phone's kinds joined by commas, e.g. "cell" or "work,fax".
     */
    public static ContentValues buildPhoneValues(JSONObject phone, String cid) {
        // An entry without a usable value yields no row, even if it has a type.
        String number = text(phone, "value");
        if (number == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_PHONE);
        values.put("data1", number);
        values.put("data2", kinds(phone.opt("type")));
        return values;
    }

    public static ContentValues buildEmailValues(JSONObject email, String cid) {
        String address = text(email, "value");
        if (address == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_EMAIL);
        values.put("data1", address);
        values.put("data2", kinds(email.opt("type")));
        return values;
    }

    public static ContentValues buildNoteValues(JSONObject root, String cid) {
        String note = text(root, NOTE_KEY);
        if (note == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_NOTE);
        values.put("data1", note);
        return values;
    }

    public static ContentValues buildAddressValues(JSONObject address, String cid) {
        String street = text(address, "Street");
        String locality = text(address, "Locality");
        String postalCode = text(address, "Pcode");
        String country = text(address, "Country");
        // Only the four address parts decide; a type alone gives no row, and data5 holds the kinds
        // as for phones.
        if (street == null && locality == null && postalCode == null && country == null) {
            return null;
        }
        ContentValues values = row(cid, TYPE_ADDRESS);
        values.put("data1", street);
        values.put("data2", locality);
        values.put("data3", postalCode);
        values.put("data4", country);
        values.put("data5", kinds(address.opt("type")));
        return values;
    }

    /**
     * Every row starts with the contact key and its row type; the builders then fill the dataN
     * columns.
     */
    private static ContentValues row(String cid, int type) {
        ContentValues values = new ContentValues();
        values.put("cid", cid);
        values.put("type", type);
        return values;
    }

    /**
     * The value under key, or null when it is missing, null or empty.
     */
    private static String text(JSONObject json, String key) {
        // has and isNull together catch both a missing key and JSON null; Android's optString
        // alone would turn JSON null into the text "null". Numbers come back as their text, e.g. 5
        // gives "5".
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * A kind is a string, an object {"resource": kind} or an array of either.
     */
    private static String kinds(Object type) {
        if (type instanceof JSONArray) {
            JSONArray array = (JSONArray) type;
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                // Recursive, so each element may be a string, an object with resource or a nested
                // array. Unusable elements are skipped without leaving a stray comma, e.g.
                // ["work", {"resource":"fax"}, ""] gives "work,fax".
                String kind = kinds(array.opt(i));
                if (kind != null) {
                    if (joined.length() > 0) {
                        joined.append(',');
                    }
                    joined.append(kind);
                }
            }
            // An array with no usable kind, including an empty one, gives null rather than "".
            return joined.length() > 0 ? joined.toString() : null;
        }
        if (type instanceof JSONObject) {
            return text((JSONObject) type, "resource");
        }
        // Any other value, such as a number or null, gives null.
        if (type instanceof String && !TextUtils.isEmpty((String) type)) {
            return (String) type;
        }
        return null;
    }
}
