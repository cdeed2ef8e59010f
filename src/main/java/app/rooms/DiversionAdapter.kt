/*
 * Keeps its own copy of the rules, filled by setItems, and binds each row to a DiversionItem
 * wrapper that the layout reads. The row listeners are set once per holder. They look up the rule
 * by the holder's current position when tapped and pass it to CallDiversionActions. setItems does
 * not notify the adapter, so the list is redrawn only when the caller notifies it.
 */
package app.rooms

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CallDiversionItemBinding
import app.databinding.CallDiversionItemBindingImpl
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import com.evrizo.mobile.android.ui.fragments.CallDiversionActions

/**
 * The forwarding rules of the call diversion list. A tap edits the rule; a long press offers edit
 * and delete.
 */
class DiversionAdapter(context: Context, private val actions: CallDiversionActions) :
    RecyclerView.Adapter<DiversionAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The adapter's own list: setItems copies the given rules into it, so the caller's list is not
     * kept.
     */
    private val items: MutableList<CallDiversionViewObject> = ArrayList()

    inner class ViewHolder(val binding: CallDiversionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The position is read when the row is tapped, not when the holder is created, so a
            // recycled holder acts on the rule it currently shows.
            binding.root.setOnClickListener { actions.showAddEditDialog(items[bindingAdapterPosition]) }
            // Returning true consumes the long press, so the tap listener does not also open the
            // edit dialog.
            binding.root.setOnLongClickListener { view ->
                val popup = PopupMenu(view.context, view)
                popup.inflate(R.menu.presence_shortcut_menu)
                // Only item_edit and item_delete are handled; any other menu item returns false,
                // so it counts as unhandled.
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.item_edit -> { actions.showAddEditDialog(items[bindingAdapterPosition]); true }
                        R.id.item_delete -> { actions.showDeleteConfirmation(items[bindingAdapterPosition]); true }
                        else -> false
                    }
                }
                popup.show()
                true
            }
        }
    }

    fun setItems(diversions: List<CallDiversionViewObject>) {
        // Clears and refills the list in place, so it holds exactly the new rules.
        items.clear()
        items.addAll(diversions)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(CallDiversionItemBindingImpl(null, inflater.inflate(R.layout.call_diversion_item, parent, false)))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A fresh wrapper on each bind; executePendingBindings applies it at once, so the row
        // shows the new rule before it is drawn.
        holder.binding.setDiversionItem(DiversionItem(items[position]))
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = items.size
}
