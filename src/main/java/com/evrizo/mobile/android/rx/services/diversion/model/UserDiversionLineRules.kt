/*
 * Describes one line's diversion setup: its number, a PRIMARY or SECONDARY order, a free-text line
 * type and the rules for that line. The order enum is parcelled by its name and the rules as a
 * typed list. The Parcel constructor reads the four values back in the order writeToParcel writes
 * them.
 */
package com.evrizo.mobile.android.rx.services.diversion.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserDiversionLineRules(@field:SerializedName("lineNumber") val lineNumber: String?, @field:SerializedName("lineOrderType") val lineOrderType: LineType, @field:SerializedName("lineType") val lineType: String?, @field:SerializedName("userDiversionRules") val userDiversionRules: List<UserDiversionRules>) : Parcelable {

    enum class LineType {
        PRIMARY, SECONDARY
    }

    /**
     * valueOf throws if the stored order name is neither PRIMARY nor SECONDARY, and the rules list
     * must have been written, not null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            LineType.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.createTypedArrayList(UserDiversionRules.CREATOR)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lineNumber)
        parcel.writeString(lineOrderType.name)
        parcel.writeString(lineType)
        parcel.writeTypedList(userDiversionRules)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserDiversionLineRules> {
        override fun createFromParcel(parcel: Parcel): UserDiversionLineRules {
            return UserDiversionLineRules(parcel)
        }

        override fun newArray(size: Int): Array<UserDiversionLineRules?> {
            return arrayOfNulls(size)
        }
    }

}
