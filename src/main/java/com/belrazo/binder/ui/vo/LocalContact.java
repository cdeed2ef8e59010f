package com.belrazo.binder.ui.vo;

/**
 * A contact of the phone's address book as the chat screens list it: a name with an e-mail
 * address or a phone number.
 */
public class LocalContact {

    private final String name;
    private final String email;
    private final String phoneNum;

    public LocalContact(String name, String email, String phoneNum) {
        this.name = name;
        this.email = email;
        this.phoneNum = phoneNum;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
