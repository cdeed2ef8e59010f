/*
 * Holds one caller entry (priority, number, name, type and blocked flag) that can be compared
 * field by field and sent through an Android Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order: int priority, number, name, blocked as 0 or 1, then the type as a
 * string. CREATOR hands reading to that constructor.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

public class CallerId implements Parcelable {

    /**
     * The Parcel framework calls createFromParcel to rebuild an instance from written data and
     * newArray to size typed arrays.
     */
    public static final Creator CREATOR = new Creator() {
        public CallerId createFromParcel(Parcel in) {
            return new CallerId(in);
        }
        public CallerId[] newArray(int size) {
            return new CallerId[size];
        }
    };
    private int priority;
    private String number;
    private String name;
    private CallerIdsManager.CallerIdType callerType;
    private boolean blocked;

    public CallerId() {
    }

    /**
     * Compares all five fields. Number and name match when both are null or when they are equal
     * strings, and type is compared by identity because it is an enum. A null argument throws
     * NullPointerException on the first getter call.
     */
    public boolean sameAs (CallerId callerId)
    {
        return ( getPriority() == callerId.getPriority() &&
                (getNumber()!= null ? getNumber().equals(callerId.getNumber()) : callerId.getNumber() == null) &&
                (getName()!= null ? getName().equals(callerId.getName()) : callerId.getName() == null) &&
                getCallerType() == callerId.getCallerType()
                && isBlocked() == callerId.isBlocked()
        );
    }

    /**
     * callerType must be set before writing, since name() is called on it; the blocked flag is
     * written as 1 for true and 0 for false.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getPriority());
        dest.writeString(this.getNumber());
        dest.writeString(this.getName());
        dest.writeInt(this.isBlocked() ? 1 : 0 );
        dest.writeString(this.getCallerType().name());
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A blocked value of 1 becomes true and any
     * other value becomes false.
     */
    public CallerId(Parcel in) {
        this.setPriority(in.readInt());
        this.setNumber(in.readString());
        this.setName(in.readString());
        this.setBlocked(in.readInt() == 1 ? true : false);

        // The string is compared with each type's toString() in turn. A string that matches none
        // leaves callerType at its default null, and a null string throws on equals.
        String cType = in.readString();
        if (cType.equals(CallerIdsManager.CallerIdType.ACD.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.ACD);
        } else if (cType.equals(CallerIdsManager.CallerIdType.ACD_LIGHT.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.ACD_LIGHT);
        } else if (cType.equals(CallerIdsManager.CallerIdType.ANONYMOUS.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.ANONYMOUS);
        } else  if (cType.equals(CallerIdsManager.CallerIdType.ATTENDANT.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.ATTENDANT);
        } else if (cType.equals(CallerIdsManager.CallerIdType.SWITCHBOARD.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.SWITCHBOARD);
        } else if (cType.equals(CallerIdsManager.CallerIdType.OFFICE_FIXED.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.OFFICE_FIXED);
        } else if (cType.equals(CallerIdsManager.CallerIdType.OFFICE_MOBILE.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.OFFICE_MOBILE);
        }else if (cType.equals(CallerIdsManager.CallerIdType.PRIVATE_FIXED.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.PRIVATE_FIXED);
        } else if (cType.equals(CallerIdsManager.CallerIdType.PRIVATE_MOBILE.toString())) {
            this.setCallerType(CallerIdsManager.CallerIdType.PRIVATE_MOBILE);
        }
    }
    public CallerIdsManager.CallerIdType getCallerType() {
        return this.callerType;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getName() {
        return this.name;
    }

    public void setCallerType(CallerIdsManager.CallerIdType callerType) {
        this.callerType = callerType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
