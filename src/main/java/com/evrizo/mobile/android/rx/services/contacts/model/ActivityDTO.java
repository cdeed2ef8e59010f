/*
 * Parcelable presence activity for a contact: an id, an availability flag and an expiration
 * string, filled by Gson from JSON and passed between Android components as a Parcel. Equality
 * covers all three fields, while hashing uses only the id.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ActivityDTO implements Parcelable {

    @SerializedName("available")
    private boolean available;
    @SerializedName("expiration")
    private String expiration;
    @SerializedName("id")
    private String id;

    public ActivityDTO() {
    }

    /**
     * Returns false at the first differing field; TextUtils.equals lets two null strings match.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ActivityDTO) {
            ActivityDTO activityDTO = (ActivityDTO) o;
            if (available != activityDTO.isAvailable()) {
                return false;
            }
            if (!TextUtils.equals(expiration, activityDTO.getExpiration())) {
                return false;
            }
            if (!TextUtils.equals(id, activityDTO.getId())) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Hashing on id alone keeps equals and hashCode consistent: equal objects share an id and so
     * share a hash; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order byte, string, string must match the Parcel constructor exactly, because a
     * Parcel is read back by position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (this.available ? 1 : 0));
        parcel.writeString(this.expiration);
        parcel.writeString(this.id);
    }

    protected ActivityDTO(Parcel in) {
        this.available = in.readByte() != 0;
        this.expiration = in.readString();
        this.id = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances, including when PresenceDTO reads its nested
     * activity with readParcelable.
     */
    public static final Creator<ActivityDTO> CREATOR = new Creator<ActivityDTO>() {
        @Override
        public ActivityDTO createFromParcel(Parcel parcel) {
            return new ActivityDTO(parcel);
        }

        @Override
        public ActivityDTO[] newArray(int i) {
            return new ActivityDTO[i];
        }
    };

    public String getId() {
        return id;
    }
}
