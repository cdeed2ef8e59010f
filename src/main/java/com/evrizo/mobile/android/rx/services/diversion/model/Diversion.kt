/*
 * Pairs an optional user with a list of per-line diversion rules, and can turn itself into JSON
 * through Gson or travel in a Parcel. writeToParcel stores the user as a nested Parcelable and
 * then the list as a typed list. The Parcel constructor reads both back in that same order through
 * the nested classes' own creators.
 */
package com.evrizo.mobile.android.rx.services.diversion.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class Diversion(@field:SerializedName("user") val user: UserDiversion?, @field:SerializedName("userDiversionLineRules") val userDiversionLineRules: List<UserDiversionLineRules>) : Parcelable {

    // Serializes with a default Gson, or with one built from a configured GsonBuilder
    fun toJson(useDefaultGson: Boolean): String {
        // Default Gson leaves null fields out, while serializeNulls writes them, so a null user
        // becomes "user":null instead of being dropped.
        return if (useDefaultGson) Gson().toJson(this) else GsonBuilder().serializeNulls().create()
                .toJson(this)
    }

    constructor(parcel: Parcel) : this(
            parcel.readParcelable(UserDiversion::class.java.classLoader),
            parcel.createTypedArrayList(UserDiversionLineRules.CREATOR)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(user, flags)
        parcel.writeTypedList(userDiversionLineRules)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Diversion> {
        override fun createFromParcel(parcel: Parcel): Diversion {
            return Diversion(parcel)
        }

        override fun newArray(size: Int): Array<Diversion?> {
            return arrayOfNulls(size)
        }
    }
}
