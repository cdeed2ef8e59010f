/*
 * Parcelable contact record filled by Gson from JSON, with an optional nested PresenceDTO carrying
 * capabilities, activity, role and note. isReachable and supportsSms read the capability strings
 * in that presence to decide what a contact can be sent, and toContentValues flattens the contact
 * and its presence into column/value pairs for a database row. Equality compares every Gson field
 * including presence, but hashing uses only the id. The public lookup field is carried through the
 * Parcel but takes no part in equals or toContentValues.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.contacts.ContactUtils;

import com.google.gson.annotations.SerializedName;

public class ContactDTO implements Parcelable {

    @SerializedName("company")
    private String company;
    @SerializedName("contactStatus")
    private String contactStatus;
    @SerializedName("firstname")
    private String firstname;
    @SerializedName("preferredNumber")
    private String preferredNumber;
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    private String id;
    @SerializedName("collaboration")
    private boolean collaboration;
    @SerializedName("incall")
    private boolean incall;
    @SerializedName("inlist")
    private boolean inlist;
    /**
     * image and vcard are integers that toContentValues stores under the imgver and vcaver
     * columns.
     */
    @SerializedName("image")
    private int image;
    @SerializedName("lastname")
    private String lastname;
    @SerializedName("presence")
    private PresenceDTO presence;
    @SerializedName("vcard")
    private int vcard;

    /**
     * Only written to and read from the Parcel; equals and toContentValues ignore it.
     */
    public String lookup;

    public ContactDTO() {
    }

    // Same-domain contacts are reachable by their presence capabilities, others only via collaboration
    public boolean isReachable(String subscriberId, boolean isColloabAllowed){
        boolean reachable = true;
        // Same-domain rule: without collaboration the capabilities must contain MESSAGE; with
        // collaboration any one of FULL_COLLABORATION, PARTIAL_COLLABORATION or MESSAGE is enough.
        // Example: same domain, collaboration false, capabilities [SMS] gives false; the same
        // contact with [MESSAGE] gives true.
        if (ContactUtils.isSameDomain(getId(), subscriberId)) {
            if (!isCollaboration()) {
                // A missing presence makes a same-domain contact unreachable in both branches, and
                // null capabilities also give false.
                if(presence == null){
                    return false;
                }
                reachable = presence.getCapabilities() != null && presence.getCapabilities().contains("MESSAGE");
            } else {
                if(presence == null){
                    return false;
                }
                reachable = presence.getCapabilities() != null && (presence.getCapabilities().contains("FULL_COLLABORATION") || presence.getCapabilities().contains("PARTIAL_COLLABORATION") || presence.getCapabilities().contains("MESSAGE"));
            }
        } else {
            // Other-domain contacts ignore presence entirely: both the caller's isColloabAllowed
            // and the contact's collaboration flag must be true.
            reachable = isColloabAllowed && isCollaboration();
        }
        return reachable;
    }

    /**
     * True only when a presence with a non-null capability list contains SMS; a missing presence
     * or list gives false rather than throwing.
     */
    public boolean supportsSms(){
        if(presence == null || presence.getCapabilities() == null){
            return false;
        }
        return presence.getCapabilities().contains("SMS");
    }

    /**
     * Compares each Gson field in turn, returning false at the first difference; strings use
     * TextUtils.equals so two nulls match, and presence goes through PresenceDTO.equals, with null
     * matching only null. lookup is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ContactDTO) {
            ContactDTO contactDTO = (ContactDTO) o;
            if (!TextUtils.equals(id, contactDTO.getId())) {
                return false;
            }
            if (!TextUtils.equals(company, contactDTO.getCompany())) {
                return false;
            }
            if (!TextUtils.equals(contactStatus, contactDTO.getContactStatus())) {
                return false;
            }
            if (!TextUtils.equals(firstname, contactDTO.getFirstname())) {
                return false;
            }
            if (!TextUtils.equals(lastname, contactDTO.getLastname())) {
                return false;
            }
            if (!TextUtils.equals(preferredNumber, contactDTO.getPreferredNumber())) {
                return false;
            }
            if (!TextUtils.equals(type, contactDTO.getType())) {
                return false;
            }
            if (collaboration != contactDTO.isCollaboration()) {
                return false;
            }
            if (incall != contactDTO.isIncall()) {
                return false;
            }
            if (inlist != contactDTO.isInlist()) {
                return false;
            }
            if (image != contactDTO.getImage()) {
                return false;
            }
            if (vcard != contactDTO.getVcard()) {
                return false;
            }
            if (presence != null) {
                if (!presence.equals(contactDTO.getPresence())) {
                    return false;
                }
            } else if (contactDTO.getPresence() != null) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Hashing on id alone stays consistent with equals because equal contacts have equal ids; a
     * null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builds "first last" from whichever parts are non-null and falls back to company only when
     * both names are null. Examples: Ann and Lee give "Ann Lee"; Ann with no last name gives "Ann
     * " with a trailing space; no names and company Acme give "Acme"; no names and an empty
     * company give an empty string.
     */
    public String getFullName() {
        String displayName = "";
        if (firstname != null) {
            displayName += firstname + " ";
        }
        if (lastname != null) {
            displayName += lastname;
        }
        if (firstname == null && lastname == null && !TextUtils.isEmpty(company)) {
            displayName = company;
        }
        return displayName;
    }

    public String getPreferredNumber() {
        return preferredNumber;
    }

    public String getFirstname() {
        return firstname;
    }

    public boolean isCollaboration() {
        return collaboration;
    }

    public String getContactStatus() {
        return contactStatus;
    }

    public String getLastname() {
        return lastname;
    }

    public boolean isIncall() {
        return incall;
    }

    public boolean isInlist() {
        return inlist;
    }

    public String getId() {
        return id;
    }

    public PresenceDTO getPresence() {
        return presence;
    }

    public String getCompany() {
        return company;
    }

    public int getVcard() {
        return vcard;
    }

    public int getImage() {
        return image;
    }

    /**
     * Flattens the contact into ContentValues keyed by column name. fname, lname, pnumber, type
     * and company are left out when empty, while contactStatus and note are written as an empty
     * string when absent. Contact booleans are put as Boolean values, but avail and idle as 1 or
     * 0. Presence columns are added only when a presence exists.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Every row built here gets an empty contactSync value.
        values.put("contactSync", "");
        values.put("id", getId());
        if (!TextUtils.isEmpty(getFirstname())) {
            values.put("fname", getFirstname());
        }
        if (!TextUtils.isEmpty(getLastname())) {
            values.put("lname", getLastname());
        }
        if (!TextUtils.isEmpty(getPreferredNumber())) {
            values.put("pnumber", getPreferredNumber());
        }
        values.put("inlist", isInlist());
        if (!TextUtils.isEmpty(getContactStatus())) {
            values.put("contactStatus", getContactStatus());
        } else {
            values.put("contactStatus", "");
        }
        values.put("incall", isIncall());
        values.put("imgver", getImage());
        values.put("vcaver", getVcard());
        if (!TextUtils.isEmpty(getType())) {
            values.put("type", getType());
        }
        values.put("collaboration", isCollaboration());
        if (!TextUtils.isEmpty(getCompany())) {
            values.put("company", getCompany());
        }

        if (getPresence() != null) {
            // getActivity never returns null, so this branch runs whenever a presence exists; with
            // no activity it writes a null act_id and act_exp and an avail of 0 taken from an
            // empty ActivityDTO.
            if (getPresence().getActivity() != null) {
                values.put("act_id", getPresence().getActivity().getId());
                values.put("act_exp", getPresence().getActivity().getExpiration());
                values.put("avail", getPresence().getActivity().isAvailable() ? 1 : 0);
            }
            if (getPresence().getRole() != null) {
                values.put("role", getPresence().getRole());
            }
            if (!TextUtils.isEmpty(getPresence().getNote())) {
                values.put("note", getPresence().getNote());
            } else {
                values.put("note", "");
            }
            values.put("idle", getPresence().isIdle() ? 1 : 0);
            // Capabilities are stored as a JSON string array
            if (getPresence().getCapabilities() != null && getPresence().getCapabilities().size() > 0) {
                // Example: capabilities MESSAGE and SMS become ["MESSAGE","SMS"], with a comma
                // after every element but the last. An empty or null list writes no caps column at
                // all.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[");
                for (int i = 0; i < getPresence().getCapabilities().size(); i++) {
                    stringBuilder.append("\"");
                    stringBuilder.append(getPresence().getCapabilities().get(i));
                    stringBuilder.append("\"");
                    if (i < getPresence().getCapabilities().size() - 1) {
                        stringBuilder.append(",");
                    }
                }
                stringBuilder.append("]");
                values.put("caps", stringBuilder.toString());
            }

            // The four access strings are copied as they are, null included.
            values.put("futurePresenceAccess", getPresence().getFuturePresenceAccess());
            values.put("activityAccess", getPresence().getActivityAccess());
            values.put("roleAccess", getPresence().getRoleAccess());
            values.put("noteAccess", getPresence().getNoteAccess());
        }

        return values;
    }

    public void setId(String sid) {
        id = sid;
    }

    public void setPreferredNumber(String pn) {
        preferredNumber = pn;
    }

    public void setFirstname(String fname) {
        firstname = fname;
    }

    public void setLastname(String lname) {
        lastname = lname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field; a new field has to go at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeByte((byte) (this.collaboration ? 1 : 0));
        parcel.writeString(this.company);
        parcel.writeString(this.contactStatus);
        parcel.writeString(this.firstname);
        parcel.writeInt(this.image);
        parcel.writeByte((byte) (this.incall ? 1 : 0));
        parcel.writeByte((byte) (this.inlist ? 1 : 0));
        parcel.writeString(this.lastname);
        parcel.writeString(this.preferredNumber);
        // The nested presence is written in its own format with the same flags; a null presence is
        // read back as null.
        parcel.writeParcelable(this.presence, i);
        parcel.writeString(this.type);
        parcel.writeInt(this.vcard);
        parcel.writeString(lookup);
    }

    protected ContactDTO(Parcel in) {
        this.id = in.readString();
        this.collaboration = in.readByte() != 0;
        this.company = in.readString();
        this.contactStatus = in.readString();
        this.firstname = in.readString();
        this.image = in.readInt();
        this.incall = in.readByte() != 0;
        this.inlist = in.readByte() != 0;
        this.lastname = in.readString();
        this.preferredNumber = in.readString();
        // The class loader lets the Parcel locate PresenceDTO's CREATOR when rebuilding the nested
        // object.
        this.presence = in.readParcelable(PresenceDTO.class.getClassLoader());
        this.type = in.readString();
        this.vcard = in.readInt();
        this.lookup = in.readString();
    }

    public static final Creator<ContactDTO> CREATOR = new Creator<ContactDTO>() {
        @Override
        public ContactDTO createFromParcel(Parcel parcel) {
            return new ContactDTO(parcel);
        }

        @Override
        public ContactDTO[] newArray(int i) {
            return new ContactDTO[i];
        }
    };

    public enum ContactStatus {
        FAVORITE, CONTACT, VIP, BLOCKED
    }
}
