package model

import app.cyritec.CyritecActions
import com.belrazo.sdk.chat.model.Chat
import com.evrizo.engine.sdk.conference.Conference
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO
import com.evrizo.mobile.android.ui.adapter.EventView

/**
 * One row of the rooms list: a chat, a conference or an event (the session), or the footer. The
 * shown values are read from the session when the row is made, so two rows built at different
 * times compare unequal when anything shown has changed.
 */
class ListItem private constructor(val type: ListItemType, val session: Any?) {

    val currentLinkedConference: Conference? = session as? Conference
    val currentLinkedEvent: EventView? = session as? EventView

    val isConference: Boolean get() = type == ListItemType.CONFERENCE
    val isEvent: Boolean get() = type == ListItemType.EVENT
    val isDummy: Boolean get() = session == null

    val id: String? = when (session) {
        is Chat -> session.getId()
        is Conference -> session.getId()
        is EventView -> session.getEventId()
        else -> null
    }
    val binderId: String = CyritecActions.getBinderId(this)
    val title: String = CyritecActions.getTitle(this)
    val latestInfo: String? = if (type == ListItemType.ROOM) CyritecActions.getSubtitle(this) else null
    val organizer: String? = if (isConference || isEvent) CyritecActions.getSubtitle(this) else null
    val meetId: String? = CyritecActions.getMeetId(this)
    val isMeet: Boolean = !meetId.isNullOrEmpty()
    val isOngoing: Boolean = CyritecActions.isStartingSoon(this)
    val isStream: Boolean = session is Chat && session.getTags() != null &&
            session.getTags().containsValue("MITEL_STREAM")
    val isFavourite: Boolean = CyritecActions.isFavorite(this)
    val unreadCount: Int = CyritecActions.getUnreadCount(this)
    val activityTime: Long = CyritecActions.getLastFeedTime(this)
    val defaultIcon: Int = CyritecActions.getIconRes(this)

    /**
     * Set by whoever knows the chat mentions the user.
     */
    var isMention: Boolean = false

    /**
     * The directory id of an individual chat's peer, and the peer's contact once fetched.
     */
    var contactId: String? = null
    var contactDto: ContactDTO? = null
        private set

    val payload: Any? get() = session
    val isFavorite: Boolean get() = isFavourite
    val peerContact: ContactDTO? get() = contactDto

    fun attachContact(contact: ContactDTO) {
        contactDto = contact
    }

    fun getConference(): Conference? = currentLinkedConference

    fun getEventView(): EventView? = currentLinkedEvent

    /**
     * Orders rows whose start times are equal.
     */
    fun getSortKey(): String? = id

    /**
     * Every row with a session is followed by the footer once it is last.
     */
    fun getEndMarker(): Any? = session

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItem) return false
        return type == other.type && id == other.id && title == other.title &&
                latestInfo == other.latestInfo && organizer == other.organizer &&
                meetId == other.meetId && isOngoing == other.isOngoing && isStream == other.isStream &&
                isFavourite == other.isFavourite && unreadCount == other.unreadCount &&
                activityTime == other.activityTime && defaultIcon == other.defaultIcon &&
                isMention == other.isMention && contactDto == other.contactDto
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + unreadCount
        result = 31 * result + activityTime.hashCode()
        return result
    }

    companion object {
        @JvmStatic
        fun forChat(chat: Chat): ListItem = ListItem(ListItemType.ROOM, chat)

        @JvmStatic
        fun forConference(conference: Conference): ListItem = ListItem(ListItemType.CONFERENCE, conference)

        /**
         * A null view gives the footer row.
         */
        @JvmStatic
        fun forEvent(view: EventView?): ListItem =
            if (view == null) ListItem(ListItemType.FOOTER, null) else ListItem(ListItemType.EVENT, view)
    }
}
