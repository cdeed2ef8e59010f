/*
 * Searches contacts as the user types, merges remote and local results into one list, and hands a
 * chosen phone number back to the target fragment. Text changes become delayed Handler messages,
 * and SearchHandler then calls runSearch, which zips each remote result with the cached local
 * result through mergeContacts and feeds the merged list to ContactsAdapter. onContactClicked
 * loads the contact's vcard, and handleVcard returns one number, shows a picker or falls back to
 * the preferred number. Vcard subscriptions share one CompositeDisposable, which onPause clears,
 * and onDestroyView removes any pending search message.
 */
package com.evrizo.mobile.android.ui.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import app.rooms.ContactsAdapter
import app.databinding.ContactSearchBinding
import app.contacts.ContactApi
import app.contacts.ContactLoader
import app.contacts.ContactsManager2

import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

class AddEditCallDiversionDialog : BaseDialogFragment(), SearchView.OnQueryTextListener {
    private var binding: ContactSearchBinding? = null
    private lateinit var contactsAdapter: ContactsAdapter
    private lateinit var searchView: SearchView
    private var query: String? = null
    /**
     * Used as both the what and the arg1 of every search message, so removeMessages and the arg1
     * check in SearchHandler match only these messages.
     */
    val searchRequestCode: Int = 0

    // Runs the search only once typing has paused
    private val handler: Handler = SearchHandler()
    /**
     * Holds the vcard-loading subscriptions that are added in onSubscribe; runSearch's
     * subscription is not added here.
     */
    private val disposables = CompositeDisposable()

    companion object {}

    /**
     * Back first collapses an expanded search field and only dismisses the dialog when the search
     * view is iconified or the menu item is absent.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                if (!searchView.isIconified && findSearchMenuItem() != null) {
                    findSearchMenuItem()!!.collapseActionView()
                } else {
                    dismiss()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (dialog != null && requireDialog().window != null) {
            // ADJUST_NOTHING stops the keyboard from resizing or panning the dialog's layout.
            requireDialog().window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        this.binding = ContactSearchBinding.inflate(inflater, container, false)
        val rootView: View = binding!!.root
        this.contactsAdapter = ContactsAdapter(context as Context, this)
        binding!!.recyclerView.adapter = this.contactsAdapter
        val layoutManager = LinearLayoutManager(activity)
        binding!!.recyclerView.layoutManager = layoutManager
        binding!!.recyclerView.itemAnimator = DefaultItemAnimator()
        (binding!!.recyclerView.itemAnimator as SimpleItemAnimator?)!!.supportsChangeAnimations = false
        // The empty view shows until a search returns results, and tapping it reopens the search
        // field if it is collapsed.
        binding!!.emptyView.visibility = View.VISIBLE
        binding!!.emptyView.setOnClickListener {
            val searchItem = findSearchMenuItem()
            if (searchItem != null && !searchItem.isActionViewExpanded) {
                searchItem.expandActionView()
            }
        }
        binding!!.toolbar.setNavigationOnClickListener {
            dismiss()
        }
        // Runs after inflation because findSearchMenuItem reads the toolbar menu through binding.
        setupSearchView()
        return rootView
    }

    override fun onPause() {
        super.onPause()

        // clear disposes pending vcard loads but keeps the container usable, so loads started
        // after resuming can still be added.
        disposables.clear()
    }

    override fun onDestroyView() {
        // Drops a pending delayed search so runSearch does not run after the view and binding are
        // gone.
        handler.removeMessages(searchRequestCode)
        super.onDestroyView()
    }

    private fun setupSearchView() {
        val searchItem = findSearchMenuItem()
        if (searchItem != null) {
            // The action view is expanded at once, so the dialog opens with the search field
            // active.
            searchItem.expandActionView()
            this.searchView = searchItem.actionView as SearchView
            this.searchView.setOnQueryTextListener(this)
            this.searchView.queryHint = getString(R.string.abc_search_hint)
        }
    }

    private fun findSearchMenuItem(): MenuItem? {
        return binding!!.toolbar.menu.findItem(R.id.search_contact)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to SearchView's default handling, because searching is
        // driven only by text changes.
        return false
    }

    /**
     * Debounces typing: each change cancels the pending message and schedules a new one 700 ms
     * ahead. For example, typing "abc" quickly leads to one search for "abc", 700 ms after the
     * last key.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val message = Message.obtain()
        val i = searchRequestCode
        message.arg1 = i
        message.what = i
        message.obj = newText
        if (handler.hasMessages(i)) {
            handler.removeMessages(searchRequestCode)
        }
        handler.sendMessageDelayed(message, 700L)
        return true
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_fade)
    }

    fun setEmptyVisible(contactsEmpty: Boolean) {
        if (contactsEmpty) {
            binding!!.emptyView.visibility = View.VISIBLE
        } else {
            binding!!.emptyView.visibility = View.GONE
        }
    }

    fun onContactClicked(contactDTO: ContactDTO) {
        loadVcard(contactDTO)
    }

    private fun loadVcard(contactDTO: ContactDTO) {
        // Contacts whose type is not "LOCAL" fetch the vcard through ContactApi using the contact
        // id and its vcard field.
        if ("LOCAL" != contactDTO.type) {
            binding!!.progressBar.visibility = View.VISIBLE
            // Loads on the io scheduler and delivers on the main thread, and the progress bar is
            // hidden on both a value and an error.
            ContactApi.getInstance(requireContext()).fetchVcard(contactDTO.id, "" + contactDTO.vcard).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<VcardDTO> {
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onNext(vcardDTO: VcardDTO) {
                    binding!!.progressBar.visibility = View.GONE
                    if (vcardDTO != null) {
                        handleVcard(vcardDTO, contactDTO.preferredNumber)
                    }
                }

                override fun onError(th: Throwable) {
                    binding!!.progressBar.visibility = View.GONE
                }

                override fun onComplete() {
                }
            })
            return
        }

        // "LOCAL" contacts read the vcard from the device using the contact's lookup key.
        binding!!.progressBar.visibility = View.VISIBLE

        val loader = ContactLoader()
        loader.loadVcard(requireContext(), contactDTO.lookup).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<VcardDTO> {
            override fun onSubscribe(disposable: Disposable) {
                disposables.add(disposable)
            }

            override fun onNext(vcardDTO: VcardDTO) {
                binding!!.progressBar.visibility = View.GONE
                if (vcardDTO != null) {
                    handleVcard(vcardDTO, contactDTO.preferredNumber)
                }
            }

            override fun onError(th: Throwable) {
                binding!!.progressBar.visibility = View.GONE
            }

            override fun onComplete() {
            }
        })
    }

    private fun runSearch(query: String) {
        // An empty query clears the list and shows the empty view.
        if (TextUtils.isEmpty(query)) {
            binding!!.emptyView.visibility = View.VISIBLE
            contactsAdapter.setContacts(ArrayList())
            return
        }

        // A one-character query starts no search and leaves the previous results on screen.
        if (query.length < 2) {
            return
        }

        val remoteContacts = ContactsManager2.getInstance(activity).getContacts(query, true)

        // cache() makes the local query run only once even when several remote emissions each zip
        // against it, and a failed local load becomes an empty ContactsDTO, so remote results
        // still appear.
        val localContacts = ContactLoader().loadContacts(activity, query).cache().onErrorReturnItem(ContactsDTO())
        // Each remote result is combined with the local contacts for the same query
        remoteContacts.flatMap { contactsDTO: ContactsDTO ->
            Observable.zip(Observable.just(contactsDTO), localContacts) { remote: ContactsDTO, local: ContactsDTO ->
                mergeContacts(query, remote, local)
            }
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread()).subscribe(contactsAdapter)
    }

    /**
     * Mutates and returns remote, producing first header, remote contacts, second header, then
     * local contacts. The contains checks rely on ContactDTO equality to avoid adding a header
     * twice.
     */
    private fun mergeContacts(query: String, remote: ContactsDTO, local: ContactsDTO): ContactsDTO {

        // Section headers placed before the remote and before the local contacts
        if (!TextUtils.isEmpty(query)) {
            val divider1 = ContactDTO()
            divider1.setId("header_one")
            divider1.setFirstname("Contoso Contacts")
            divider1.setType("header")

            if (!remote.contact.contains(divider1)) {
                remote.contact.add(0, divider1)
            }

            val divider2 = ContactDTO()
            divider2.setId("header_two")
            divider2.setFirstname("Local Contacts")
            divider2.setType("header")

            if (!remote.contact.contains(divider2)) {
                remote.contact.add(divider2)
            }
        }

        // Local contacts are appended after the second header, so they follow every remote entry.
        remote.contact.addAll(local.contact)
        val contactsEmpty = remote.contact.isEmpty()
        // mergeContacts runs inside zip, possibly off the main thread, so the visibility change is
        // posted to the view.
        binding!!.emptyView.post { setEmptyVisible(contactsEmpty) }
        return remote
    }

    /**
     * With more than one number a picker is shown, and with exactly one it is returned directly.
     * With none, preferredNumber is used if it is non-empty; otherwise nothing happens and the
     * dialog stays open.
     */
    private fun handleVcard(vcardDTO: VcardDTO, preferredNumber: String?) {
        if (vcardDTO.description.tel.size > 1) {
            showNumberPicker(vcardDTO.description.tel)
        } else if (vcardDTO.description.tel.size > 0) {
            returnNumber(vcardDTO.description.tel[0].value)
        } else if (!TextUtils.isEmpty(preferredNumber)) {
            returnNumber(preferredNumber!!)
        }
    }

    private fun showNumberPicker(numbers: List<VcardDTO.Description.Tel>) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.pick_number)
        val arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        for (tel in numbers) {
            arrayAdapter.add(tel.value)
        }
        builder.setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
        // Selecting a row returns that row's number string.
        builder.setAdapter(arrayAdapter) { _, which -> returnNumber(arrayAdapter.getItem(which)!!) }
        builder.show()
    }

    /**
     * The number goes to the target fragment's onActivityResult as the "contact_number" extra with
     * result code 1. The dialog is dismissed whether or not a target is set.
     */
    private fun returnNumber(number: String) {
        val data = Intent()
        data.putExtra("contact_number", number)
        if (targetFragment != null) {
            targetFragment!!.onActivityResult(targetRequestCode, 1, data)
        }
        dismiss()
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, since the handler is created
     * during field initialisation.
     */
    inner class SearchHandler : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            if (msg.arg1 == searchRequestCode) {
                val newQuery = msg.obj as String
                contactsAdapter.setQuery(newQuery)
                runSearch(newQuery)
                // Records the last query that was actually searched, not each keystroke.
                query = newQuery
            }
            super.handleMessage(msg)
        }
    }
}
