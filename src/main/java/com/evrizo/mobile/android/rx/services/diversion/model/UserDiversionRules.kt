/*
 * Models one diversion rule: line details, a phone number and a RuleType taken from the enum
 * below. Every field but the rule type is a nullable string. The rule type travels through a
 * Parcel as its enum name, written last and read last.
 */
package com.evrizo.mobile.android.rx.services.diversion.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserDiversionRules(@field:SerializedName("lineNumber") val lineNumber: String?, @field:SerializedName("lineOrderType") val lineOrderType: String?, @field:SerializedName("lineType") val lineType: String?, @field:SerializedName("phoneNumber") val phoneNumber: String?, @field:SerializedName("diversionRoutingRulesType") val diversionRoutingRulesType: RuleType) : Parcelable {

    /**
     * Gson matches these constant names against the "diversionRoutingRulesType" value, and the
     * Parcel stores the same names, so renaming a constant breaks both.
     */
    enum class RuleType {
        NONE, CFWD_ALL, CFWD_ON_BUSY_IN_CALL, CFWD_ON_BUSY, CFWD_NO_ANSWER, CFWD_UNREACHABLE, CFWD_NO_ANSWER_OR_UNREACHABLE, CFWD_ON_BUSY_OR_UNREACHABLE, CFWD_ON_BUSY_IN_CALL_OR_UNREACHABLE
    }

    /**
     * The five strings are read by position, so adding a field means changing writeToParcel and
     * this constructor together. A null or unknown last string throws instead of giving a default.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            RuleType.valueOf(parcel.readString()!!)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lineNumber)
        parcel.writeString(lineOrderType)
        parcel.writeString(lineType)
        parcel.writeString(phoneNumber)
        parcel.writeString(diversionRoutingRulesType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserDiversionRules> {
        override fun createFromParcel(parcel: Parcel): UserDiversionRules {
            return UserDiversionRules(parcel)
        }

        override fun newArray(size: Int): Array<UserDiversionRules?> {
            return arrayOfNulls(size)
        }
    }

}
