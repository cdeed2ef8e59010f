/*
 * Gson wrapper for a list of contacts under the "contact" key plus a "query" string; the list
 * starts empty, but setContact can replace it with any list, null included.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ContactsDTO {


    @SerializedName("contact")
    private List<ContactDTO> contact = new ArrayList<>();
    @SerializedName("query")
    private String query;

    public List<ContactDTO> getContact() {
        return contact;
    }

    public String getQuery() {
        return query;
    }

    public void setContact(List<ContactDTO> contact) {
        this.contact = contact;
    }
}
