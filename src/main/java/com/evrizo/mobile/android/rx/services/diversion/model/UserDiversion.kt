/*
 * Carries the domain and user id that appear as "domain" and "userid" in JSON, and copies both
 * nullable strings to and from a Parcel in the same order.
 */
package com.evrizo.mobile.android.rx.services.diversion.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserDiversion(@field:SerializedName("domain") val domain: String?, @field:SerializedName("userid") val userId: String?) : Parcelable {
    /**
     * Either string may come back null, matching what writeString stored.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(userId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserDiversion> {
        override fun createFromParcel(parcel: Parcel): UserDiversion {
            return UserDiversion(parcel)
        }

        override fun newArray(size: Int): Array<UserDiversion?> {
            return arrayOfNulls(size)
        }
    }
}
