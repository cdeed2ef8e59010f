package com.evrizo.mobile.android.conference;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * A person picked for a meeting, conference or chat: a directory contact, a contact of the phone
 * (localContact) or a typed phone number or e-mail address. It is the conference participant the
 * engine takes, with what the pickers show besides.
 */
public class Participant extends com.evrizo.engine.sdk.conference.Participant implements Parcelable {

    private String displayName;
    private String company;
    private boolean collaboration;
    private boolean localContact;
    private boolean showDetailsWithName;

    public Participant() {
    }

    /**
     * A copy of a conference participant of the engine.
     */
    public Participant(com.evrizo.engine.sdk.conference.Participant participant) {
        setId(participant.getId());
        setFirstName(participant.getFirstName());
        setLastName(participant.getLastName());
        setEmail(participant.getEmail());
        setMobilePhone(participant.getMobilePhone());
        setBusinessPhone(participant.getBusinessPhone());
    }

    protected Participant(Parcel in) {
        super(in);
        displayName = in.readString();
        company = in.readString();
        collaboration = in.readInt() == 1;
        localContact = in.readInt() == 1;
        showDetailsWithName = in.readInt() == 1;
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest);
        dest.writeString(displayName);
        dest.writeString(company);
        dest.writeInt(collaboration ? 1 : 0);
        dest.writeInt(localContact ? 1 : 0);
        dest.writeInt(showDetailsWithName ? 1 : 0);
    }

    /**
     * The name as the participant's fields give it: first and last name, else the e-mail address,
     * the phone numbers or the id.
     */
    public static String resolveDisplayName(Participant participant) {
        return participant.nameFromFields();
    }

    private String nameFromFields() {
        return super.getDisplayName();
    }

    /**
     * The name set for display, or else the one the fields give.
     */
    @Override
    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? nameFromFields() : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isCollaboration() {
        return collaboration;
    }

    public void setCollaboration(boolean collaboration) {
        this.collaboration = collaboration;
    }

    public boolean isLocalContact() {
        return localContact;
    }

    public void setLocalContact(boolean localContact) {
        this.localContact = localContact;
    }

    public boolean isShowDetailsWithName() {
        return showDetailsWithName;
    }

    public void setShowDetailsWithName(boolean showDetailsWithName) {
        this.showDetailsWithName = showDetailsWithName;
    }

    /**
     * Two participants are the same person when id, names, e-mail address and numbers agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Participant)) {
            return false;
        }
        Participant other = (Participant) o;
        return Objects.equals(getId(), other.getId()) && Objects.equals(getFirstName(), other.getFirstName())
                && Objects.equals(getLastName(), other.getLastName()) && Objects.equals(getEmail(), other.getEmail())
                && Objects.equals(getMobilePhone(), other.getMobilePhone())
                && Objects.equals(getBusinessPhone(), other.getBusinessPhone());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getFirstName(), getLastName(), getEmail(), getMobilePhone(), getBusinessPhone());
    }

    /**
     * The first and last name as one token of the participant field, its spaces written as the
     * "_SPACE_" marker that the field's chips parse and show as spaces.
     */
    @Override
    public String toString() {
        return ((getFirstName() == null ? "" : getFirstName()) + " " + (getLastName() == null ? "" : getLastName())).replace(" ", "_SPACE_");
    }
}
