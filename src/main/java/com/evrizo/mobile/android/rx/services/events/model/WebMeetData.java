/*
 * Carries a single meeting identifier, read from the JSON key id into the field meet_id, and moves
 * it through Parcels as one string.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WebMeetData implements Parcelable {

    @SerializedName("id")
    public String meet_id;

    public WebMeetData() {
    }

    public WebMeetData(String meet_id) {
        this.meet_id = meet_id;
    }

    public String getMeetId() {
        return meet_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "WebMeetData{" +
                "meet_id='" + meet_id + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back only this one string, so any added field must be
        // written and read in the same order in both places.
        dest.writeString(this.meet_id);
    }

    protected WebMeetData(Parcel in) {
        this.meet_id = in.readString();
    }

    public static final Parcelable.Creator<WebMeetData> CREATOR = new Parcelable.Creator<WebMeetData>() {
        @Override
        public WebMeetData createFromParcel(Parcel source) {
            return new WebMeetData(source);
        }

        @Override
        public WebMeetData[] newArray(int size) {
            return new WebMeetData[size];
        }
    };
}
