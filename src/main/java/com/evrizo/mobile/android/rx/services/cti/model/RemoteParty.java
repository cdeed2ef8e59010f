/*
 * Holds one party of a call, read from JSON through the Gson field names and passed between
 * Android components as a Parcelable. The parcel constructor and writeToParcel move the five
 * string fields in one fixed order. equals and hashCode both judge identity on four of those
 * fields and leave type out.
 */
package com.evrizo.mobile.android.rx.services.cti.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * equals checks with instanceof rather than getClass, so an instance of a subclass can compare
 * equal to a plain RemoteParty with the same four fields.
 */
public class RemoteParty implements Parcelable {
    @SerializedName("displayName")
    private String displayName;

    @SerializedName("telUri")
    private String telUri;

    @SerializedName("partyId")
    private String partyId;

    @SerializedName("type")
    private String type;

    @SerializedName("displayNumber")
    private String displayNumber;

    /**
     * Reads the values in the order writeToParcel wrote them: partyId, type, telUri, displayName,
     * displayNumber. Changing the order on one side alone shifts every later field.
     */
    public RemoteParty(Parcel in) {
        partyId = (String) in.readValue(String.class.getClassLoader());
        type = (String) in.readValue(String.class.getClassLoader());
        telUri = (String) in.readValue(String.class.getClassLoader());
        displayName = (String) in.readValue(String.class.getClassLoader());
        displayNumber = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if(!(o instanceof RemoteParty)) {
            return false;
        }

        RemoteParty that = (RemoteParty) o;
        // TextUtils.equals counts two nulls as equal, so two parties that both lack an id still
        // match when the other three fields agree.
        if(!TextUtils.equals(this.partyId, that.getPartyId())) {
            return false;
        }

        if(!TextUtils.equals(this.telUri, that.getTelUri())) {
            return false;
        }

        if(!TextUtils.equals(this.displayName, that.getDisplayName())) {
            return false;
        }

        if(!TextUtils.equals(this.displayNumber, that.getDisplayNumber())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields that equals compares, counting null as 0, so equal parties
        // always get the same hash; type is skipped here just as it is in equals.
        int result = partyId != null ? partyId.hashCode() : 0;
        result = 31 * result + (telUri != null ? telUri.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (displayNumber != null ? displayNumber.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(partyId);
        parcel.writeValue(type);
        parcel.writeValue(telUri);
        parcel.writeValue(displayName);
        parcel.writeValue(displayNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RemoteParty> CREATOR = new Creator<RemoteParty>() {
        @Override
        public RemoteParty createFromParcel(Parcel in) {
            return new RemoteParty(in);
        }

        @Override
        public RemoteParty[] newArray(int size) {
            return new RemoteParty[size];
        }
    };

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNumber() {
        return this.displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getPartyId() {
        return  this.partyId;
    }

    public String getTelUri() {
        return telUri;
    }

    public enum CallPartyType {
        USER_ID, FUNCTION_NUMBER_ID, CONTACT_ID, SERVICE_ID;
    }

}
