/*
 * Carries one directory field (identifier, label, prefix, phone number, email and searchable flag)
 * through an Android Parcel. Each nullable string is written as a presence int, 0 or 1, followed
 * by the string only when present. The private Parcel constructor reads the same sequence in the
 * same order, so both sides must change together.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryField implements Parcelable {

    private String prefix = null;
    private String identifier = null;
    private String label = null;
    private String phoneNumber = null;
    private String email = null;
    private boolean searchable = false;

    /**
     * The order is identifier, label, prefix, phoneNumber, email, then searchable. For example, a
     * field with only an identifier writes 1, the id, then 0, 0, 0, 0, with the last 0 for
     * searchable.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((identifier == null) ? 0 : 1);
        if (identifier != null) dest.writeString(identifier);

        dest.writeInt((label == null) ? 0 : 1);
        if (label != null) dest.writeString(label);

        dest.writeInt((prefix == null) ? 0 : 1);
        if (prefix != null) dest.writeString(prefix);

        dest.writeInt((phoneNumber == null) ? 0 : 1);
        if (phoneNumber != null) dest.writeString(phoneNumber);

        dest.writeInt((email == null) ? 0 : 1);
        if (email != null) dest.writeString(email);

        dest.writeInt((searchable) ? 1 : 0);

    }

    public DirectoryField() {}

    public DirectoryField(String argId, String argLabel) { identifier = argId; label = argLabel; }

    /**
     * Any presence value other than 1 gives null, and a searchable value other than 1 gives false.
     */
    private DirectoryField(Parcel in) {

        if (in.readInt() == 1) identifier = in.readString();
        else identifier = null;

        if (in.readInt() == 1) label = in.readString();
        else label = null;

        if (in.readInt() == 1) prefix = in.readString();
        else prefix = null;

        if (in.readInt() == 1) phoneNumber = in.readString();
        else phoneNumber = null;

        if (in.readInt() == 1) email = in.readString();
        else email = null;

        if (in.readInt() == 1) searchable = true;
        else searchable = false;

    }

    public static final Creator<DirectoryField> CREATOR = new Creator<DirectoryField>() {
        public DirectoryField createFromParcel(Parcel in) { return new DirectoryField(in); }
        public DirectoryField[] newArray(int size) { return new DirectoryField[size]; }
    };


    public String getPrefix() { return prefix; }
    public String getId() { return identifier; }

    public String getLabel() { return label; }

    public String getPhoneNumber() { return phoneNumber; }

    /**
     * True for an empty string as well; only null counts as absent.
     */
    public boolean hasPhoneNumber() { return phoneNumber != null; }

    public int describeContents() { return 0; }

    public boolean isSearchable() { return searchable; }

    public void setPrefix(String argPrefix) { prefix = argPrefix; }

    public void setSearchable(boolean argSearchable) { searchable = argSearchable; }

    public void setIdentifier(String argId) { identifier = argId; }

    public void setLabel(String argLabel) { label = argLabel; }

    public void setPhoneNumber(String argPhoneNumber) { phoneNumber = argPhoneNumber; }

}
