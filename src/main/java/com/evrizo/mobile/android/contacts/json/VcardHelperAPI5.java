/*
 * Turns a contact's JSON vCard payload into one batch of content-provider operations and hands the
 * batch to a sync listener instead of applying it. The batch starts with a delete of the contact's
 * vCard rows. It continues with one insert per value set that VcardJsonMapper builds: name,
 * organisation, each phone, each email, note and each address. It ends with an update that stamps
 * the contact's vcardSync time. A null from the mapper adds no row, and a JSONException reports an
 * error and delivers nothing.
 */
package com.evrizo.mobile.android.contacts.json;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;

import vcard.VcardJsonMapper;
import vcard.VcardSyncHandler;
import vcard.VcardSyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VcardHelperAPI5 implements VcardSyncHandler {
    /**
     * The listener argument must be a VcardSyncListener, because the cast throws
     * ClassCastException before any work. originId is the last path segment of every URI built
     * here. On success the listener gets the whole list through onComplete, and on a JSONException
     * it gets onError. Example: a Description with a name, one phone object and an array of two
     * emails gives six operations when the mapper returns null for organisation and note and there
     * is no address key: delete, name, phone, two emails, update.
     */
    @Override
    public void sync(String json, String originId, Object listener) {
        VcardSyncListener cb = (VcardSyncListener) listener;
        // Operations run in list order when the batch is applied. The delete is therefore added
        // first, so it removes only the old rows and never the inserts that follow it.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Existing vCard rows for this contact are replaced by the parsed ones
        ops.add(ContentProviderOperation
                .newDelete(Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId)).build());
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object obj = tokener.nextValue();
            // The top-level value must be an object holding a Description object. If Description
            // is missing, getJSONObject throws JSONException, which goes to onError.
            JSONObject root=((JSONObject) obj).getJSONObject("Description");
            ContentValues values = VcardJsonMapper.buildNameValues(root, originId);
            // A null here only means no name row. The sync carries on with the remaining fields.
            if (values != null) {
                ops.add(ContentProviderOperation
                        .newInsert(
                                Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                        .withValues(values).build());
            }

            values = VcardJsonMapper.buildOrgValues(root, originId);
            if (values != null) {
                ops.add(ContentProviderOperation
                        .newInsert(
                                Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                        .withValues(values).build());
            }

            // Phone accepts either an array or a single object, and any other value type, such as
            // a string, is skipped without error. Every array element must be an object, or
            // getJSONObject throws and the whole sync fails. An array of two phone objects gives
            // two inserts.
            if (root.has(VcardJsonMapper.PHONE_KEY)) {
                Object phoneObj = root.get(VcardJsonMapper.PHONE_KEY);
                if (phoneObj instanceof JSONArray) {
                    JSONArray phones = (JSONArray) phoneObj;
                    for (int i = 0; i < phones.length(); i++) {
                        JSONObject phone = phones.getJSONObject(i);
                        values = VcardJsonMapper.buildPhoneValues(phone, originId);
                        if (values != null) {
                            ops.add(ContentProviderOperation
                                    .newInsert(
                                            Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                    .withValues(values).build());
                        }
                    }
                } else if (phoneObj instanceof JSONObject) {
                    JSONObject phone = (JSONObject) phoneObj;
                    values = VcardJsonMapper.buildPhoneValues(phone, originId);
                    if (values != null) {
                        ops.add(ContentProviderOperation
                                .newInsert(
                                        Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                .withValues(values).build());
                    }
                }
            }

            // Emails follow the same array-or-single-object rule as phones, including failure of
            // the whole sync on a non-object array element.
            if (root.has(VcardJsonMapper.EMAIL_KEY)) {
                Object emailObj = root.get(VcardJsonMapper.EMAIL_KEY);
                if (emailObj instanceof JSONArray) {
                    JSONArray emails = (JSONArray) emailObj;
                    for (int i = 0; i < emails.length(); i++) {
                        JSONObject email = emails.getJSONObject(i);
                        values = VcardJsonMapper.buildEmailValues(email, originId);
                        if (values != null) {
                            ops.add(ContentProviderOperation
                                    .newInsert(
                                            Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                    .withValues(values).build());
                        }
                    }
                } else if (emailObj instanceof JSONObject) {
                    JSONObject email = (JSONObject) emailObj;
                    values = VcardJsonMapper.buildEmailValues(email, originId);
                    if (values != null) {
                        ops.add(ContentProviderOperation
                                .newInsert(
                                        Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                .withValues(values).build());
                    }
                }
            }

            values = VcardJsonMapper.buildNoteValues(root, originId);
            if (values != null) {
                ops.add(ContentProviderOperation
                        .newInsert(
                                Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                        .withValues(values).build());
            }

            // Addresses come last; a malformed address entry stops the whole batch.
            if(root.has(VcardJsonMapper.ADDRESS_KEY)) {
                Object addressObj = root.get(VcardJsonMapper.ADDRESS_KEY);
                if (addressObj instanceof JSONArray) {
                    JSONArray addresses = (JSONArray) addressObj;
                    for (int i = 0; i < addresses.length(); i++) {
                        JSONObject address = addresses.getJSONObject(i);
                        if(address!=null){
                            values = VcardJsonMapper.buildAddressValues(address, originId);
                            if (values != null) {
                                ops.add(ContentProviderOperation
                                        .newInsert(
                                                Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                        .withValues(values).build());
                            }
                        }
                    }
                } else if (addressObj instanceof JSONObject) {
                    JSONObject address = (JSONObject) addressObj;
                    if(address!=null){
                        values = VcardJsonMapper.buildAddressValues(address, originId);
                        if (values != null) {
                            ops.add(ContentProviderOperation
                                    .newInsert(
                                            Uri.withAppendedPath(ContactsProvider.VCARD_URI, originId))
                                    .withValues(values).build());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // After onError, parsing stops and no batch is delivered, so the existing rows stay.
            cb.onError(e);
            e.printStackTrace();
            return;
        }

        // Mark the contact as synced
        ContentValues values = new ContentValues();
        // The value is wall-clock milliseconds. This update targets the contacts URI rather than
        // the vCard URI, so it changes the contact row itself and is queued after every vCard
        // insert.
        long ts = System.currentTimeMillis();
        values.put("vcardSync", ts);
        ops.add(ContentProviderOperation
                .newUpdate(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, originId))
                .withValues(values).build());
        // Runs once per sync call when parsing succeeded.
        cb.onComplete(ops);
    }
}
