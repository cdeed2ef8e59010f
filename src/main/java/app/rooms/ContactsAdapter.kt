/*
 * Shows contact search results in a RecyclerView and also observes ContactsDTO streams, feeding
 * each emission into setContacts. Entries whose type is "header" become section headers, titled by
 * whether their id is "header_one". All other entries bind through ContactViewHolder. setQuery
 * must run before the first setContacts, because query is lateinit and reading it earlier throws.
 * The first load fills the list directly, and later loads are diffed, so changed rows may arrive
 * with a Bundle payload carrying the new contact.
 */
package app.rooms

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactsDiffCallback
import databinding.ContactItemBinding
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO
import com.evrizo.mobile.android.ui.fragments.AddEditCallDiversionDialog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ContactsAdapter(
        context: Context,
        private val pickContactFragment: AddEditCallDiversionDialog
) : RecyclerView.Adapter<ContactViewHolder>(), Observer<ContactsDTO> {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val contacts: MutableList<ContactDTO> = ArrayList()
    private lateinit var query: String
    /**
     * Non-header rows keep the base adapter's default type 0.
     */
    private val headerViewType = 1
    override fun getItemViewType(position: Int): Int {
        return if ("header" == contacts[position].type) headerViewType else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if (getItemViewType(position) != headerViewType) holder.bind(contacts[position]) else if (getItemViewType(position) == headerViewType) {
            (holder as HeaderViewHolder).setHeaderText(
                    if ("header_one" == contacts[position].id) inflater.context.getString(
                            R.string.contacts_list_service_contacts,
                            inflater.context.resources.getString(R.string.vendor)
                    ) else inflater.context.getString(R.string.contacts_list_contacts)
            )
        }
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Only the last payload, which holds the newest contact, is read, and it must be a
            // Bundle or the cast throws. A Bundle without "contactObj" leaves the row as it is.
            val payload = payloads[payloads.size - 1] as Bundle
            if (payload.containsKey("contactObj")) {
                val contactDTO = payload.getParcelable<ContactDTO>("contactObj")
                holder.bind(contactDTO!!)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return if (viewType == headerViewType) {
            // Header items use the header holder, whose binding is null.
            val headerItem = inflater.inflate(R.layout.list_header, null)
            HeaderViewHolder(headerItem, pickContactFragment)
        } else {
            val binding: ContactItemBinding = ContactItemBinding.inflate(inflater, parent, false)
            ContactViewHolder(binding, pickContactFragment)
        }
    }

    override fun getItemCount(): Int {
        return contacts.size
    }


    fun setContacts(contactList: List<ContactDTO>) {
        // An empty query clears the list and shows the fragment's empty state, whatever
        // contactList holds.
        if (TextUtils.isEmpty(query)) {
            pickContactFragment.setEmptyVisible(true)
            contacts.clear()
            notifyDataSetChanged()
            return
        }
        if (itemCount == 0) {
            contacts.addAll(contactList)
            notifyDataSetChanged()
        } else {
            // The diff runs while contacts still holds the old entries. The callback receives this
            // same list, so clearing it first would leave the old side empty.
            val diff = DiffUtil.calculateDiff(ContactsDiffCallback(contacts, contactList))
            diff.dispatchUpdatesTo(this)
            contacts.clear()
            contacts.addAll(contactList)
        }
    }

    /**
     * The disposable is dropped, and errors and completion are ignored, so a failed stream leaves
     * the last list on screen.
     */
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(contactsDTO: ContactsDTO) {
        setContacts(contactsDTO.contact)
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {}
    fun setQuery(query: String) {
        this.query = query
    }

    /**
     * Built through the view-only constructor, so the inherited bind does nothing and only
     * setHeaderText fills the row.
     */
    inner class HeaderViewHolder(itemView: View, pickContactFragment: AddEditCallDiversionDialog) : ContactViewHolder(itemView, pickContactFragment) {
        fun setHeaderText(title: String?) {
            (itemView.findViewById<View>(R.id.TextView01) as TextView).text = title
        }
    }

}
