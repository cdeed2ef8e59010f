package com.evrizo.mobile.android.rx.services.cti.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The "historyInfo" object of a call state. Nothing reads its fields, so it carries none; it
 * takes part in the call state's parcel and equality as an object of its own.
 */
class CallHistoryInfo() : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean = other is CallHistoryInfo

    override fun hashCode(): Int = 0

    companion object CREATOR : Parcelable.Creator<CallHistoryInfo> {
        override fun createFromParcel(source: Parcel): CallHistoryInfo = CallHistoryInfo()

        override fun newArray(size: Int): Array<CallHistoryInfo?> = arrayOfNulls(size)
    }
}
