/*
 * Holds one call recording that Gson reads from JSON and that travels between Android components
 * as a Parcelable. The parcel constructor and writeToParcel must read and write the same fields in
 * the same order with matching types, so adding a field means changing both. equals compares every
 * field except the two durations, treating allowedActions as an unordered collection. hashCode
 * uses only id, which equal objects always share. CallReordingActions maps action strings to
 * constants.
 */
package com.evrizo.mobile.android.rx.services.calls.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CallRecordingDTO implements Parcelable {
    /**
     * Required by Parcelable, this delegates to the protected parcel constructor.
     */
    public static final Creator<CallRecordingDTO> CREATOR = new Creator<CallRecordingDTO>() {
        public CallRecordingDTO createFromParcel(Parcel in) {
            return new CallRecordingDTO(in);
        }

        public CallRecordingDTO[] newArray(int size) {
            return new CallRecordingDTO[size];
        }
    };
    @SerializedName("allowedActions")
    private List<String> allowedActions = null;
    @SerializedName("callId")
    private String callId;
    @SerializedName("calledNumber")
    private String calledNumber;
    @SerializedName("contactId")
    private String contactId;
    @SerializedName("deviceType")
    private String deviceType;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("duration")
    private int duration;
    @SerializedName("id")
    private String id;
    @SerializedName("isLocalDevice")
    private boolean isLocalDevice;
    @SerializedName("isPaused")
    private boolean isPaused;
    @SerializedName("isSaved")
    private boolean isSaved;
    @SerializedName("number")
    private String number;
    /**
     * duration and recordDuration are not compared in equals, so two recordings that differ only
     * in length compare equal.
     */
    @SerializedName("recordDuration")
    private int recordDuration;
    @SerializedName("mobileNumber")
    private String mobileNumber;

    public enum CallReordingActions {
        SAVE("SAVE"),
        DISCARD("DISCARD"),
        PAUSE("PAUSE"),
        RESUME("RESUME");
        
        private final String text;

        private CallReordingActions(String text) {
            this.text = text;
        }

        /**
         * valueOf matches the constant name exactly and is case sensitive, so "PAUSE" gives PAUSE
         * and "pause" gives null. A null text is not caught and throws NullPointerException.
         */
        public static CallReordingActions stringToEnum(String text) {
            try {
                return valueOf(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * The text always equals the constant's name, so toString output fed back through
         * stringToEnum returns the same constant.
         */
        public String toString() {
            return this.text;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: the list, five strings, an
     * int, a string, three flag bytes, a string, an int and a string. Any byte other than 0 counts
     * as true.
     */
    protected CallRecordingDTO(Parcel in) {
        // A list written as null by writeList reads back as null here.
        this.allowedActions = in.readArrayList(String.class.getClassLoader());
        this.callId = (String) in.readValue(String.class.getClassLoader());
        this.calledNumber = (String) in.readValue(String.class.getClassLoader());
        this.contactId = (String) in.readValue(String.class.getClassLoader());
        this.deviceType = (String) in.readValue(String.class.getClassLoader());
        this.displayName = (String) in.readValue(String.class.getClassLoader());
        this.duration = in.readInt();
        this.id = (String) in.readValue(String.class.getClassLoader());
        this.isLocalDevice = in.readByte() != (byte) 0;
        this.isPaused = in.readByte() != (byte) 0;
        this.isSaved = in.readByte() != (byte) 0;
        this.number = (String) in.readValue(String.class.getClassLoader());
        this.recordDuration = in.readInt();
        this.mobileNumber = (String) in.readValue(String.class.getClassLoader());
    }

    public boolean equals(Object o) {
        if (o instanceof CallRecordingDTO) {
            CallRecordingDTO dto = (CallRecordingDTO) o;
            if (!TextUtils.equals(this.id, dto.getId())) {
                return false;
            }
            if (!TextUtils.equals(this.callId, dto.getCallId())) {
                return false;
            }
            if (!TextUtils.equals(this.calledNumber, dto.getCalledNumber())) {
                return false;
            }
            if (!TextUtils.equals(this.contactId, dto.getContactId())) {
                return false;
            }
            if (!TextUtils.equals(this.deviceType, dto.getDeviceType())) {
                return false;
            }
            if (!TextUtils.equals(this.displayName, dto.getDisplayName())) {
                return false;
            }
            if (this.isLocalDevice != dto.isLocalDevice()) {
                return false;
            }
            if (this.isPaused != dto.isPaused()) {
                return false;
            }
            if (this.isSaved != dto.isSaved()) {
                return false;
            }
            if (!TextUtils.equals(this.number, dto.getNumber())) {
                return false;
            }
            if (!TextUtils.equals(this.mobileNumber, dto.getMobileNumber())) {
                return false;
            }
            // When both lists exist, temp keeps the other object's actions that this one also has,
            // and other keeps this object's actions that the other also has. All sizes must match,
            // so each element of one list must appear in the other. For example, [SAVE, PAUSE]
            // against [PAUSE, SAVE] gives sizes 2, 2, 2 and 2 and passes. [SAVE] against [SAVE,
            // PAUSE] gives temp size 1 against 2 and fails.
            if (this.allowedActions != null && dto.getAllowedActions() != null) {
                List<String> temp = new ArrayList(dto.getAllowedActions());
                temp.retainAll(this.allowedActions);
                List<String> other = new ArrayList(this.allowedActions);
                other.retainAll(dto.getAllowedActions());
                if (temp.size() != this.allowedActions.size() || temp.size() != dto.getAllowedActions().size() || other.size() != temp.size()) {
                    return false;
                }
            }
            // The result is true when both lists are null or both are non-null. It is false when
            // exactly one is null. For example, a null list on this side against a non-null list
            // on dto fails the outer test and returns false.
            if (this.allowedActions != null || dto.getAllowedActions() == null) {
                if (this.allowedActions == null || dto.getAllowedActions() != null) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Using only id keeps the contract, because equal objects pass TextUtils.equals on id, and
        // two null ids both hash to 0.
        return id != null ? id.hashCode() : 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.allowedActions);
        dest.writeValue(this.callId);
        dest.writeValue(this.calledNumber);
        dest.writeValue(this.contactId);
        dest.writeValue(this.deviceType);
        dest.writeValue(this.displayName);
        dest.writeInt(this.duration);
        dest.writeValue(this.id);
        // Each boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.isLocalDevice ? 1 : 0));
        dest.writeByte((byte) (this.isPaused ? 1 : 0));
        dest.writeByte((byte) (this.isSaved ? 1 : 0));
        dest.writeValue(this.number);
        dest.writeInt(this.recordDuration);
        dest.writeValue(this.mobileNumber);
    }

    /**
     * No-argument constructor for Gson and plain creation, leaving every field at its default.
     */
    public CallRecordingDTO() {
    }

    public List<String> getAllowedActions() {
        return this.allowedActions;
    }

    public String getCallId() {
        return this.callId;
    }

    public String getCalledNumber() {
        return this.calledNumber;
    }

    public String getContactId() {
        return this.contactId;
    }

    public int describeContents() {
        return 0;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getId() {
        return this.id;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }

    public String getNumber() {
        return this.number;
    }

    public int getRecordDuration() {
        return this.recordDuration;
    }

    public boolean isLocalDevice() {
        return this.isLocalDevice;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public boolean isSaved() {
        return this.isSaved;
    }

    /**
     * The list is stored by reference, not copied. Only some fields have setters, so callId,
     * calledNumber, contactId, number and mobileNumber are set only by Gson or the parcel
     * constructor.
     */
    public void setAllowedActions(List<String> allowedActions) {
        this.allowedActions = allowedActions;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocalDevice(boolean localDevice) {
        this.isLocalDevice = localDevice;
    }

    public void setPaused(boolean paused) {
        this.isPaused = paused;
    }

    public void setSaved(boolean saved) {
        this.isSaved = saved;
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }
}
