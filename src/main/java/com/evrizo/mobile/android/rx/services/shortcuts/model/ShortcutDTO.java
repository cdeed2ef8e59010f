/*
 * Presence shortcut model that Gson exchanges as JSON and Android passes between components as a
 * Parcel. Raw JSON values are stored as strings and flags, and the availability, diversion and
 * duration accessors convert between them and enums. A new instance gets a random UUID id. Gson
 * also calls the no-args constructor, so that id survives only when the JSON has no id key.
 * diversionMode is not parcelled, and the diversion getter derives its answer from
 * applyDiversionNumber and the phone number instead.
 */
package com.evrizo.mobile.android.rx.services.shortcuts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShortcutDTO implements Parcelable {

    @SerializedName("id")
    @Expose
    String id;
    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("activityId")
    @Expose
    String activityId;
    @SerializedName("available")
    @Expose
    boolean available;
    @SerializedName("durationType")
    @Expose
    String durationType;
    @SerializedName("durationMinutes")
    @Expose
    long durationMinutes;
    @SerializedName("order")
    @Expose
    int order;
    @SerializedName("imageId")
    @Expose
    String imageId;
    @SerializedName("diversionPhoneNumber")
    @Expose
    String diversionPhoneNumber;
    @SerializedName("applyDiversionNumber")
    @Expose
    boolean applyDiversionNumber;

    /**
     * Has no SerializedName, so toJson writes it under its member name. It is not written to the
     * Parcel, so a parcelled copy has it null.
     */
    ShortcutActivityDiversionMode diversionMode;

    public ShortcutDTO() {
        setId(UUID.randomUUID().toString());
    }

    public ShortcutAvailability getAvailability() {
        if (available)
            return ShortcutAvailability.Available;
        else
            return ShortcutAvailability.DoNotDisturb;
    }

    /**
     * Example: applyDiversionNumber true with an empty or null number gives ClearDiversion. True
     * with a number gives SetDiversion. False gives DoNotChangeDiversion whatever the number
     * holds.
     */
    public ShortcutActivityDiversionMode getActivityDiversionMode() {
        if (isApplyDiversionNumber())
            if (TextUtils.isEmpty(diversionPhoneNumber))
                return ShortcutActivityDiversionMode.ClearDiversion;
            else
                return ShortcutActivityDiversionMode.SetDiversion;
        else
            return ShortcutActivityDiversionMode.DoNotChangeDiversion;
    }

    /**
     * Any string other than the three known ones, null included, falls back to NoEndTime, so an
     * unknown stored value never makes this return null.
     */
    public DurationType getDurationType() {
        if ("MINUTES".equals(durationType)) {
            return DurationType.Minutes;
        } else if ("UNTIL_NEXT_WORKING_DAY".equals(durationType)) {
            return DurationType.UntilNextWorkingDay;
        }else if ("NO_END_TIME".equals(durationType)) {
             return DurationType.NoEndTime;
        }else {
            return DurationType.NoEndTime;
        }
    }

    /**
     * Any value other than Available, null included, stores false, which getAvailability reads
     * back as DoNotDisturb.
     */
    public void setAvailability(ShortcutAvailability availability) {
        if (availability == ShortcutAvailability.Available)
            available = true;
        else
            available = false;
    }

    /**
     * diversionMode must not be null: the field is set first, and then the switch on a null enum
     * throws NullPointerException. ClearDiversion only sets the flag, so getActivityDiversionMode
     * reports ClearDiversion only while diversionPhoneNumber is empty.
     */
    public void setDiversionMode(ShortcutActivityDiversionMode diversionMode) {
        this.diversionMode = diversionMode;
        switch (diversionMode) {
            case SetDiversion:
            case ClearDiversion:
                applyDiversionNumber = true;
                break;
            case DoNotChangeDiversion:
                applyDiversionNumber = false;
                break;
        }
    }

    public String toJson() {
        return toJson(false);
    }

    /**
     * true turns off HTML escaping; both branches write null fields as null.
     */
    public String toJson(boolean disableHtmlEscaping) {
        Gson gson;
        // With escaping off, characters such as <, >, & and = stay literal instead of becoming
        // unicode escapes.
        if (disableHtmlEscaping)
            gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        else
            gson = new GsonBuilder().serializeNulls().create();

        return gson.toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(activityId);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeString(durationType);
        dest.writeLong(durationMinutes);
        dest.writeInt(order);
        dest.writeString(imageId);
        dest.writeString(diversionPhoneNumber);
        dest.writeByte((byte) (applyDiversionNumber ? 1 : 0));
    }

    /**
     * Reads the id from the Parcel instead of generating a UUID, so a copy keeps the original id.
     */
    protected ShortcutDTO(Parcel in) {
        id = in.readString();
        name = in.readString();
        activityId = in.readString();
        available = in.readByte() != 0;
        durationType = in.readString();
        durationMinutes = in.readLong();
        order = in.readInt();
        imageId = in.readString();
        diversionPhoneNumber = in.readString();
        applyDiversionNumber = in.readByte() != 0;
    }

    public static final Creator<ShortcutDTO> CREATOR = new Creator<ShortcutDTO>() {
        @Override
        public ShortcutDTO createFromParcel(Parcel in) {
            return new ShortcutDTO(in);
        }

        @Override
        public ShortcutDTO[] newArray(int size) {
            return new ShortcutDTO[size];
        }
    };

    public String getActivityId() {
        return activityId;
    }

    public String getDiversionPhoneNumber() {
        return diversionPhoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getDurationMinutes() {
        return durationMinutes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageId() {
        return imageId;
    }

    public boolean isApplyDiversionNumber() {
        return applyDiversionNumber;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setDiversionPhoneNumber(String diversionPhoneNumber) {
        this.diversionPhoneNumber = diversionPhoneNumber;
    }

    public void setDurationMinutes(long durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    /**
     * getDurationType recognises only MINUTES, UNTIL_NEXT_WORKING_DAY and NO_END_TIME. A type
     * stored here reads back as itself only if its toString yields one of those strings.
     */
    public void setDurationType(DurationType durationType) {
        this.durationType = durationType.toString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints the raw available flag as availability and leaves activityDiversionMode blank.
        // The in-memory diversionMode is not included.
        return "ShortcutImpl{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", activityId=" + activityId +
                ", duration=" + durationType +
                ", order='" + order + '\'' +
                ", imageId='" + imageId + '\'' +
                ", durationMinutes='" + durationMinutes + '\'' +
                ", availability=" + available +
                ", activityDiversionMode=" + "" +
                ", diversionNumber=" + diversionPhoneNumber +
                '}';
    }
}
