/*
 * Tells RecyclerView's DiffUtil how two snapshots of CommunicationEntry lists differ: rows match
 * by id, contents match by equals, and changed rows get a Bundle holding only the fields whose
 * values moved. DiffUtil asks whether items are the same first, then compares contents for matched
 * pairs, and requests a payload only when contents differ, so an adapter can rebind just the keys
 * in the Bundle. Index checks turn a position past the end into null instead of an exception.
 */
package app.ui.diff

import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.DiffUtil
import app.rooms.CommunicationEntry

class ContactDiffCallback(
    private val oldList: List<CommunicationEntry>,
    private val newList: List<CommunicationEntry>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // newListSize resolves to getNewListSize(), so an index at or past the end yields null
        // rather than an IndexOutOfBoundsException.
        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null
        // TextUtils.equals treats two null ids as equal, so two entries that both lack an id count
        // as the same row.
        return newItem != null
                && oldItem != null && TextUtils.equals(newItem.id, oldItem.id)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null
        // Relies on CommunicationEntry's equals; a null old item never matches, and a null new
        // item compares unequal to any real one.
        return oldItem != null && oldItem == newItem
    }

    /**
     * Returns a Bundle holding the changed fields, or null when nothing changed.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {

        val newItem = if (newItemPosition < newListSize) newList[newItemPosition] else null
        val oldItem = if (oldItemPosition < oldListSize) oldList[oldItemPosition] else null

        // Starts empty so that a missing item on either side falls through to the size check below
        // and gives null.
        var payload = Bundle()
        if (newItem != null && oldItem != null) {
            payload = buildChangePayload(oldItem, newItem)
        }

        // An empty Bundle becomes null, so the adapter is bound without payloads and rebinds the
        // whole row.
        return if (payload.size() == 0) null else payload
    }

    /**
     * Each key holds the new value of one differing field and unchanged fields get no key; for
     * example, if only isSeen flips from false to true, the Bundle has one entry, isSeen=true.
     */
    private fun buildChangePayload(
        oldItem: CommunicationEntry,
        newItem: CommunicationEntry
    ): Bundle {

        val bundle = Bundle()

        if (!TextUtils.equals(oldItem.contactId, newItem.contactId)) {
            bundle.putString("contactId", newItem.contactId)
        }
        if (!TextUtils.equals(oldItem.id, newItem.id)) {
            bundle.putString("id", newItem.id)
        }
        if (oldItem.type != newItem.type) {
            // A null new type is still written as a null string, so the key is present even though
            // its value is null.
            bundle.putString("type", newItem.type?.name)
        }
        if (!TextUtils.equals(oldItem.callItemId, newItem.callItemId)) {
            bundle.putString("callItemId", newItem.callItemId)
        }
        if (!TextUtils.equals(oldItem.click2CallUri, newItem.click2CallUri)) {
            bundle.putString("click2CallUri", newItem.click2CallUri)
        }
        if (oldItem.isSeen != newItem.isSeen) {
            bundle.putBoolean("isSeen", newItem.isSeen)
        }
        if (!TextUtils.equals(oldItem.name, newItem.name)) {
            bundle.putString("name", newItem.name)
        }
        if (!TextUtils.equals(oldItem.number, newItem.number)) {
            bundle.putString("number", newItem.number)
        }
        if (!TextUtils.equals(oldItem.presenceActId, newItem.presenceActId)) {
            bundle.putString("presenceActId", newItem.presenceActId)
        }
        // For the nullable flags a change to null counts as a change but writes no key; if inCall
        // going from true to null is the only difference, the Bundle stays empty and the payload
        // becomes null.
        if (oldItem.inCall != newItem.inCall) {
            newItem.inCall?.let {
                bundle.putBoolean("inCall", it)
            }
        }
        if (oldItem.isPresenceAvailable != newItem.isPresenceAvailable) {
            newItem.isPresenceAvailable?.let {
                bundle.putBoolean("isPresenceAvailable", it)
            }
        }
        if (!TextUtils.equals(oldItem.startTime, newItem.startTime)) {
            bundle.putString("startTime", newItem.startTime)
        }
        if (!TextUtils.equals(oldItem.url, newItem.url)) {
            bundle.putString("url", newItem.url)
        }
        if (oldItem.capChat != newItem.capChat) {
            newItem.capChat?.let {
                bundle.putBoolean("capChat", it)
            }
        }
        if (oldItem.capSms != newItem.capSms) {
            newItem.capSms?.let {
                bundle.putBoolean("capSms", it)
            }
        }
        if (oldItem.capCollaboration != newItem.capCollaboration) {
            newItem.capCollaboration?.let {
                bundle.putBoolean("capCollaboration", it)
            }
        }
        if (oldItem.capPartialCollaboration != newItem.capPartialCollaboration) {
            newItem.capPartialCollaboration?.let {
                bundle.putBoolean("capPartialCollaboration", it)
            }
        }
        if (oldItem.licenseCollaboration != newItem.licenseCollaboration) {
            newItem.licenseCollaboration?.let {
                bundle.putBoolean("licenseCollaboration", it)
            }
        }
        // isPlayed and isSeen are written directly because putBoolean takes them without a null
        // check.
        if (oldItem.isPlayed != newItem.isPlayed) {
            bundle.putBoolean("isPlayed", newItem.isPlayed)
        }
        if (!TextUtils.equals(oldItem.lookup, newItem.lookup)) {
            bundle.putString("lookup", newItem.lookup)
        }
        return bundle
    }

    companion object {

    }
}
