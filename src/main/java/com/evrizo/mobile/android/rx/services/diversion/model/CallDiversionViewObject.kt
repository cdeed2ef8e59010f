/*
 * Holds a diversion rule type, up to two phone numbers and a flag for multiple lines, and flattens
 * them into an Android Parcel. The Parcel constructor reads the values in exactly the order
 * writeToParcel writes them, and CREATOR builds new objects through that constructor.
 */
package com.evrizo.mobile.android.rx.services.diversion.model

import android.os.Parcel
import android.os.Parcelable

data class CallDiversionViewObject(var diversionRoutingRulesType: UserDiversionRules.RuleType, var phoneNumberPrimary: String? = null, var phoneNumberSecondary: String? = null, var multipleLines: Boolean = false) : Parcelable {
    /**
     * The enum comes back by its name, so valueOf throws if the stored name is unknown, and the
     * byte 1 written for true reads back as true.
     */
    constructor(parcel: Parcel) : this(
            UserDiversionRules.RuleType.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(diversionRoutingRulesType.name)
        parcel.writeString(phoneNumberPrimary)
        parcel.writeString(phoneNumberSecondary)
        parcel.writeByte(if (multipleLines) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CallDiversionViewObject> {
        override fun createFromParcel(parcel: Parcel): CallDiversionViewObject {
            return CallDiversionViewObject(parcel)
        }

        override fun newArray(size: Int): Array<CallDiversionViewObject?> {
            return arrayOfNulls(size)
        }
    }
}
