/*
 * Holds a status code and a nested WebMeetData, taken from the JSON keys code and data, and passes
 * both through Parcels, with the nested object written as its own Parcelable.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WebMeet implements Parcelable {

    @SerializedName("code")
    public String code;

    @SerializedName("data")
    public WebMeetData data;

    public WebMeet() {
    }

    /**
     * Leaves code null; only data is set.
     */
    public WebMeet(WebMeetData data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order code then data must match the Parcel constructor; a null data is written as
        // a null marker and read back as null by readParcelable.
        dest.writeString(this.code);
        dest.writeParcelable(this.data, flags);
    }

    protected WebMeet(Parcel in) {
        this.code = in.readString();
        // The WebMeetData class loader is what lets readParcelable find that type's CREATOR.
        this.data = in.readParcelable(WebMeetData.class.getClassLoader());
    }

    public static final Parcelable.Creator<WebMeet> CREATOR = new Parcelable.Creator<WebMeet>() {
        @Override
        public WebMeet createFromParcel(Parcel source) {
            return new WebMeet(source);
        }

        @Override
        public WebMeet[] newArray(int size) {
            return new WebMeet[size];
        }
    };

    @Override
    public String toString() {
        return "WebMeet{" +
                "code='" + code + '\'' +
                ", data=" + data +
                '}';
    }
}
