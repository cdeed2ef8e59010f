/*
 * Feeds a RecyclerView with room rows and shows the last entry of rooms as a footer, which is
 * inflated from its own layout and never bound to data. setData diffs the held list against the
 * new one, dispatches the changes and then replaces the contents. Payload rebinds pass each Bundle
 * to bindPartial. The RecyclerView stored on attach lets setData read the scroll position and
 * restore it.
 */
package app.rooms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.diff.ListItemDiffCallback
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.ui.fragments.RoomActionListener
import logging.Logger2
import model.ListItem

class RoomsAdapter(private val clickListener: RoomActionListener) : RecyclerView.Adapter<RoomViewHolder>() {
    val rooms: ArrayList<ListItem> = ArrayList()
    private val context: Context = EvrizoApplication.getInstance()
    private var recyclerView: RecyclerView? = null
    private val viewTypeItem: Int = 1
    private val viewTypeFooter: Int = 2

    override fun getItemViewType(position: Int): Int {
        // Only the last position is the footer: with 5 rooms, position 4 is the footer and
        // positions 0 to 3 are items. An empty list has no footer because getItemCount is 0.
        return if(rooms.size == (position + 1)) viewTypeFooter else viewTypeItem
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        // The footer holder shows no room data, so binding is skipped for it.
        if(getItemViewType(position) == viewTypeFooter) return
       val item = rooms[position]
        holder.bind(item)
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Every payload is applied in order, oldest first, and each must be a Bundle.
            val item = this.rooms[position]
            for (payload in payloads) holder.bindPartial(item, payload as Bundle)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val viewHolder: RoomViewHolder

        if (viewType == viewTypeFooter) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rounded_list_footer, parent, false)
            viewHolder = FooterViewHolder(view, clickListener)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rooms_list_item, parent, false)
            viewHolder = RoomViewHolder(view, clickListener)
        }
        return viewHolder
    }

    /**
     * The footer reuses RoomViewHolder, so onCreateViewHolder can return one type for both
     * layouts. It differs only by passing true to the constructor.
     */
    class FooterViewHolder(view: View, clickListener: RoomActionListener) : RoomViewHolder(view, true, clickListener)


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    fun setData(list: List<ListItem>) {

        // If the list is empty, findFirstVisibleItemPosition returns RecyclerView.NO_POSITION
        // (-1), so the list is not scrolled afterwards.
        val firstVisiblePosition: Int = when(recyclerView) {
            null -> 0
            else -> (recyclerView!!.layoutManager!! as LinearLayoutManager).findFirstVisibleItemPosition()
        }

        Logger2.log("CyriTecAdapter","oldList : ${rooms.size} , newList : ${list.size}")
        // The diff must be calculated before rooms is cleared, because the callback gets the same
        // list object that the next lines empty and refill.
        val diff = DiffUtil.calculateDiff(ListItemDiffCallback(rooms, list))
        diff.dispatchUpdatesTo(this)
        rooms.clear()
        rooms.addAll(list)

        // Keep the list at the top if it was at the top before the update.
        if(recyclerView != null && firstVisiblePosition == 0) {
            recyclerView!!.scrollToPosition(0)
        }
    }

    override fun getItemCount(): Int {
        return rooms.size
    }
}
