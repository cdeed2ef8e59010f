/*
 * Supplies a presence screen with three kinds of data: a cursor over the personal presence URI, a
 * shortcut list, and the active call diversion. The presence cursor lives in a lazily created
 * LiveData that postCursor fills. A content observer is registered at construction and
 * unregistered in onCleared; on each change to the URI's data it schedules a refill on the main
 * thread. fetchActiveDiversion builds a new coroutine LiveData on each call. It takes the
 * diversion number from the service and falls back to the default rule or to the last emitted
 * value.
 */
package app.event.viewmodel

import android.app.Application
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.providers.ContactsProvider
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import com.evrizo.mobile.android.rx.services.diversion.model.Diversion
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionRules
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutDTO
import diversion.DiversionService
import util.DiversionLineFormatter
import logging.Logger2

class PresenceViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Observer callbacks run on the looper of the thread that constructs the view model, and
     * construction on a thread without a looper throws here.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private var cursorLiveData: MutableLiveData<Cursor?>? = null
    /**
     * This is declared above the init block because initializers run in declaration order, and
     * registration there needs this field already assigned.
     */
    private val contentObserver: ContentObserver =
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                Logger2.debug("amk", "onChange Called for contentresolver URI")
                // LiveData.setValue inside postCursor is only allowed on the main thread, so the
                // refresh is posted there instead of running on the handler's thread.
                EvrizoApplication.runOnMainThread{ postCursor() }
            }
        }

    /**
     * Sorts the caller's list in place by name, with null names first, then puts two null slots in
     * front. For example, [B, A] gives [null, null, A, B], and a null or empty input gives just
     * the two nulls.
     */
    fun buildShortcutList(shortcuts: ArrayList<ShortcutDTO>?): ArrayList<ShortcutDTO?> {
        val newShortcut = ArrayList<ShortcutDTO?>()
        newShortcut.add(0, null)
        newShortcut.add(1, null)
        if(!shortcuts.isNullOrEmpty()) {
            shortcuts.sortWith { i1: ShortcutDTO?, i2: ShortcutDTO? ->
                compareValues(i1?.name, i2?.name)
            }
            newShortcut.addAll(shortcuts)
        }
        return newShortcut
    }

    fun getCursorLiveData(): MutableLiveData<Cursor?>{
        // The first call creates the holder and queries at once, and later calls return the same
        // instance. Until then, postCursor's guard makes observer changes do nothing.
        if(cursorLiveData == null) {
            cursorLiveData = MutableLiveData()
            postCursor()
        }
        return cursorLiveData!!
    }

    private fun postCursor() {
        if (cursorLiveData == null) return
        val data =
            EvrizoApplication.getInstance().contentResolver.query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null)
        // The query result is published as is, so observers can receive a null cursor.
        cursorLiveData!!.value = data
    }

    override fun onCleared() {
        super.onCleared()
        EvrizoApplication.getInstance().contentResolver.unregisterContentObserver(contentObserver)
    }

    init {

        // Passing true means changes to URIs below the presence URI also trigger a refresh.
        EvrizoApplication.getInstance().contentResolver.registerContentObserver(
            ContactsProvider.PERSONAL_PRESENCE_URI,
            true,
            contentObserver
        )
    }

    private val diversionLiveData: LiveData<Diversion> = liveData {
        val data = DiversionService.fetchDiversionRule("PRIMARY")
        data?.let { emit(it) }
    }

    /**
     * The block runs in viewModelScope once the returned LiveData gains an active observer.
     */
    fun fetchActiveDiversion() = liveData<CallDiversionViewObject>(viewModelScope.coroutineContext) {
        val viewObject = CallDiversionViewObject(UserDiversionRules.RuleType.CFWD_ALL)

        // Without a user name, the object with CFWD_ALL and no numbers is emitted as is.
        if (!AppSettings.getInstance().hasUserName()) {
            emit(viewObject)
            return@liveData
        }

        var activeDiversionNumber = DiversionService.getDiversionNumber()

        // No number available: reuse the values emitted last
        if (activeDiversionNumber == null) {
            latestValue?.let {
                viewObject.multipleLines = it.multipleLines
                viewObject.phoneNumberPrimary = it.phoneNumberPrimary
                viewObject.phoneNumberSecondary = it.phoneNumberSecondary
            }
            emit(viewObject)
            return@liveData
        }

        // The literal text "null" counts as no number, so it leads to the default-rule lookup.
        if (!TextUtils.isEmpty(activeDiversionNumber) && !TextUtils.equals(activeDiversionNumber, "null")) {
            viewObject.phoneNumberPrimary = activeDiversionNumber
            viewObject.phoneNumberSecondary = null
            emit(viewObject)
        } else {
            val diversionForDefaultRoutingRule = DiversionService.fetchDefaultDiversion()
            if (diversionForDefaultRoutingRule != null) {
                // For example, two line rules give multipleLines true, and each number is
                // formatted from the rules of its own line type.
                viewObject.multipleLines = diversionForDefaultRoutingRule.userDiversionLineRules.size > 1
                viewObject.phoneNumberPrimary = DiversionLineFormatter.format(diversionForDefaultRoutingRule.userDiversionLineRules,
                    UserDiversionLineRules.LineType.PRIMARY, viewObject.diversionRoutingRulesType)
                viewObject.phoneNumberSecondary = DiversionLineFormatter.format(diversionForDefaultRoutingRule.userDiversionLineRules,
                    UserDiversionLineRules.LineType.SECONDARY, viewObject.diversionRoutingRulesType)
                emit(viewObject)
            } else if(latestValue != null) {
                // When there is no default rule, the previously emitted object is emitted again.
                // If nothing was emitted before, the empty object is emitted instead.
                emit(latestValue!!)
            } else {
                emit(viewObject)
            }
        }
    }

}
