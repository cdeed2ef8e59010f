package app.rooms

import android.os.Bundle

/**
 * One communication history row (call, voicemail, recording, fax or IM) as the history views show
 * it. Filled from the history cursor by CommunicationHistoryViewModel: itemId, itemType, data2
 * (call item id), data4 (stream url), data5 (played), data6 (callback url), isSeen, act_id,
 * incall, avail and caps. The Java accessor names are the ones the Java callers use.
 */
data class CommunicationEntry(
    @set:JvmName("setItemId") var id: String? = null,
    var contactId: String? = null,
    @set:JvmName("setItemType") var type: ContactType? = null,
    var callItemId: String? = null,
    @get:JvmName("getCallbackUrl") @set:JvmName("setCallbackUrl") var click2CallUri: String? = null,
    @get:JvmName("isRead") var isSeen: Boolean = false,
    @get:JvmName("getDisplayName") @set:JvmName("setDisplayName") var name: String? = null,
    var number: String? = null,
    @get:JvmName("getPresenceId") @set:JvmName("setActId") var presenceActId: String? = null,
    @get:JvmName("getLineState") var inCall: Boolean? = null,
    @get:JvmName("isOnline") @set:JvmName("setAvailable") var isPresenceAvailable: Boolean? = null,
    @get:JvmName("getTimestamp") var startTime: String? = null,
    @get:JvmName("getStreamUrl") @set:JvmName("setStreamUrl") var url: String? = null,
    @get:JvmName("getChatEnabled") @set:JvmName("setMessagingCapable") var capChat: Boolean? = null,
    @set:JvmName("setSmsCapable") var capSms: Boolean? = null,
    @set:JvmName("setFullCollaboration") var capCollaboration: Boolean? = null,
    @set:JvmName("setPartialCollaboration") var capPartialCollaboration: Boolean? = null,
    @set:JvmName("setCollaboration") var licenseCollaboration: Boolean? = null,
    @get:JvmName("isListened") @set:JvmName("setListened") var isPlayed: Boolean = false,
    @set:JvmName("setLookupKey") var lookup: String? = null,
    /** The server conversation the entry belongs to; "0" or empty means none. */
    var conversationId: String? = null
) {

    /** The history item types, named as the itemType column stores them. */
    enum class ContactType {
        MISSED_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        VOICEMAIL,
        FAX,
        RECORDING,
        IM
    }

    /** The directory user of the entry, which is its contact id. */
    val userId: String?
        get() = contactId

    /** Entries of directory users have a contact id; external numbers have none. */
    val isInternal: Boolean
        get() = !contactId.isNullOrEmpty()

    /** Collaboration chat needs the licence and a full or partial collaboration capability. */
    val isChatAvailable: Boolean
        get() = licenseCollaboration == true && (capCollaboration == true || capPartialCollaboration == true)

    val remoteId: String?
        get() = conversationId

    /** Stores every field under its property name; fromBundle reads them back. */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putString("contactId", contactId)
        bundle.putString("type", type?.name)
        bundle.putString("callItemId", callItemId)
        bundle.putString("click2CallUri", click2CallUri)
        bundle.putBoolean("isSeen", isSeen)
        bundle.putString("name", name)
        bundle.putString("number", number)
        bundle.putString("presenceActId", presenceActId)
        inCall?.let { bundle.putBoolean("inCall", it) }
        isPresenceAvailable?.let { bundle.putBoolean("isPresenceAvailable", it) }
        bundle.putString("startTime", startTime)
        bundle.putString("url", url)
        capChat?.let { bundle.putBoolean("capChat", it) }
        capSms?.let { bundle.putBoolean("capSms", it) }
        capCollaboration?.let { bundle.putBoolean("capCollaboration", it) }
        capPartialCollaboration?.let { bundle.putBoolean("capPartialCollaboration", it) }
        licenseCollaboration?.let { bundle.putBoolean("licenseCollaboration", it) }
        bundle.putBoolean("isPlayed", isPlayed)
        bundle.putString("lookup", lookup)
        bundle.putString("conversationId", conversationId)
        return bundle
    }

    companion object {

        private fun Bundle.optBoolean(key: String): Boolean? =
            if (containsKey(key)) getBoolean(key) else null

        fun fromBundle(bundle: Bundle?): CommunicationEntry {
            val entry = CommunicationEntry()
            if (bundle == null) {
                return entry
            }
            entry.id = bundle.getString("id")
            entry.contactId = bundle.getString("contactId")
            entry.type = bundle.getString("type")?.let { ContactType.valueOf(it) }
            entry.callItemId = bundle.getString("callItemId")
            entry.click2CallUri = bundle.getString("click2CallUri")
            entry.isSeen = bundle.getBoolean("isSeen")
            entry.name = bundle.getString("name")
            entry.number = bundle.getString("number")
            entry.presenceActId = bundle.getString("presenceActId")
            entry.inCall = bundle.optBoolean("inCall")
            entry.isPresenceAvailable = bundle.optBoolean("isPresenceAvailable")
            entry.startTime = bundle.getString("startTime")
            entry.url = bundle.getString("url")
            entry.capChat = bundle.optBoolean("capChat")
            entry.capSms = bundle.optBoolean("capSms")
            entry.capCollaboration = bundle.optBoolean("capCollaboration")
            entry.capPartialCollaboration = bundle.optBoolean("capPartialCollaboration")
            entry.licenseCollaboration = bundle.optBoolean("licenseCollaboration")
            entry.isPlayed = bundle.getBoolean("isPlayed")
            entry.lookup = bundle.getString("lookup")
            entry.conversationId = bundle.getString("conversationId")
            return entry
        }
    }
}
