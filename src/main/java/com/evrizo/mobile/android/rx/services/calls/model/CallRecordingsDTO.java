/*
 * Wraps the list found under the "callRecordings" JSON key and parcels it as a list whose elements
 * each write and read themselves as CallRecordingDTO.
 */
package com.evrizo.mobile.android.rx.services.calls.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CallRecordingsDTO implements Parcelable {
    public static final Creator<CallRecordingsDTO> CREATOR = new Creator<CallRecordingsDTO>() {
        public CallRecordingsDTO createFromParcel(Parcel in) {
            return new CallRecordingsDTO(in);
        }

        public CallRecordingsDTO[] newArray(int size) {
            return new CallRecordingsDTO[size];
        }
    };
    @SerializedName("callRecordings")
    private List<CallRecordingDTO> callRecordings = null;

    protected CallRecordingsDTO(Parcel in) {
        // Passing CallRecordingDTO's class loader lets readArrayList find that class's CREATOR for
        // each element.
        this.callRecordings = in.readArrayList(CallRecordingDTO.class.getClassLoader());
    }

    public CallRecordingsDTO() {
    }

    public List<CallRecordingDTO> getCallRecordings() {
        return this.callRecordings;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element with writeValue, which parcels each CallRecordingDTO
        // through its own writeToParcel.
        dest.writeList(this.callRecordings);
    }
}
