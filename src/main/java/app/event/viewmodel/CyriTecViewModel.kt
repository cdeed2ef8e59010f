/*
 * Builds the row list for a screen that mixes chats with either conferences or events, and
 * publishes it through LiveData. getResults creates the LiveData and starts the first load.
 * loadData wraps each chat as a row, fetches contacts for individual chats and sorts the rows by
 * activity. fetchConferences then puts conferences or events ahead of the chats, and postResults
 * stores the full list and posts either that list or a filtered copy. The loading flag and pending
 * counter make loads run one at a time: a refresh asked for during a load triggers one reload
 * after it ends. Changing the filter re-filters the stored list without reloading.
 */
package app.event.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import api.ApiClient
import app.chat.settings.BelrazoHelper
import com.evrizo.engine.sdk.async.AsyncCompletion
import com.evrizo.engine.sdk.async.AsyncResult
import com.evrizo.engine.sdk.async.AuthorizationException
import com.evrizo.engine.sdk.conference.Conference
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO
import com.evrizo.mobile.android.rx.services.events.model.EventsList
import com.evrizo.mobile.android.ui.adapter.EventView
import com.evrizo.mobile.android.ui.fragments.RoomsFragment.CyritecFilter
import app.contacts.ContactApi
import app.events.EventUtils
import logging.Logger2
import model.ListItem
import tasks.TaskRunner
import java.util.concurrent.TimeUnit
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

class CyriTecViewModel(application: Application) : AndroidViewModel(application) {

    private var TAG = "CyriTecViewModel"

    /**
     * Re-filters only once a load has stored rows, and does so on a background task with
     * filterOnly set, so allWrappers, the loading flag and pending refreshes are left alone.
     */
    var filter: CyritecFilter = CyritecFilter.ALL
        set(value) {
            field = value
            if(allWrappers.isNotEmpty()) {
                TaskRunner.execute {
                    postResults(filterByMode(), true)
                }
            }
        }

    private var filteredWrappers: List<ListItem> = ArrayList()
    /**
     * Full unfiltered list from the last completed load, including any footer row; only
     * postResults with filterOnly false replaces it, and filterByMode reads it.
     */
    private var allWrappers: ArrayList<ListItem> = ArrayList()
    /**
     * Stays null until getResults is first called, so hasActiveObservers is false and refreshData
     * does nothing before then.
     */
    private var results: MutableLiveData<ArrayList<ListItem>>? = null
    /**
     * Set at the start of loadData and cleared only by postResults with filterOnly false; while
     * set, further loadData calls are only counted.
     */
    private var loading = false
    /**
     * Any positive count causes just one reload, whatever its size.
     */
    private var pendingRefreshCount = 0
    /**
     * Time of the last counted refresh request; zero makes the next request during a load count
     * right away.
     */
    private var lastLoadTime = 0L

    // Creates the live data on first access and starts loading into it.
    fun getResults(): MutableLiveData<ArrayList<ListItem>> {
        if (results == null) {
            results = MutableLiveData()
            loadData()
        }
        return results as MutableLiveData<ArrayList<ListItem>>
    }

    /**
     * Without an observer nobody would see the rows, so the request is dropped rather than queued.
     */
    fun refreshData() {
        Logger2.debug(TAG, "refreshData() ")
        if (hasActiveObservers()) {
            loadData()
        }
    }

    /**
     * Reached only after an AuthorizationException from the conference service; the reload runs
     * only if the check reports success.
     */
    private fun registerRefreshListener() {
        EventUtils.checkEnhancedConferences { isSuccess ->
            if (isSuccess) {
                loadData()
            }
        }
    }

    /**
     * Runs from postResults after loading has been cleared, so the loadData call below starts a
     * real load instead of being counted again. Pending requests are dropped if nobody observes.
     */
    private fun flushPendingRefresh() {
        if (pendingRefreshCount > 0) {
            pendingRefreshCount = 0
            // The reload starts a new load, whose first refresh request is queued again.
            lastLoadTime = 0L
            if (hasActiveObservers()) {
                loadData()
            }
        }
    }

    private fun loadData() {
        if (loading) {
            // a load is running; note a pending refresh at most once every two seconds of that load
            if (System.currentTimeMillis() - lastLoadTime > TimeUnit.SECONDS.toMillis(2)) {
                lastLoadTime = System.currentTimeMillis()
                pendingRefreshCount++
            }
            return
        }
        // Set before any work starts, so a loadData call from another callback during this load is
        // counted rather than run in parallel.
        loading = true
        Logger2.debug(TAG, "loadData start----")
        val inWrappers = arrayListOf<ListItem>()
        val fetchWrapperObservableList = arrayListOf<Observable<ContactDTO>>()
        // If getAllChats returns null, no rows are built and the else branch below goes on with an
        // empty list.
        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getAllChats()?.forEach {
            val cyritecWrapper = ListItem.forChat(it)
            var peerMemberUid: String? = null
            // Only individual chats with a peer member get a contact id and a contact fetch; group
            // chats pass through as they are.
            if (it.isIndividualChat && it.individualPeerMember != null) {
                peerMemberUid = it.individualPeerMember.uniqueId
            }
            if (!TextUtils.isEmpty(peerMemberUid)) {
                cyritecWrapper.contactId = peerMemberUid
                fetchWrapperObservableList.add(
                    ContactApi.getInstance(EvrizoApplication.getInstance())
                        .fetchContact(peerMemberUid!!, false)
                )
            }
            inWrappers.add(cyritecWrapper)
        }
        if (fetchWrapperObservableList.size > 0) {
            // zip waits for one contact from every fetch, then combines them once; the lists match
            // by id, not by position.
            Observable.zip(fetchWrapperObservableList) { objects ->
                val contactArray: Array<ContactDTO?> = arrayOfNulls(objects.size)
                val res: ArrayList<ListItem> = ArrayList(inWrappers.size)
                val totalContacts = objects.size
                // Every row is kept, so the result has as many rows as there are chats; a row gets
                // each fetched contact whose id equals its contact id, and rows without one are
                // untouched.
                for (wrapper in inWrappers) {
                    for (j in 0 until totalContacts) {
                        val contact = objects[j] as ContactDTO
                        if(!TextUtils.isEmpty(wrapper.contactId) && TextUtils.equals(wrapper.contactId, contact.id)){
                            wrapper.attachContact(contact)
                        }
                    }
                    res.add(wrapper)
                }
                res
            }.onErrorResumeNext {
                t: Throwable ->
                    Logger2.error(
                        "Ignoring error cleaning up idle connections.",
                        "" + t
                    )
                    Observable.just(inWrappers)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Observer<List<ListItem>> {
                    override fun onSubscribe(disposable: Disposable) {}
                    override fun onError(e: Throwable) {}
                    override fun onComplete() {}
                    override fun onNext(list: List<ListItem>) {
                        // Swapping the arguments sorts newest first: activity times 5 and 9 give
                        // compareValues(9, 5) > 0, so the row at 9 comes first.
                        val orderedWrappers = list.sortedWith(ActivityOrderComparator())
                        fetchConferences(ArrayList<ListItem>(orderedWrappers))
                    }
                })
        } else {
            // With no contact to fetch, sorting and the rest of the load run on the caller's
            // thread.
            val orderedWrappers = inWrappers.sortedWith(ActivityComparator())
            fetchConferences(ArrayList<ListItem>(orderedWrappers))
        }
    }

    private fun fetchConferences(orderedWrappers: ArrayList<ListItem>) {
        val conferenceEnabled =
            AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false)
        val enhancedConferenceEnabled =
            AppSettings.getInstance()
                .getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)
        // The plain conference feature takes precedence; events are fetched only when it is off
        // and the enhanced setting is on, so at most one source is added.
        if (conferenceEnabled) {
            // Without an engine, only the chat rows are posted.
            if (EvrizoApplication.getInstance().appCore.engine != null) {
                EvrizoApplication.getInstance().appCore.engine.conferenceService.getConferences(object :
                    AsyncCompletion<List<Conference>> {
                    override fun onSuccess(result: AsyncResult<List<Conference>>) {
                        var wrappedConferences: Collection<ListItem> =
                            wrapUpcomingConferences(result.result)
                        if (wrappedConferences.isNotEmpty()) {
                            val startComparator = ConferenceStartComparator()
                            val comparator: Comparator<ListItem> =
                                ConferenceTieBreakComparator(startComparator)
                            wrappedConferences =
                                wrappedConferences.sortedWith(comparator)
                            // The sorted conferences go ahead of all chat rows, latest start
                            // first, with equal starts ordered by sort key.
                            orderedWrappers.addAll(0, wrappedConferences)
                        }
                        postResults(orderedWrappers, false)
                    }

                    override fun onFailure(e: Throwable) {
                        // Posting first clears the loading flag, so a reload from the listener
                        // registered below runs instead of only being counted.
                        postResults(orderedWrappers, false)
                        if (e is AuthorizationException) {
                            registerRefreshListener()
                        }
                    }
                })
            } else {
                postResults(orderedWrappers, false)
            }
        } else if (enhancedConferenceEnabled) {
            ApiClient.getInstance(EvrizoApplication.getInstance()).getEventsList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Observer<EventsList> {
                    override fun onSubscribe(disposable: Disposable) {}
                    override fun onError(e: Throwable) {
                        Logger2.error(TAG, "getEventsList error : " + e.message)
                        postResults(orderedWrappers, false)
                    }

                    override fun onComplete() {}
                    override fun onNext(response: EventsList) {
                        val list = ArrayList<EventView>()
                        // Events whose next occurrence is null are left out.
                        for (event in response.getEvents()) {
                            val view = EventUtils.getNextOccurrence(event)
                            if (view != null) {
                                list.add(view)
                            }
                        }
                        var wrappedEvents: Collection<ListItem> = wrapUpcomingEvents(list)
                        if (wrappedEvents.isNotEmpty()) {
                            val startComparator = EventStartComparator()
                            val comparator: Comparator<ListItem> =
                                EventTieBreakComparator(startComparator)
                            wrappedEvents =
                                wrappedEvents.sortedWith(comparator)
                            // As with conferences, events go ahead of the chats, latest start
                            // first, ties broken by sort key.
                            orderedWrappers.addAll(0, wrappedEvents)
                        }
                        postResults(orderedWrappers, false)
                    }
                })
        } else {
            postResults(orderedWrappers, false)
        }
    }

    private fun hasActiveObservers(): Boolean {
        // False while results is null, so postResults stores rows but posts nothing before
        // getResults is first called.
        if ((results != null) && results?.hasActiveObservers()!!) {
            return true
        }
        return false
    }

    // keeps conferences that have started or start within the next ten minutes
    private fun wrapUpcomingConferences(conferences: List<Conference>?): List<ListItem> {
        val wrappers = ArrayList<ListItem>()
        if (conferences != null && !conferences.isEmpty()) {
            for (i in conferences.indices) {
                val conf = conferences[i]
                // Kept when start minus 600000 ms is at or before now: a start of 10:20 with now
                // 10:12 gives 10:10, which passes; a start of 10:30 does not.
                if (conf.startTime.getTime() - 600000 <= System.currentTimeMillis()) {
                    // Inserting at index 0 reverses the input order; the caller sorts the result
                    // afterwards.
                    wrappers.add(0, ListItem.forConference(conf))
                }
            }
        }
        return wrappers
    }

    // keeps events that have started or start within the next ten minutes
    private fun wrapUpcomingEvents(views: List<EventView>?): List<ListItem> {
        val wrappers = ArrayList<ListItem>()
        if (views != null && !views.isEmpty()) {
            for (i in views.indices) {
                val view = views[i]
                // Same ten-minute window as for conferences, measured on the occurrence's start
                // date.
                if (view.getStartDate().getTime() - 600000 <= System.currentTimeMillis()) {
                    wrappers.add(0, ListItem.forEvent(view))
                }
            }
        }
        return wrappers
    }

    // constructs the final list based on selected filter
    private fun filterByMode(): ArrayList<ListItem> {
        var newLayoutWrappers = ArrayList<ListItem>()
        when (filter) {
            CyritecFilter.ALL -> {
                if (this.allWrappers.isNotEmpty()) {
                    newLayoutWrappers = this.allWrappers
                }
            }
            CyritecFilter.CHATS -> {
                newLayoutWrappers = ArrayList<ListItem>()
                for (i in this.allWrappers.indices) {
                    val cyritecWrapper = this.allWrappers[i]
                    // Drops stream rows that are not conferences; every other row stays.
                    if (cyritecWrapper.isStream && !cyritecWrapper.isConference) {
                        continue
                    }
                    newLayoutWrappers.add(cyritecWrapper)
                }
                this.filteredWrappers = newLayoutWrappers
            }
            CyritecFilter.STREAMS -> {
                newLayoutWrappers = ArrayList<ListItem>()
                for (i in this.allWrappers.indices) {
                    val cyritecWrapper = this.allWrappers[i]
                    // Keeps streams together with events, mentions and conferences.
                    if (!cyritecWrapper.isStream && !cyritecWrapper.isEvent && !cyritecWrapper.isMention && !cyritecWrapper.isConference) {
                        continue
                    }
                    newLayoutWrappers.add(cyritecWrapper)
                }
                this.filteredWrappers = newLayoutWrappers
            }
            CyritecFilter.UNREAD -> {
                newLayoutWrappers = ArrayList<ListItem>()
                for (i in this.allWrappers.indices) {
                    val cyritecWrapper = this.allWrappers[i]
                    // Keeps rows with at least one unread item, plus mentions, events and
                    // conferences even when nothing is unread.
                    if (cyritecWrapper.unreadCount <= 0 && !cyritecWrapper.isMention && !cyritecWrapper.isEvent && !cyritecWrapper.isConference) {
                        continue
                    }
                    newLayoutWrappers.add(cyritecWrapper)
                }
                this.filteredWrappers = newLayoutWrappers
            }
            CyritecFilter.FAVOURITES -> {
                newLayoutWrappers = ArrayList<ListItem>()
                for (i in this.allWrappers.indices) {
                    val cyritecWrapper = this.allWrappers[i]
                    if (!cyritecWrapper.isFavourite && !cyritecWrapper.isConference) {
                        continue
                    }
                    newLayoutWrappers.add(cyritecWrapper)
                }
                this.filteredWrappers = newLayoutWrappers
            }
            CyritecFilter.FREE_SEARCH -> {}
        }
        return newLayoutWrappers
    }

    /**
     * On a full load, orderedWrappers is the whole sorted list; from the filter setter it is an
     * already filtered list.
     */
    private fun postResults(
        orderedWrappers: ArrayList<ListItem>,
        filterOnly: Boolean
    ) {
        if(orderedWrappers.isNotEmpty()) {
            val lastItem = orderedWrappers.last()
            // If the last row has an end marker, an extra event row made from null is appended
            // after it; being added before storing, it also ends up in allWrappers.
            if (lastItem.getEndMarker() != null) {
                orderedWrappers.add(ListItem.forEvent(null))
            }
        }

        this.filteredWrappers = orderedWrappers
        if (!filterOnly) {
            // Only a full load replaces the stored list, so a filter change never loses rows
            // hidden by the current filter.
            this.allWrappers = orderedWrappers
        }

        if(hasActiveObservers()) {
            Logger2.debug(TAG, "postResults : " + orderedWrappers.size)
            // For other filters on a full load, the list is rebuilt from the allWrappers just
            // stored, and gets the footer entry as above.
            if (filter == CyritecFilter.ALL || filterOnly) {
                results!!.postValue(orderedWrappers)
            } else {
                val filtered = filterByMode()
                if (filtered.lastOrNull()?.getEndMarker() != null) filtered.add(ListItem.forEvent(null))
                results!!.postValue(filtered)
            }
        }
        Logger2.debug(TAG, "loadData end----")
        // Only a full load ends the loading state and runs a queued refresh; filter changes leave
        // both alone.
        if (!filterOnly) {
            loading = false
            flushPendingRefresh()
        }
    }

    // orders CyriTec rows by activity time, newest first
    class ActivityOrderComparator :
        Comparator<ListItem> {
        override fun compare(p1: ListItem, p2: ListItem): Int {
            return compareValues(p2.activityTime, p1.activityTime)
        }
    }

    // orders CyriTec rows by activity time, newest first
    class ActivityComparator :
        Comparator<ListItem> {
        override fun compare(p1: ListItem, p2: ListItem): Int {
            return compareValues(p2.activityTime, p1.activityTime)
        }
    }

    // orders ListItem rows by conference start, latest first
    class ConferenceStartComparator : Comparator<ListItem> {
        /**
         * Rows without a conference or a start time have null here, and compareValues puts null
         * before any value, so with the swapped arguments those rows sort last.
         */
        override fun compare(
            p1: ListItem,
            p2: ListItem
        ): Int {
            val c1 = p1.getConference()
            val c1Start = c1?.startTime
            val c2 = p2.getConference()
            val c2Start = c2?.startTime
            return compareValues(c2Start, c1Start)
        }
    }

    /**
     * Falls back to the rows' sort keys in ascending order when the wrapped comparator finds two
     * rows equal, for example two conferences with the same start.
     */
    class ConferenceTieBreakComparator(private val comparator: Comparator<ListItem>) :
        Comparator<ListItem> {

        override fun compare(
            p1: ListItem,
            p2: ListItem
        ): Int {
            val comp = comparator.compare(p1, p2)
            if (comp == 0) {
                val k1 = p1.getSortKey()
                val k2 = p2.getSortKey()
                return compareValues(k1, k2)
            }
            return comp
        }
    }

    // orders ListItem rows by event start, latest first
    internal class EventStartComparator : Comparator<ListItem> {
        override fun compare(
            arg0: ListItem,
            arg1: ListItem
        ): Int {
            // The arguments are read swapped, so the latest start comes first and rows without an
            // event view or start date sort last.
            val e1 = arg1.getEventView()
            val e2 = arg0.getEventView()
            val c1Start =
                if (e1?.getStartDate() != null) e1.getStartDate().getTime() else null
            return compareValues(
                c1Start,
                if (e2?.getStartDate() != null) e2.getStartDate().getTime() else null
            )
        }
    }

    /**
     * Same tie break as for conferences: rows the wrapped comparator finds equal are ordered by
     * sort key, ascending.
     */
    class EventTieBreakComparator(private val comparator: Comparator<ListItem>) :
        Comparator<ListItem> {

        override fun compare(p1: ListItem, p2: ListItem): Int {
            val comp = comparator.compare(p1, p2)
            if (comp == 0) {
                val k1 = p1.getSortKey()
                val k2 = p2.getSortKey()
                return compareValues(k1, k2)
            }
            return comp
        }
    }

}
