/*
 * Gson-mapped description of one warning, with the same four string members as Field: field name,
 * code, description and name. It round-trips through an Android Parcel: writeToParcel writes the
 * values and the protected constructor reads them back.
 */
package com.evrizo.mobile.android.rx.services.events.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import util.ToStringHelper;

public class Warning
    implements Parcelable
{

    @Expose
    @SerializedName("fieldName")
    private String fieldName;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("name")
    private String name;

    public static final Creator<Warning> CREATOR = new Creator<Warning>() {
        @Override
        public Warning createFromParcel(Parcel in) {
            return new Warning(in);
        }

        @Override
        public Warning[] newArray(int size) {
            return new Warning[size];
        }
    };

    /** No args constructor for use in serialization */
    public Warning() {
    }

    @Override
    public String toString() {
        return new ToStringHelper(this)
                .add("fieldName", fieldName)
                .add("code", code)
                .add("description", description)
                .add("name", name)
                .toString();
    }


    /**
     * The read order must match the write order in writeToParcel. Each readValue cast expects a
     * String or null at that position.
     */
    protected Warning(Parcel in) {
        fieldName = (String) in.readValue(String.class.getClassLoader());
        code = (String) in.readValue(String.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each entry with its type, so a null member is written as a null marker
        // and reads back as null. Adding a member means adding it at the same position on both
        // sides.
        dest.writeValue(fieldName);
        dest.writeValue(code);
        dest.writeValue(description);
        dest.writeValue(name);
    }
}
