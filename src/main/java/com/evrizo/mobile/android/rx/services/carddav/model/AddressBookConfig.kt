/*
 * Holds an address book's two sync choices, one for organization users and one for external
 * contacts. Gson reads it from JSON, and Android components pass it to each other as a Parcelable.
 * Each enum crosses the parcel as its constant name, in a fixed order.
 */
package com.evrizo.mobile.android.rx.services.carddav.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AddressBookConfig(
        @SerializedName("usersSync")
        private val usersSync: UsersSync,

        @SerializedName("externalContactsSync")
        private val externalContactsSync: ExternalContactsSync

) : Parcelable {

    /**
     * Must read the names in writeToParcel's order; a null string or a name that matches no
     * constant throws.
     */
    constructor(parcel: Parcel) : this(
            UsersSync.valueOf(parcel.readString()!!),
            ExternalContactsSync.valueOf(parcel.readString()!!)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(usersSync.name)
        dest.writeString(externalContactsSync.name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AddressBookConfig> {
        override fun createFromParcel(parcel: Parcel): AddressBookConfig = AddressBookConfig(parcel)

        override fun newArray(size: Int): Array<AddressBookConfig?> = arrayOfNulls(size)
    }

    enum class UsersSync {
        DISABLED,
        CURRENT_ORG_USERS_ONLY,
        CURRENT_AND_LINKED_ORG_USERS,
    }

    enum class ExternalContactsSync {
        DISABLED,
        USER_CONTACTS_ONLY,
        ALL_CONTACTS,
    }
}
