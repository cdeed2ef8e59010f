/*
 * Holds the contact fields of one conference member and converts them to and from the engine's
 * native participant and an Android Parcel. The Parcel constructor and writeToParcel must use the
 * same field order, and ConferenceImpl relies on that order to embed the organizer and
 * participants in its own parcel.
 */
package com.evrizo.engine.sdk.conference;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * A participant, or the organizer, of a conference.
 */
public class Participant {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String mobilePhone;
    private String businessPhone;

    public Participant() {
    }

    public Participant(com.evrizo.engine.Conference.Participant participant) {
        id = participant.getId();
        firstName = participant.getFirstName();
        lastName = participant.getLastName();
        email = participant.getEmail();
        mobilePhone = participant.getMobilePhone();
        businessPhone = participant.getBusinessPhone();
    }

    /**
     * Reads the six strings in the order writeToParcel wrote them. Changing one method without the
     * other misaligns every later field, including the rest of an enclosing conference parcel.
     */
    public Participant(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        mobilePhone = in.readString();
        businessPhone = in.readString();
    }

    /**
     * Null fields are written too; Parcel.writeString accepts null and readString returns it.
     */
    public void writeToParcel(Parcel dest) {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(mobilePhone);
        dest.writeString(businessPhone);
    }

    /**
     * Copies this participant into a native one.
     */
    public void copyTo(com.evrizo.engine.Conference.Participant participant) {
        // Null and empty fields both reach the native side as an empty string, so this method
        // never passes null to a native setter.
        participant.setId(TextUtils.isEmpty(id) ? "" : id);
        participant.setFirstName(TextUtils.isEmpty(firstName) ? "" : firstName);
        participant.setLastName(TextUtils.isEmpty(lastName) ? "" : lastName);
        participant.setEmail(TextUtils.isEmpty(email) ? "" : email);
        participant.setMobilePhone(TextUtils.isEmpty(mobilePhone) ? "" : mobilePhone);
        participant.setBusinessPhone(TextUtils.isEmpty(businessPhone) ? "" : businessPhone);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * First and last name; without them the e-mail address, then the phone numbers, then the id.
     */
    public String getDisplayName() {
        // Missing names count as empty and the joined result is trimmed. A first name with a null
        // last name gives just the first name. Neither name gives an empty string, and the loop
        // then moves on to the e-mail address.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        for (String candidate : new String[] {name, email, mobilePhone, businessPhone, id}) {
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        // Reached only when every field is null or empty.
        return "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String toString() {
        return "Participant{id='" + id + "', firstName='" + firstName + "', lastName='" + lastName + "', email='" + email
                + "', mobilePhone='" + mobilePhone + "', businessPhone='" + businessPhone + "'}";
    }
}
