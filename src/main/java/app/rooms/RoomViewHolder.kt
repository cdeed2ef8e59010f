/*
 * Draws one ListItem in a rooms row and keeps that item, so a click and the context menu act on
 * whatever was bound last. bind sets every field, while bindPartial applies only the keys of a
 * change bundle. Footer rows get no click or menu listeners. Menu entries that carry an intent
 * leave the action to the fragment, while details and delete/leave call the RoomActionListener
 * directly.
 */
package app.rooms

import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cyritec.CyritecActions
import com.belrazo.sdk.chat.model.Chat
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.ui.fragments.RoomActionListener
import model.ListItem
import model.ListItemType

/**
 * One row of the rooms list: icon, title, latest info or organizer, time and unread count. A click
 * opens the item; the context menu pins a chat, joins a meeting or calls the chat's contact (item
 * ids 0, 1 and 3, read back by RoomsFragment.onContextItemSelected with the row's "position"), and
 * for a room opens its details (schedule) or deletes or leaves it (ids 4 and 5, handled here).
 */
open class RoomViewHolder(view: View, private val isFooter: Boolean, private val clickListener: RoomActionListener) :
    RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener {

    /**
     * Normal rows, with listeners.
     */
    constructor(view: View, clickListener: RoomActionListener) : this(view, false, clickListener)

    /**
     * Each view may be absent from the inflated layout; the ?. calls then skip it.
     */
    private val icon: ImageView? = view.findViewById(R.id.room_icon)
    private val title: TextView? = view.findViewById(R.id.room_title)
    private val subtitle: TextView? = view.findViewById(R.id.room_subtitle)
    private val time: TextView? = view.findViewById(R.id.room_time)
    private val unread: TextView? = view.findViewById(R.id.room_unread)
    /**
     * Null until the first bind; a click before then passes null, and the context menu stays
     * empty.
     */
    private var item: ListItem? = null

    init {
        if (!isFooter) {
            view.setOnClickListener { clickListener.onRoomOpened(item) }
            view.setOnCreateContextMenuListener(this)
        }
    }

    fun bind(item: ListItem) {
        this.item = item
        title?.text = item.title
        // Rooms show their latest info; every other type shows the organizer.
        subtitle?.text = if (item.type == ListItemType.ROOM) item.latestInfo else item.organizer
        time?.text = CyritecActions.getTimeText(item)
        icon?.setImageResource(item.defaultIcon)
        showUnread(item.unreadCount)
    }

    /**
     * Applies only the fields ListItemDiffCallback reported as changed.
     */
    fun bindPartial(item: ListItem, bundle: Bundle) {
        this.item = item
        if (bundle.containsKey("title")) title?.text = bundle.getString("title")
        if (bundle.containsKey("latestInfo")) subtitle?.text = bundle.getString("latestInfo")
        // When both keys are present, organizer wins because it is applied second.
        if (bundle.containsKey("organizer")) subtitle?.text = bundle.getString("organizer")
        if (bundle.containsKey("default_icon")) icon?.setImageResource(bundle.getInt("default_icon"))
        if (bundle.containsKey("unread_count")) showUnread(bundle.getInt("unread_count"))
        // The time text is recomputed on each partial bind, whatever the bundle holds.
        time?.text = CyritecActions.getTimeText(item)
    }

    private fun showUnread(count: Int) {
        unread?.text = count.toString()
        // The text is always set, but a count of 0 or below hides the badge.
        unread?.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Nothing bound yet means no menu entries.
        val current = item ?: return
        // The position is captured when the menu opens, and the pin and join entries share this
        // intent.
        val intent = Intent().putExtra("position", bindingAdapterPosition)
        menu.setHeaderTitle(current.title)
        if (current.type == ListItemType.ROOM) {
            menu.add(0, 0, 0, if (current.isFavourite) R.string.rooms_unpin else R.string.rooms_pin).intent = intent
            menu.add(0, 4, 4, R.string.rooms_details).setOnMenuItemClickListener { clickListener.onRoomDetailsShown(current); true }
            // A ROOM's session is cast to Chat, and it throws if it is anything else. Being the
            // owner picks delete, otherwise leave.
            val mine = (current.session as Chat).getOwner().isMyself()
            menu.add(0, 5, 5, if (mine) R.string.rooms_delete else R.string.Leave).setOnMenuItemClickListener { clickListener.onRoomDeletedOrLeft(current); true }
        }
        if (CyritecActions.canJoin(current)) {
            menu.add(0, 1, 1, R.string.rooms_join).intent = intent
        }
        val contact = current.contactDto
        // Calling needs a preferred number; this intent carries the contact itself instead of the
        // row position.
        if (contact != null && contact.preferredNumber != null) {
            menu.add(0, 3, 3, R.string.rooms_call).intent = Intent().putExtra("contactDTO", contact)
        }
    }
}
