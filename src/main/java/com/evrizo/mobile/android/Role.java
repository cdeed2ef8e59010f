/*
 * Holds a role's identifier and name and sends them through an Android Parcel. Each string is
 * written as a presence int, 0 or 1, followed by the string only when present, and the private
 * Parcel constructor reads the same two pairs in the same order.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

public class Role implements Parcelable{

    private String identifier = null;
    private String name = null;

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((identifier == null) ? 0 : 1);
        if (identifier != null) dest.writeString(identifier);

        dest.writeInt((name == null) ? 0 : 1);
        if (name != null) dest.writeString(name);
    }

    public Role(){}

    public Role(String argId, String argName) { identifier = argId; name = argName; }

    /**
     * A presence value other than 1 gives null, so a role with neither field is written and read
     * back as two zeros.
     */
    private Role(Parcel in) {

        if (in.readInt() == 1) identifier = in.readString();
        else identifier = null;

        if (in.readInt() == 1) name = in.readString();
        else name = null;
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        public Role createFromParcel(Parcel in) { return new Role(in); }
        public Role[] newArray(int size) { return new Role[size]; }
    };

    public int describeContents() { return 0; }

    public String getId() { return identifier; }
    public String getName() { return name; }

    public void setIdentifier(String argId) { identifier = argId; }
}
