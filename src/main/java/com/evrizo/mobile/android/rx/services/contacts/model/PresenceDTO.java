/*
 * Parcelable presence snapshot for a contact: availability and idle flags, an optional activity, a
 * capability list, role, note, status, line status and four access strings. Gson fills it from
 * JSON, and the Parcel constructor and writeToParcel carry it between Android components in one
 * fixed field order. ContactDTO reads the capabilities for its reachability checks and flattens
 * the rest into ContentValues. getActivity substitutes an empty ActivityDTO for a missing one, and
 * equals relies on this when comparing activities.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrizo.mobile.android.DateFormatter;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PresenceDTO implements Parcelable {

    @SerializedName("activityAccess")
    private String activityAccess;
    @SerializedName("futurePresenceAccess")
    private String futurePresenceAccess;
    @SerializedName("roleAccess")
    private String roleAccess;
    @SerializedName("noteAccess")
    private String noteAccess;
    @SerializedName("available")
    private boolean available;
    @SerializedName("idle")
    private boolean idle;
    @SerializedName("activity")
    private ActivityDTO activity;
    @SerializedName("capabilities")
    private List<String> capabilities;
    @SerializedName("note")
    private String note;
    @SerializedName("role")
    private String role;
    @SerializedName("status")
    private String status;
    @SerializedName("lineStatus")
    private String lineStatus;

    public PresenceDTO() {
    }

    /**
     * Never returns null: a missing activity yields a fresh ActivityDTO that is not stored, with
     * availability false and a null id and expiration, so callers can read it without a null
     * check.
     */
    public ActivityDTO getActivity() {
        if (activity == null) {
            return new ActivityDTO();
        }
        return activity;
    }

    /**
     * Compares every field, returning false at the first difference; strings use TextUtils.equals
     * so two nulls match. Activities are compared through ActivityDTO.equals and capability lists
     * through DateFormatter.listsEqual.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof PresenceDTO) {
            PresenceDTO presenceDTO = (PresenceDTO) o;
            if (available != presenceDTO.isAvailable()) {
                return false;
            }
            if (idle != presenceDTO.isIdle()) {
                return false;
            }
            if (!TextUtils.equals(activityAccess, presenceDTO.getActivityAccess())) {
                return false;
            }
            if (!TextUtils.equals(futurePresenceAccess, presenceDTO.getFuturePresenceAccess())) {
                return false;
            }
            if (!TextUtils.equals(noteAccess, presenceDTO.getNoteAccess())) {
                return false;
            }
            if (!TextUtils.equals(roleAccess, presenceDTO.getRoleAccess())) {
                return false;
            }
            // Activity is compared when either side has one. Both sides are read through
            // getActivity, which turns null into an empty ActivityDTO.
            if (activity != null || presenceDTO.activity != null) {
                if (!getActivity().equals(presenceDTO.getActivity())) {
                    return false;
                }
            }

            if (!TextUtils.equals(role, presenceDTO.getRole())) {
                return false;
            }

            if (!TextUtils.equals(note, presenceDTO.getNote())) {
                return false;
            }
            if (!TextUtils.equals(status, presenceDTO.getStatus())) {
                return false;
            }
            if (!TextUtils.equals(lineStatus, presenceDTO.getLineStatus())) {
                return false;
            }
            if (!DateFormatter.listsEqual(capabilities, presenceDTO.getCapabilities())) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Hashing on note alone stays consistent with equals, which requires equal notes; a null note
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return note != null ? note.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * May return null when the JSON had no capabilities; ContactDTO checks for null before each
     * use.
     */
    public List<String> getCapabilities() {
        return capabilities;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isIdle() {
        return idle;
    }

    public String getActivityAccess() {
        return activityAccess;
    }

    public String getFuturePresenceAccess() {
        return futurePresenceAccess;
    }

    public String getRoleAccess() {
        return roleAccess;
    }

    public String getNoteAccess() {
        return noteAccess;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    public String getLineStatus() {
        return lineStatus;
    }

    public String getNote() {
        return note;
    }

    /**
     * The write order differs from the field declaration order (noteAccess before roleAccess,
     * activity near the end) and must match the Parcel constructor exactly, since values are read
     * back by position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.activityAccess);
        parcel.writeString(this.futurePresenceAccess);
        parcel.writeString(this.noteAccess);
        parcel.writeString(this.roleAccess);
        parcel.writeByte((byte) (this.available ? 1 : 0));
        // writeStringList keeps a null list apart from an empty one, and createStringArrayList
        // reads it back as null.
        parcel.writeStringList(this.capabilities);
        parcel.writeByte((byte) (this.idle ? 1 : 0));
        parcel.writeString(this.role);
        parcel.writeString(this.note);
        // Writes the raw field rather than getActivity, so a missing activity is still null after
        // unparcelling.
        parcel.writeParcelable(this.activity, i);
        parcel.writeString(this.status);
        parcel.writeString(this.lineStatus);
    }

    protected PresenceDTO(Parcel in) {
        this.activityAccess = in.readString();
        this.futurePresenceAccess = in.readString();
        this.noteAccess = in.readString();
        this.roleAccess = in.readString();
        this.available = in.readByte() != 0;
        this.capabilities = in.createStringArrayList();
        this.idle = in.readByte() != 0;
        this.role = in.readString();
        this.note = in.readString();
        // The class loader lets the Parcel find ActivityDTO's CREATOR for the nested object.
        this.activity = in.readParcelable(ActivityDTO.class.getClassLoader());
        this.status = in.readString();
        this.lineStatus = in.readString();
    }

    public static final Creator<PresenceDTO> CREATOR = new Creator<PresenceDTO>() {
        @Override
        public PresenceDTO createFromParcel(Parcel parcel) {
            return new PresenceDTO(parcel);
        }

        @Override
        public PresenceDTO[] newArray(int i) {
            return new PresenceDTO[i];
        }
    };
}
