/*
 * Holds one snapshot of a call's state: Gson maps the JSON keys named in the annotations onto the
 * constructor properties, and Android's Parcel carries the object between components. Two helpers
 * read the `actions` list. `recordingActions` turns the recording-related action strings into
 * `CallActionDTO.Action` values, and `hasRecordingControlAction` checks for the save, discard,
 * pause and resume controls. `writeToParcel` and `CREATOR.createFromParcel` share one field order
 * and one set of presence flags, so each must change along with the other. `equals`, `hashCode`,
 * `toString` and the parcel cover the 23 constructor properties but not
 * `personalRecordingStartedAt`, so that value is lost when the object is parceled and does not
 * affect equality.
 */
package com.evrizo.mobile.android.rx.services.cti.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.Date
import kotlin.jvm.Transient

/**
 * The private vals (participants, conference, conferenceId, callHistoryInfo, intruded, muted) are
 * read only inside this class, by `equals`, `hashCode`, `toString` and `writeToParcel`.
 */
class CTICallStateDTO(
        @SerializedName("stateToken") var stateToken: String,
        @SerializedName("callId") var callId: String,
        @SerializedName("userId") var userId: String,
        @SerializedName("remoteParty") var remoteParty: RemoteParty?,
        @SerializedName("participants") private val participants: ArrayList<RemoteParty>?,
        @SerializedName("conference") private val conference: Boolean,
        @SerializedName("conferenceId") private val conferenceId: String,
        @SerializedName("historyInfo") private val callHistoryInfo: CallHistoryInfo?,
        @SerializedName("inbound") var inbound: Boolean,
        @SerializedName("intruded") private val intruded: Boolean,
        @SerializedName("status") var status: Status,
        @SerializedName("event") var event: Event?,
        @SerializedName("muted") private val muted: Boolean,
        @SerializedName("eventDescription") var eventDescription: String?,
        @SerializedName("duration") var duration: Int,
        @SerializedName("recordable") var recordable: Boolean,
        @SerializedName("recording") var recording: Boolean,
        @SerializedName("recordingDuration") var recordingDuration: Int,
        @SerializedName("externalRecording") var externalRecording: Boolean,
        @SerializedName("externalRecordingDuration") var externalRecordingDuration: Int,
        @SerializedName("externalRecordingPaused") var externalRecordingPaused: Boolean,
        @SerializedName("deviceIds") var deviceIds: ArrayList<String>?,
        @SerializedName("actions") var actions: ArrayList<CallActionDTO>?) : Parcelable {
    // Time at which personal recording was started; not serialized
    @Transient
    var personalRecordingStartedAt: Date? = null

    // Builds a new list on every access, in the order of `actions`, and keeps duplicates. Each
    // string is compared with the constant's name ("START_REC"), not its apiValue ("start"). For
    // example, actions ["HOLD", "PAUSE_REC", "START_REC"] give [PAUSE_REC, START_REC], and null
    // actions give an empty list.
    val recordingActions: ArrayList<CallActionDTO.Action>
        get() {
            val result = ArrayList<CallActionDTO.Action>()
            actions?.forEach {
                if (it.action == CallActionDTO.Action.START_REC.name
                        || it.action == CallActionDTO.Action.STOP_REC.name
                        || it.action == CallActionDTO.Action.SAVE_REC.name
                        || it.action == CallActionDTO.Action.DISCARD_REC.name
                        || it.action == CallActionDTO.Action.PAUSE_REC.name
                        || it.action == CallActionDTO.Action.RESUME_REC.name)
                    // `valueOf` cannot throw here, because the condition above lets through only
                    // exact constant names.
                    result.add(CallActionDTO.Action.valueOf(it.action))
            }
            return result
        }

    // Returns true if any action is SAVE_REC, DISCARD_REC, PAUSE_REC or RESUME_REC. START_REC and
    // STOP_REC alone leave it false, as do null or empty actions. The loop has no early exit, so
    // it always scans the whole list.
    fun hasRecordingControlAction(): Boolean {
        var result = false
        actions?.forEach {
            if (it.action == CallActionDTO.Action.SAVE_REC.name ||
                    it.action == CallActionDTO.Action.DISCARD_REC.name ||
                    it.action == CallActionDTO.Action.PAUSE_REC.name ||
                    it.action == CallActionDTO.Action.RESUME_REC.name)
                result = true
        }
        return result
    }

    // The parcel stores `name` and reads it back with `valueOf`, so the constant names are the
    // parceled form. The private `text` is not used by the enum's `toString`.
    @Suppress("unused")
    enum class Status(private val text: String) {
        INITIATED("INITIATED"),
        RINGING("RINGING"),
        ACTIVE("ACTIVE"),
        HELD("HELD"),
        TERMINATED("TERMINATED")
    }

    // Parceled by name after a presence flag, so a null event comes back as null.
    @Suppress("unused")
    enum class Event {
        FORBIDDEN,
        BUSY,
        DECLINED,
        FAILED,
        CANCELLED,
        CLEARED,
        SINGLE_STEP_TRANSFER_INITIATED,
        SINGLE_STEP_TRANSFERRED,
        SINGLE_STEP_TRANSFER_FAILED,
        TRANSFER_INITIATED,
        TRANSFERRED,
        TRANSFER_FAILED,
        MOVE_INITIATED,
        MOVED,
        MOVE_FAILED,
        PARK_INITIATED,
        PARKED,
        PARK_FAILED,
        HELD,
        RESUMED,
        RECORDING_STARTED,
        RECORDING_STOPPED,
        EXTERNAL_RECORDING_STARTED,
        EXTERNAL_RECORDING_FAILED,
        EXTERNAL_RECORDING_SAVED,
        EXTERNAL_RECORDING_DISCARDED,
        EXTERNAL_RECORDING_PAUSED,
        EXTERNAL_RECORDING_RESUMED,
        MID_CALL_MENU_ENTERED,
        PICKED_UP,
        CONFERENCE_CREATED,
        LEFT_CONFERENCE,
        PARTICIPANT_ADDED,
        PARTICIPANT_LEFT
    }

    // Zero tells Parcelable that no file descriptors are written.
    override fun describeContents(): Int {
        return 0
    }

    // Compares all 23 constructor properties. The two ArrayLists compare element by element
    // through each element's own `equals`. Two states that differ only in
    // `personalRecordingStartedAt` are equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CTICallStateDTO) return false

        if (stateToken != other.stateToken) return false
        if (callId != other.callId) return false
        if (userId != other.userId) return false
        if (remoteParty != other.remoteParty) return false
        if (participants != other.participants) return false
        if (conference != other.conference) return false
        if (conferenceId != other.conferenceId) return false
        if (callHistoryInfo != other.callHistoryInfo) return false
        if (inbound != other.inbound) return false
        if (intruded != other.intruded) return false
        if (status != other.status) return false
        if (event != other.event) return false
        if (muted != other.muted) return false
        if (eventDescription != other.eventDescription) return false
        if (duration != other.duration) return false
        if (recordable != other.recordable) return false
        if (recording != other.recording) return false
        if (recordingDuration != other.recordingDuration) return false
        if (externalRecording != other.externalRecording) return false
        if (externalRecordingDuration != other.externalRecordingDuration) return false
        if (externalRecordingPaused != other.externalRecordingPaused) return false
        if (deviceIds != other.deviceIds) return false
        if (actions != other.actions) return false

        return true
    }

    // Uses the same fields as `equals`, so equal objects get equal hashes. Each step is result =
    // 31 * result + field, where a true Boolean adds 1, a false one adds 0, and a null adds 0. The
    // Int arithmetic wraps on overflow.
    override fun hashCode(): Int {
        var result = stateToken.hashCode()
        result = 31 * result + callId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + (remoteParty?.hashCode() ?: 0)
        result = 31 * result + (participants?.hashCode() ?: 0)
        result = 31 * result + (if (conference) 1 else 0)
        result = 31 * result + conferenceId.hashCode()
        result = 31 * result + (callHistoryInfo?.hashCode() ?: 0)
        result = 31 * result + (if (inbound) 1 else 0)
        result = 31 * result + (if (intruded) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + (event?.hashCode() ?: 0)
        result = 31 * result + (if (muted) 1 else 0)
        result = 31 * result + (eventDescription?.hashCode() ?: 0)
        result = 31 * result + duration.hashCode()
        result = 31 * result + (if (recordable) 1 else 0)
        result = 31 * result + (if (recording) 1 else 0)
        result = 31 * result + recordingDuration.hashCode()
        result = 31 * result + (if (externalRecording) 1 else 0)
        result = 31 * result + externalRecordingDuration.hashCode()
        result = 31 * result + (if (externalRecordingPaused) 1 else 0)
        result = 31 * result + (deviceIds?.hashCode() ?: 0)
        result = 31 * result + (actions?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CTICallStateDTO(stateToken=$stateToken, callId=$callId, userId=$userId, remoteParty=$remoteParty, participants=$participants, conference=$conference, conferenceId=$conferenceId, callHistoryInfo=$callHistoryInfo, inbound=$inbound, intruded=$intruded, status=$status, event=$event, muted=$muted, eventDescription=$eventDescription, duration=$duration, recordable=$recordable, recording=$recording, recordingDuration=$recordingDuration, externalRecording=$externalRecording, externalRecordingDuration=$externalRecordingDuration, externalRecordingPaused=$externalRecordingPaused, deviceIds=$deviceIds, actions=$actions)"
    }

    // This order is the parcel layout, and `createFromParcel` reads it back in exactly the same
    // order. Each nullable object, list or enum is preceded by an Int flag, 0 for null and 1 for
    // present. A new field must be added at the same position in both methods, or every later read
    // is misaligned.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(stateToken)
        dest.writeString(callId)
        dest.writeString(userId)
        if (remoteParty == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The object is written without a class name, so the reader must call
            // RemoteParty.CREATOR directly.
            remoteParty!!.writeToParcel(dest, flags)
        }
        if (participants == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The element count comes before the elements so that the reader knows how many to
            // create.
            dest.writeInt(participants.size)
            participants.forEach {
                it.writeToParcel(dest, flags)
            }
        }
        dest.writeInt(if (conference) 1 else 0)
        dest.writeString(conferenceId)
        if (callHistoryInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Written inline with no class name, so the reader calls CallHistoryInfo.CREATOR
            // directly.
            callHistoryInfo.writeToParcel(dest, flags)
        }
        dest.writeInt(if (inbound) 1 else 0)
        dest.writeInt(if (intruded) 1 else 0)
        // `status` is non-null, so its name is written with no presence flag.
        dest.writeString(status.name)
        if (event == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(event!!.name)
        }
        dest.writeInt(if (muted) 1 else 0)
        // `writeString` encodes null on its own, so this nullable field needs no flag.
        dest.writeString(eventDescription)
        dest.writeInt(duration)
        dest.writeInt(if (recordable) 1 else 0)
        dest.writeInt(if (recording) 1 else 0)
        dest.writeInt(recordingDuration)
        dest.writeInt(if (externalRecording) 1 else 0)
        dest.writeInt(externalRecordingDuration)
        dest.writeInt(if (externalRecordingPaused) 1 else 0)
        // `writeStringList` accepts a null list, and `createStringArrayList` on the read side
        // returns null for it.
        dest.writeStringList(deviceIds)
        if (actions == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(actions!!.size)
            actions!!.forEach {
                it.writeToParcel(dest, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CTICallStateDTO> = object : Parcelable.Creator<CTICallStateDTO> {
            // Reads fields in the same order `writeToParcel` wrote them. The `!!` on the required
            // strings throws if the parcel holds null at those positions, which the writer never
            // produces from non-null properties.
            override fun createFromParcel(source: Parcel): CTICallStateDTO {
                val stateToken = source.readString()!!
                val callId = source.readString()!!
                val userId = source.readString()!!

                // A nonzero flag means the writer wrote a RemoteParty inline right after it.
                val remoteParty: RemoteParty? = if (source.readInt() != 0) {
                    RemoteParty.CREATOR.createFromParcel(source)
                } else {
                    null
                }

                val participants: ArrayList<RemoteParty>? = if (source.readInt() != 0) {
                    val size = source.readInt()
                    // The list is created with the written size as its initial capacity, then
                    // filled in the written order.
                    val result = ArrayList<RemoteParty>(size)
                    repeat(size) {
                        result.add(RemoteParty.CREATOR.createFromParcel(source))
                    }
                    result
                } else {
                    null
                }

                val conference = source.readInt() != 0
                val conferenceId = source.readString()!!
                val callHistoryInfo: CallHistoryInfo? = if (source.readInt() != 0) {
                    CallHistoryInfo.CREATOR.createFromParcel(source)
                } else {
                    null
                }

                val inbound = source.readInt() != 0
                val intruded = source.readInt() != 0
                // `valueOf` throws IllegalArgumentException if the stored name matches no current
                // Status constant.
                val status = Status.valueOf(source.readString()!!)
                val event = if (source.readInt() != 0) {
                    Event.valueOf(source.readString()!!)
                } else {
                    null
                }

                val muted = source.readInt() != 0
                val eventDescription = source.readString()
                val duration = source.readInt()
                val recordable = source.readInt() != 0
                val recording = source.readInt() != 0
                val recordingDuration = source.readInt()
                val externalRecording = source.readInt() != 0
                val externalRecordingDuration = source.readInt()
                val externalRecordingPaused = source.readInt() != 0
                // Null here when the writer's deviceIds was null.
                val deviceIds = source.createStringArrayList()
                val actions: ArrayList<CallActionDTO>? = if (source.readInt() != 0) {
                    val size = source.readInt()
                    val result = ArrayList<CallActionDTO>(size)
                    repeat(size) {
                        result.add(CallActionDTO.CREATOR.createFromParcel(source))
                    }
                    result
                } else {
                    null
                }

                return CTICallStateDTO(stateToken, callId, userId, remoteParty, participants, conference,
                        conferenceId, callHistoryInfo, inbound, intruded, status, event, muted, eventDescription,
                        duration, recordable, recording, recordingDuration, externalRecording,
                        externalRecordingDuration, externalRecordingPaused, deviceIds, actions)
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<CTICallStateDTO?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Constructor for empty objects
    constructor(callId: String) : this("", callId, "", null, null, false,
            "", null, false, false, Status.TERMINATED, null, false, null, 0, false, false, 0,
            false, 0, false, null, null)
}
