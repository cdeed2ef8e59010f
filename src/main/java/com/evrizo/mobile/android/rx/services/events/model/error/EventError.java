/*
 * Gson-mapped error payload that groups field errors, warnings and a generated id, and can pass
 * through an Android Parcel. Gson fills it through the no-args constructor, so either list stays
 * null when its key is absent from the JSON. writeToParcel writes both lists and then the id, and
 * the protected constructor reads them back in that same order.
 */
package com.evrizo.mobile.android.rx.services.events.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import util.ToStringHelper;

public class EventError
    implements Parcelable
{

    @SerializedName("field")
    @Expose
    private List<Field> field = null;
    @SerializedName("warning")
    @Expose
    private List<Warning> warning = null;
    @SerializedName("generated-id")
    @Expose
    private String generatedId;

    public static final Creator<EventError> CREATOR = new Creator<EventError>() {
        @Override
        public EventError createFromParcel(Parcel in) {
            return new EventError(in);
        }

        @Override
        public EventError[] newArray(int size) {
            return new EventError[size];
        }
    };

    /** No args constructor for use in serialization */
    public EventError() {
    }

    @Override
    public String toString() {
        return new ToStringHelper(this)
                .add("field", field)
                .add("warning", warning)
                .add("generatedId", generatedId)
                .toString();
    }

    /**
     * Creates fresh lists for readList to fill. It must read field, warning and then generatedId,
     * the order writeToParcel writes them, or values land in the wrong members.
     */
    protected EventError(Parcel in) {
        field = new ArrayList<>();
        in.readList(field, Field.class.getClassLoader());
        warning = new ArrayList<>();
        in.readList(warning, Warning.class.getClassLoader());
        generatedId = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(field);
        dest.writeList(warning);
        dest.writeValue(generatedId);
    }
}
