/*
 * Describes one action that can be taken on a call, as a raw action string plus the device ids it
 * applies to, and parcels both. `CTICallStateDTO` holds a list of these and compares `action` with
 * the names of the `Action` constants.
 */
package com.evrizo.mobile.android.rx.services.cti.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Any string is accepted for `action`. Nothing here checks it against `Action`.
 */
class CallActionDTO(
        @SerializedName("action") val action: String,
        @SerializedName("deviceIds") private val deviceIds: List<String>) : Parcelable {

    @Suppress("unused")
    enum class Action(private val text: String, val apiValue: String) {
        ANSWER("ANSWER", "ANSWER"),
        MOVE("MOVE", "MOVE"),
        TRANSFER("TRANSFER", "TRANSFER"),
        SINGLE_STEP_TRANSFER("SINGLE_STEP_TRANSFER", "SINGLE_STEP_TRANSFER"),
        HOLD("HOLD", "HOLD"),
        RESUME("RESUME", "RESUME"),
        PARK("PARK", "PARK"),
        START_REC("START_REC", "start"),
        STOP_REC("STOP_REC", "stop"),
        SAVE_REC("SAVE_REC", "save"),
        DISCARD_REC("DISCARD_REC", "discard"),
        PAUSE_REC("PAUSE_REC", "pause"),
        RESUME_REC("RESUME_REC", "resume"),
        ADD("ADD", "ADD"),
        REMOVE("REMOVE", "REMOVE"),
        LEAVE("LEAVE", "LEAVE"),
        SEND_DTMF("SEND_DTMF", "SEND_DTMF");


        /**
         * Empty; it gives Action.Companion as a receiver to which extension functions can be
         * attached.
         */
        companion object {}

        override fun toString(): String {
            return text
        }

    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallActionDTO) return false

        if (action != other.action) return false
        if (deviceIds != other.deviceIds) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + deviceIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "CallActionDTO(action=$action, deviceIds=$deviceIds)"
    }

    /**
     * The parcel layout is the action string, then the device id list, and `createFromParcel`
     * reads them in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(action)
        dest.writeStringList(deviceIds)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CallActionDTO> = object : Parcelable.Creator<CallActionDTO> {
            // The `!!` holds only for parcels written by `writeToParcel`, which always writes a
            // non-null list because `deviceIds` is non-null.
            override fun createFromParcel(source: Parcel): CallActionDTO {
                return CallActionDTO(
                        source.readString()!!,
                        source.createStringArrayList()!!
                )
            }

            override fun newArray(size: Int): Array<CallActionDTO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
