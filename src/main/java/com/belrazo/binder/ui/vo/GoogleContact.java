package com.belrazo.binder.ui.vo;

/** A contact from the user's Google account as the chat screens list it: a name and an e-mail address. */
public class GoogleContact {

    private final String name;
    private final String email;

    public GoogleContact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
