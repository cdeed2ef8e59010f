/*
 * Lists current CTI call states in a recycler view, longest duration first under a header row, and
 * offers a dashboard menu item that opens an analytics page. Call states arrive from the
 * CallRepository LiveData, which is observed on each resume. AppSettings values decide whether the
 * dashboard item shows and which url it opens. With the links flag on, ExternalLinksManager
 * requests carry LinkHandler, whose main-thread messages refresh the menu (1000) or open a
 * resolved url (1001). Views and adapter are created in onCreateView, so showCalls depends on it
 * having run.
 */
package com.evrizo.mobile.android.ui.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import calls.CallActionListener

import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLink
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLinksIds

import links.ExternalLinksManager

import ui.recording.CallRepository
import ui.recording.CallsAdapter

import java.lang.ref.WeakReference
import java.util.Collections

class CtiCallRecordingFragment : BaseFragment(), CallActionListener {
    private var rootView: View? = null
    /**
     * Handed to ExternalLinksManager calls, so link results come back to this fragment as handler
     * messages.
     */
    private val handler = LinkHandler(this)

    private lateinit var emptyView: TextView
    private lateinit var mRecordingsRecyclerView: RecyclerView
    private lateinit var adapter: CallsAdapter

    private lateinit var viewModel: CtiRecordingViewModel

    companion object

    private fun observeCalls() {
        // Resets the list to the empty view before observing; a null delivery leaves that state in
        // place.
        showCalls(null)
        CallRepository.getInstance()
                .callStates.observe(this) { calls ->
                    if (calls != null) {
                        showCalls(calls)
                    }
                }
    }

    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        if (uri != null) {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Builds a fresh list for the adapter. A null or empty input shows the empty view and passes
     * an empty list. Otherwise the calls are sorted and a header item is put first unless an equal
     * one is already present. Example: durations 5, 30, 12 give header, 30, 12, 5.
     */
    private fun showCalls(calls: ArrayList<CTICallStateDTO>?) {
        val callsWithHeader: MutableList<CTICallStateDTO?> = java.util.ArrayList()
        if (calls != null && calls.size > 0) {
            callsWithHeader.addAll(calls)
            sortCalls(callsWithHeader)
            emptyView.visibility = View.GONE
            val headerItem = CTICallStateDTO("header")
            if (!callsWithHeader.contains(headerItem)) {
                callsWithHeader.add(0, headerItem)
            }
        } else {
            emptyView.visibility = View.VISIBLE
        }
        adapter.setItems(callsWithHeader)
    }

    private fun sortCalls(calls: MutableList<CTICallStateDTO?>): List<CTICallStateDTO?> {
        // Sorts in place and returns the same list, with longer durations first; Collections.sort
        // keeps equal durations in their incoming order. A null entry throws at the !! operators.
        Collections.sort(calls) { a: CTICallStateDTO?, b: CTICallStateDTO? ->
            when {
                a!!.duration > b!!.duration -> -1
                a.duration < b.duration -> 1
                else -> 0
            }
        }
        return calls
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.call_recording_fragment_menu, menu)
        val dashboardMenuItem = menu.findItem(R.id.menu_dashboard)
        val isExternalLinksEnabled: Boolean = AppSettings.getInstance()
            .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false)
        val urlDashboard: String? = AppSettings.getInstance()
            .getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null)
        val portalUrl: String? = AppSettings.getInstance()
            .getString(AppSettings.SettingKey.AnalyticsPortalUrl, null)
        // && binds before ||, so the item shows when the links flag is on with a dashboard link
        // set, or whenever a portal url is set. For example, with the flag off and a portal url
        // set, it still shows.
        val visible: Boolean = isExternalLinksEnabled && !TextUtils.isEmpty(urlDashboard) || !TextUtils.isEmpty(portalUrl)
        dashboardMenuItem.isVisible = visible
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.cti_call_recording_fragment, container, false)
        viewModel = ViewModelProvider(this).get(CtiRecordingViewModel::class.java)
        emptyView = rootView!!.findViewById<TextView>(R.id.empty_view)!!
        mRecordingsRecyclerView = rootView!!.findViewById<RecyclerView>(R.id.cti_calls_recyclerview)!!
        adapter = CallsAdapter(context as Context, viewModel, this)
        mRecordingsRecyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity)
        mRecordingsRecyclerView.layoutManager = layoutManager
        mRecordingsRecyclerView.itemAnimator = DefaultItemAnimator()
        (mRecordingsRecyclerView.itemAnimator as SimpleItemAnimator?)!!.setSupportsChangeAnimations(false)
        emptyView.visibility = View.VISIBLE
        val isExternalLinksEnabled = AppSettings.getInstance()
            .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false)
        // The handler's 1000 message invalidates the menu, so onCreateOptionsMenu reads the
        // settings again.
        if (isExternalLinksEnabled) {
            ExternalLinksManager.fetchLinkIds(handler)
        }
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_dashboard) {
            val isExternalLinksEnabled = AppSettings.getInstance()
                .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false)
            val url = AppSettings.getInstance()
                .getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null)
            // Mirrors the visibility rule. With the flag on and a dashboard link set, the link is
            // resolved through the handler and opened on message 1001; otherwise the portal url is
            // opened directly if set.
            if (isExternalLinksEnabled && !TextUtils.isEmpty(url)) {
                ExternalLinksManager.resolveLink(url, handler)
            } else {
                val webUrl: String? = AppSettings.getInstance()
                    .getString(AppSettings.SettingKey.AnalyticsPortalUrl, null)
                if (!TextUtils.isEmpty(webUrl)) {
                    openUrl(webUrl!!)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Observation starts here rather than in onCreateView, so each resume resets the list and
        // attaches the observer again.
        observeCalls()
    }

    override fun onCallsChanged() {
        TODO("Not yet implemented")
    }

    inner class LinkHandler(fragment: CtiCallRecordingFragment) :
        Handler(Looper.getMainLooper()) {

        private val fragmentRef: WeakReference<CtiCallRecordingFragment>
        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()
            // Messages arriving after the fragment is gone or detached are dropped.
            if (fragment != null && fragment.isAdded) {
                when (msg.what) {
                    // link ids loaded: refresh the dashboard menu item
                    1000 -> {
                        // The cast only checks the payload type and throws if it is not
                        // ExternalLinksIds; the ids themselves are not kept.
                        msg.obj as ExternalLinksIds
                        activity?.invalidateOptionsMenu()
                    }
                    // link resolved: open its url
                    1001 -> {
                        val link = msg.obj as ExternalLink
                        openUrl(link.getUrl())
                    }
                }
            }
        }

        init {
            fragmentRef = WeakReference(fragment)
        }
    }
}
