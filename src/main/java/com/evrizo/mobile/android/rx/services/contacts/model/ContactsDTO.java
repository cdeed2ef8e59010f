package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import w8.c_2;

public class ContactsDTO {


    /**
     * Starts empty, but setContact can replace it with any list, including null.
     */
    @c_2("contact")
    private List<ContactDTO> contact = new ArrayList<>();
    @c_2("query")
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
