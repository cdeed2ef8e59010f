/*
 * Carries address book sync settings: organization id, username, sync level and an optional nested
 * AddressBookConfig. Gson maps the fields through their SerializedName keys in toJson. The
 * Parcelable path writes and reads the four values in one fixed order and leaves the nested config
 * to AddressBookConfig's own parceling.
 */
package com.evrizo.mobile.android.rx.services.carddav.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class AddressBookSettings(
        @SerializedName("orgId")
        val orgId: Long?,

        @SerializedName("username")
        val username: String?,

        @SerializedName("syncConfigType")
        val syncConfigType: AddressBookSettings.SyncConfigType,

        @SerializedName("addressBookConfig")
        private val addressBookConfig: AddressBookConfig?

) : Parcelable {

    /**
     * readValue with a safe cast keeps a missing orgId as null. The sync type name must be
     * non-null and match a SyncConfigType constant, or construction throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            SyncConfigType.valueOf(parcel.readString()!!),
            parcel.readParcelable<AddressBookConfig>(AddressBookConfig::class.java.classLoader)
    )

    enum class SyncConfigType {
        OFF,
        FAVOURITES,
        ALL,
    }

    // When useDefault is false, only fields marked with @Expose are serialized.
    fun toJson(useDefault: Boolean): String {
        val gson = if (useDefault) {
            Gson()
        } else {
            GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        }
        return gson.toJson(this)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(orgId)
        dest.writeString(username)
        dest.writeString(syncConfigType.name)
        // writeParcelable accepts a null config, and readParcelable in the constructor gives it
        // back as null.
        dest.writeParcelable(addressBookConfig, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AddressBookSettings> {
        override fun createFromParcel(parcel: Parcel): AddressBookSettings = AddressBookSettings(parcel)

        override fun newArray(size: Int): Array<AddressBookSettings?> = arrayOfNulls(size)
    }
}
