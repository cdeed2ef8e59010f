/*
 * Compares two ListItem snapshots for DiffUtil, where identity depends on the item type: rooms
 * match by id, events and conferences by the id inside their payload, and footers always match one
 * another. Contents match through equals, and changed pairs get a Bundle of only the differing
 * display fields under snake_case keys, which lets an adapter rebind part of a row.
 */
package app.ui.diff

import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.DiffUtil
import model.ListItem
import model.ListItemType
import com.evrizo.engine.sdk.conference.Conference
import com.evrizo.mobile.android.ui.adapter.EventView

class ListItemDiffCallback(
    private val oldList: List<ListItem>,
    private val newList: List<ListItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null
        var same = false
        // Items of different types never match, so a row whose type changes is removed and
        // inserted rather than updated.
        if (newItem != null && oldItem != null && oldItem.type == newItem.type) {
            same = when (newItem.type) {
                ListItemType.ROOM -> TextUtils.equals(newItem.id, oldItem.id)
                // The casts assume EVENT items carry an EventView payload and CONFERENCE items a
                // Conference; any other payload throws ClassCastException.
                ListItemType.EVENT -> TextUtils.equals(
                    (newItem.payload as EventView).eventId,
                    (oldItem.payload as EventView).eventId
                )
                ListItemType.CONFERENCE -> TextUtils.equals(
                    (newItem.payload as Conference).id,
                    (oldItem.payload as Conference).id
                )
                // Any footer matches any other footer, so the footer row is kept as one item
                // across updates.
                ListItemType.FOOTER -> true
                // Reached when both types are null; such items are never treated as the same.
                null -> false
            }
        }
        return same
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null
        return matchesItem(oldItem, newItem)
    }

    /**
     * Returns a Bundle holding the changed fields, or null when nothing changed.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {

        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null

        var payload = Bundle()
        // A null payload on the new item also skips the field comparison, so the result is null
        // and the row rebinds in full.
        if (newItem != null && oldItem != null && newItem.payload != null) {
            payload = buildChangePayload(oldItem, newItem)
        }
        return if (payload.size() == 0) null else payload
    }

    private fun buildChangePayload(
        oldItem: ListItem,
        newItem: ListItem
    ): Bundle {

        val bundle = Bundle()
        if (!TextUtils.equals(oldItem.title, newItem.title)) {
            bundle.putString("title", newItem.title)
        }
        if (!TextUtils.equals(oldItem.latestInfo, newItem.latestInfo)) {
            bundle.putString("latestInfo", newItem.latestInfo)
        }
        if (!TextUtils.equals(oldItem.organizer, newItem.organizer)) {
            bundle.putString("organizer", newItem.organizer)
        }
        if (oldItem.isMeet != newItem.isMeet) {
            bundle.putBoolean("is_meet", newItem.isMeet)
        }
        if (oldItem.isOngoing != newItem.isOngoing) {
            bundle.putBoolean("is_ongoing", newItem.isOngoing)
        }
        if (oldItem.isStream != newItem.isStream) {
            bundle.putBoolean("is_stream", newItem.isStream)
        }
        if (oldItem.isDummy != newItem.isDummy) {
            bundle.putBoolean("is_dummy", newItem.isDummy)
        }
        if (oldItem.isFavorite != newItem.isFavorite) {
            bundle.putBoolean("is_favorite", newItem.isFavorite)
        }
        // Counts and icon ids are compared as plain ints, so any difference, including a drop to
        // zero, is reported.
        if (oldItem.unreadCount != newItem.unreadCount) {
            bundle.putInt("unread_count", newItem.unreadCount)
        }
        if (oldItem.defaultIcon != newItem.defaultIcon) {
            bundle.putInt("default_icon", newItem.defaultIcon)
        }
        // contactDto is compared with its own equals; when it differs, the whole object is stored,
        // and presence_dto is added only if both sides are non-null and their presence differs.
        // For example, null to a contact gives contact_dto but no presence_dto.
        if (oldItem.contactDto != newItem.contactDto) {
            bundle.putParcelable("contact_dto", newItem.contactDto)
            val oldContact = oldItem.contactDto
            val newContact = newItem.contactDto
            /** update presenceDto incase contactDto has changed */
            if (oldContact != null && newContact != null && oldContact.presence != newContact.presence) {
                bundle.putParcelable("presence_dto", newContact.presence)
            }
        }
        return bundle
    }

    /**
     * A missing old item never matches, even when the new item is missing too.
     */
    private fun matchesItem(oldItem: ListItem?, newItem: ListItem?): Boolean {
        return oldItem != null && oldItem == newItem
    }

    companion object {

    }
}
