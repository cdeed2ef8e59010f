/*
 * Holds one event participant's identity and contact fields, filled from JSON through Gson key
 * names or rebuilt from an Android Parcel, and turns them into a display label. getDisplayName
 * picks the first non-empty source among name, phones, email and id. For the name cases only, it
 * asks appendContactInfo to add one contact in parentheses when showDetailsWithName is set.
 * writeToParcel and the Parcel constructor must handle the seven values in the same order. equals
 * and hashCode look only at the six string fields.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Participant of the Event
 */
public class EventParticipant implements Parcelable {

    /**
     * Android calls this to rebuild participants from a Parcel; each one goes through the
     * protected Parcel constructor, so that constructor's read order fixes the layout.
     */
    public static final Creator<EventParticipant> CREATOR = new Creator<EventParticipant>() {
        @Override
        public EventParticipant createFromParcel(Parcel in) {
            return new EventParticipant(in);
        }

        @Override
        public EventParticipant[] newArray(int size) {
            return new EventParticipant[size];
        }
    };

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("businessPhone")
    private String businessPhone;

    @Expose
    @SerializedName("mobilePhone")
    private String mobilePhone;


    /**
     * Display switch only: being transient keeps it out of Gson serialization, yet it still
     * travels through the Parcel as an int and is left out of equals and hashCode.
     */
    private transient boolean showDetailsWithName;

    /**
     * First, try to get a display name as <b>firstName lastName</b> if these exists, if not,
     * try to get a display name as <b>lastName</b> if these exists, if not,
     * as <b>businessPhone</b> or
     * <b>mobilePhone</b> or
     * <b>email<b/> or
     * <b>id<b/>
     * If it has additional details, show them with <b>email</b> or <b>business phone</b> or <b>mobile phone</b>
     *
     * @return display name.
     */
    public String getDisplayName() {
        String displayName;
        // Trace: firstName Ann, lastName Lee, showDetailsWithName true and only businessPhone B
        // set gives Ann Lee(B); with lastName empty it gives Ann(B); with the flag false it gives
        // Ann Lee.
        if (!TextUtils.isEmpty(getFirstName())) {
            displayName = getFirstName();
            if (!TextUtils.isEmpty(getLastName())) {
                displayName += " " + getLastName();
            }
            if (isShowDetailsWithName()) {
                displayName = appendContactInfo(displayName);
            }
        } else if (!TextUtils.isEmpty(getLastName())) {
            displayName = getLastName();
            if (isShowDetailsWithName()) {
                displayName = appendContactInfo(displayName);
            }
        } else if (!TextUtils.isEmpty(getBusinessPhone())) {
            displayName = getBusinessPhone();
        } else if (!TextUtils.isEmpty(getMobilePhone())) {
            displayName = getMobilePhone();
        } else if (!TextUtils.isEmpty(getEmail())) {
            displayName = getEmail();
        } else {
            // Reached only when every other field is null or empty; every occurrence of the fixed
            // suffix string is removed from the id, so the id x followed by that suffix becomes x.
            displayName = id;
            if (displayName.contains("@_collaboration.org")) {
                displayName = id.replace("@_collaboration.org", "");
            }
        }
        return displayName;
    }

    /**
     * Appends the first non-empty contact in the order email, business phone, mobile phone, in
     * parentheses with no space before them; if all three are empty the name comes back unchanged.
     */
    private String appendContactInfo(String name) {
        String result;
        if (!TextUtils.isEmpty(email)) {
            result = name + "(" + email + ")";
        } else if (!TextUtils.isEmpty(businessPhone)) {
            result = name + "(" + businessPhone + ")";
        } else if (!TextUtils.isEmpty(mobilePhone)) {
            result = name + "(" + mobilePhone + ")";
        } else {
            result = name;
        }
        return result;
    }

    /**
     * Parcelable interface
     */
    protected EventParticipant(Parcel other) {
        // Reads must mirror writeToParcel exactly: six nullable strings via readValue, then the
        // flag as an int where any non-zero value means true.
        id = (String) other.readValue(String.class.getClassLoader());
        firstName = (String) other.readValue(String.class.getClassLoader());
        lastName = (String) other.readValue(String.class.getClassLoader());
        email = (String) other.readValue(String.class.getClassLoader());
        businessPhone = (String) other.readValue(String.class.getClassLoader());
        mobilePhone = (String) other.readValue(String.class.getClassLoader());
        showDetailsWithName = other.readInt() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventParticipant that = (EventParticipant) o;

        // showDetailsWithName is not compared, matching hashCode, so two participants that differ
        // only in that flag are equal and hash alike.
        return Objects.equals(id, that.id) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(email, that.email) &&
                Objects.equals(businessPhone, that.businessPhone) &&
                Objects.equals(mobilePhone, that.mobilePhone);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: the six strings via writeValue, then the flag
        // encoded as 1 or 0.
        dest.writeValue(id);
        dest.writeValue(firstName);
        dest.writeValue(lastName);
        dest.writeValue(email);
        dest.writeValue(businessPhone);
        dest.writeValue(mobilePhone);
        dest.writeInt(showDetailsWithName ? 1 : 0);
    }

    /**
     * Copies the six string fields through the setters; showDetailsWithName is not copied, so the
     * new object starts with it false.
     */
    public EventParticipant(EventParticipant that) {
        setId(that.getId());
        setFirstName(that.getFirstName());
        setLastName(that.getLastName());
        setEmail(that.getEmail());
        setBusinessPhone(that.getBusinessPhone());
        setMobilePhone(that.getMobilePhone());
    }

    public EventParticipant() {
    }

    public EventParticipant(String id, String firstName, String lastName, String email, String businessPhone, String mobilePhone, boolean showDetailsWithName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.businessPhone = businessPhone;
        this.mobilePhone = mobilePhone;
        this.showDetailsWithName = showDetailsWithName;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isShowDetailsWithName() {
        return showDetailsWithName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Checks whether the participant has a name but no id.
     *
     * @param participant EventParticipant object.
     * @return true if participant has no id AND has names.
     */
    public static boolean isNamedWithoutId(EventParticipant participant) {
        // TextUtils.isEmpty treats null and empty strings alike, so an empty id counts as missing,
        // and either name being non-empty is enough.
        if (TextUtils.isEmpty(participant.getId())
                && (!TextUtils.isEmpty(participant.getFirstName()) || !TextUtils.isEmpty(participant.getLastName()))) {
            return true;
        }
        return false;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal participants always share a
        // hash code.
        return Objects.hash(id, firstName, lastName, email, businessPhone, mobilePhone);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setShowDetailsWithName(boolean showDetailsWithName) {
        this.showDetailsWithName = showDetailsWithName;
    }

    @Override
    public String toString() {
        return "EventParticipant{" +
                "id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", businessPhone='" + businessPhone + '\'' +
                ", mobilePhone='" + mobilePhone + '\'' +
                ", showDetailsWithName='" + showDetailsWithName + '\'' +
                '}';
    }
}
