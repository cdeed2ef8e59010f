package com.evrizo.mobile.android;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.rx.services.contacts.model.FieldsDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;

import network.RequestQueueHolder;
import network.TextRequest;

/**
 * The user's own directory fields: GET {user info url}/fields lists them as
 * {"field": [{id, label, editable, currentValue, requestedValue}]}, PUT .../fields/{id} with
 * {"requestedValue": value} asks for a change, which stays pending (requestedValue) until it is
 * approved, and replies with the fields as they then stand.
 * A field becomes a DirectoryField with its current value as prefix and a pending value as phone
 * number; only editable fields are searchable, i.e. offered for editing.
 */
public class DirectoryManager {

    private static DirectoryManager instance;

    private final Gson gson = new Gson();

    private DirectoryManager() {
    }

    public static synchronized DirectoryManager getInstance() {
        if (instance == null) {
            instance = new DirectoryManager();
        }
        return instance;
    }

    public void fetchFields(final DirectoryListener listener) {
        send(Request.Method.GET, fieldsUri(), null, listener);
    }

    public void updateField(String fieldId, String value, final DirectoryListener listener) {
        Uri uri = fieldsUri();
        String body = null;
        if (uri != null) {
            uri = uri.buildUpon().appendPath(fieldId).build();
            body = gson.toJson(Collections.singletonMap("requestedValue", value));
        }
        send(Request.Method.PUT, uri, body, listener);
    }

    private Uri fieldsUri() {
        Uri uri = ContactsUris.getUserInfoUrl();
        return uri != null ? uri.buildUpon().appendPath("fields").build() : null;
    }

    private void send(int method, Uri uri, String body, final DirectoryListener listener) {
        if (uri == null) {
            listener.onStatus(0, "not signed in");
            return;
        }
        RequestQueueHolder.getInstance(EvrizoApplication.getInstance()).add(new TextRequest(method,
                uri.toString(), body, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<DirectoryField> fields;
                try {
                    fields = toDirectoryFields(response);
                } catch (JsonSyntaxException e) {
                    listener.onStatus(0, e.getMessage());
                    return;
                }
                listener.onDirectoryLoaded(fields);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                listener.onStatus(status, RequestQueueHolder.getErrorMessage(error));
            }
        }));
    }

    private ArrayList<DirectoryField> toDirectoryFields(String response) {
        ArrayList<DirectoryField> fields = new ArrayList<>();
        FieldsDTO dto = TextUtils.isEmpty(response) ? null : gson.fromJson(response, FieldsDTO.class);
        if (dto == null || dto.field == null) {
            return fields;
        }
        for (FieldsDTO.FieldDTO f : dto.field) {
            DirectoryField field = new DirectoryField(f.id, f.label);
            field.setPrefix(f.currentValue);
            field.setPhoneNumber(f.requestedValue);
            field.setSearchable(f.editable);
            fields.add(field);
        }
        return fields;
    }
}
