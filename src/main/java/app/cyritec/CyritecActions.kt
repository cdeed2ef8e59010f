/*
 * Routes user actions on mixed list rows (chat rooms, conferences and calendar events, all wrapped
 * as ListItem) to the right screen, meeting join or dialog, and derives the text, icon, time and
 * flags that rows display. The instance methods are null-guarding entry points for the rooms list
 * that forward to the companion functions, which do the work. Most branches pick a path from the
 * item's type and then cast its session or linked conference or event to the matching class, so a
 * mismatched type and session throws a ClassCastException. Joining a conference moves from a known
 * meet ID, or a meeting request, through BelrazoHelper to a fallback dialog when joining fails.
 */
package app.cyritec

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.belrazo.sdk.chat.model.Chat
import com.evrizo.engine.sdk.async.AsyncCompletion
import com.evrizo.engine.sdk.async.AsyncResult
import com.evrizo.engine.sdk.conference.AnswerPlace
import com.evrizo.engine.sdk.conference.Conference
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.EvrizoAlertsManager
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.ui.MainFragmentActivity
import com.evrizo.mobile.android.ui.adapter.EventView
import com.evrizo.mobile.android.ui.fragments.EventDetailsFragment
import com.evrizo.mobile.android.ui.fragments.EventListFragment
import com.evrizo.mobile.android.ui.fragments.RoomsFragment
import app.chat.settings.BelrazoHelper
import app.chat.settings.MeetingRequestService
import app.ui.ConferenceDialogHelper
import logging.Logger2
import model.ListItem
import model.ListItemType
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Centralized actions for list items
 */
class CyritecActions {

    /**
     * The rooms list's row actions (RoomsFragment's RoomActionListener callbacks and its
     * context menu).
     */
    fun openRoom(activity: AppCompatActivity, item: ListItem?) {
        // A null item is ignored; otherwise the type-based open logic runs without the
        // feature-setting check.
        if (item != null) openItem(activity, item)
    }

    /**
     * Only EVENT and CONFERENCE items lead anywhere in joinMeeting; a ROOM item does nothing.
     */
    fun joinRoom(activity: AppCompatActivity, item: ListItem?) {
        if (item != null) joinMeeting(activity, item)
    }

    /**
     * The dialog appears only for ROOM items whose session is a Chat, so other rows are silently
     * ignored.
     */
    fun deleteOrLeaveRoom(activity: AppCompatActivity, item: ListItem?) {
        if (item != null) showDeleteOrLeaveDialog(activity, item)
    }

    /**
     * The item is opened only when the activity is an AppCompatActivity, because the
     * feature-checked open path needs that type.
     */
    fun showRoomDetails(activity: androidx.fragment.app.FragmentActivity, item: ListItem?) {
        if (item != null && activity is AppCompatActivity) openItemWithFeatureCheck(activity, item)
    }

    /**
     * Pins a chat to the favourites, or unpins it.
     */
    fun pinChat(activity: androidx.fragment.app.FragmentActivity, item: ListItem?) {
        // Any item whose session is not a Chat, including a null item, returns here without
        // change.
        val chat = item?.session as? Chat ?: return
        // Each call flips the current state, so two calls leave the chat as it was; null is passed
        // as the completion argument.
        chat.setFavorite(!chat.isFavorite(), null)
    }

    companion object {

        @JvmField
        val instance = CyritecActions()
        
        /**
         * Open item based on its type
         */
        fun openItem(context: AppCompatActivity, cyritecWrapper: ListItem) {
            // The context cast depends on the branch: ROOM and EVENT need a MainFragmentActivity
            // and CONFERENCE needs a RoomsFragment.ConferenceCallback, and any other type does
            // nothing.
            when (cyritecWrapper.type) {
                ListItemType.ROOM -> {
                    // The helper is fetched with the application context rather than the activity,
                    // while the activity is passed only to the chat-open call.
                    val belrazoHelper = BelrazoHelper.getInstance(EvrizoApplication.getInstance())
                    belrazoHelper.openChatById((cyritecWrapper.session as Chat).getId(), context as MainFragmentActivity, cyritecWrapper.peerContact)
                }
                // The session is cast to a nullable Conference, so a null session is passed on to
                // the callback rather than failing here.
                ListItemType.CONFERENCE -> {
                    (context as RoomsFragment.ConferenceCallback).onConferenceDetails(cyritecWrapper.session as Conference?)
                }
                ListItemType.EVENT -> {
                    openEventFragment(context as MainFragmentActivity, cyritecWrapper)
                }
                else -> {}
            }
        }
        
        /**
         * Open item, showing room details when the enhanced conference feature is on
         */
        fun openItemWithFeatureCheck(context: AppCompatActivity, cyritecWrapper: ListItem) {
            when (cyritecWrapper.type) {
                ListItemType.ROOM -> {
                    // The setting defaults to false, so when it is unset a ROOM item goes to the
                    // callback with its binder ID instead of the room details screen.
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
                        openRoomFragment(context, cyritecWrapper)
                    } else {
                        (context as RoomsFragment.ConferenceCallback).onCollaborationRoomSelected(cyritecWrapper.binderId)
                    }
                }
                ListItemType.CONFERENCE -> {
                    (context as RoomsFragment.ConferenceCallback).onConferenceDetails(cyritecWrapper.session as Conference?)
                }
                ListItemType.EVENT -> {
                    openEventFragment(context as MainFragmentActivity, cyritecWrapper)
                }
                else -> {}
            }
        }
        
        /**
         * Join item based on its type
         */
        fun joinItem(context: Context?, cyritecWrapper: ListItem) {
            // The CONFERENCE branch requires a linked conference; the !! throws a
            // NullPointerException when it is missing, whereas canJoin checks for it first.
            if (cyritecWrapper.type == ListItemType.CONFERENCE) {
                EvrizoApplication.getInstance().getAppCore().getEngine()
                    .getConferenceService()
                    .joinConference(cyritecWrapper.currentLinkedConference!!.getId(), AnswerPlace.AnswerPlaceAll, JoinCallback())
            } else if (cyritecWrapper.type == ListItemType.EVENT) {
                // EVENT items are not joined directly: the event dialog is shown with the linked
                // event, which may be null.
                ConferenceDialogHelper.getInstance().showEventDialog(context, cyritecWrapper.currentLinkedEvent)
            }
        }
        
        /**
         * Check if conference can be joined
         */
        fun canJoin(cyritecWrapper: ListItem): Boolean {
            // Only a present linked conference or event whose web-meet flag is set counts as
            // joinable; ROOM and any other type always return false.
            return when (cyritecWrapper.type) {
                ListItemType.CONFERENCE -> cyritecWrapper.currentLinkedConference != null && cyritecWrapper.currentLinkedConference!!.getWebMeetAllowed()
                ListItemType.EVENT -> cyritecWrapper.currentLinkedEvent != null && cyritecWrapper.currentLinkedEvent!!.isWebMeetAllowed()
                else -> false
            }
        }
        
        /**
         * Join meeting based on item type and available meeting information
         */
        fun joinMeeting(context: AppCompatActivity, cyritecWrapper: ListItem) {
            // EVENT and CONFERENCE take different paths; the conference path is also re-entered
            // from the retry dialog and from a "retry" request error.
            if (cyritecWrapper.type == ListItemType.EVENT) {
                joinEvent(context, cyritecWrapper)
            } else if (cyritecWrapper.type == ListItemType.CONFERENCE) {
                joinConference(context, cyritecWrapper)
            }
        }
        
        /**
         * Join conference, either with existing meet ID or request new meeting
         */
        fun joinConference(context: AppCompatActivity, cyritecWrapper: ListItem) {
            // An item that already carries a meet ID skips the network request and starts the
            // meeting directly.
            if (!TextUtils.isEmpty(cyritecWrapper.meetId)) {
                startMeeting(context, cyritecWrapper.meetId!!, cyritecWrapper)
            } else {
                // Without a meet ID the linked conference's ID is sent to request a meeting, so a
                // missing linked conference throws here; the response and error handlers both keep
                // the activity and item.
                MeetingRequestService.getInstance(context).requestMeeting(cyritecWrapper.currentLinkedConference!!.getId(),
                    { response -> handleMeetResponse(context, cyritecWrapper, response) },
                    { error -> handleMeetError(context, cyritecWrapper, error) })
            }
        }
        
        /**
         * Join an event using Belrazo SDK
         */
        fun joinEvent(context: Context?, cyritecWrapper: ListItem) {
            // Failure of the web meet falls back to the event dialog through EventOpenCallback;
            // the context must be a MainFragmentActivity or null for the cast.
            BelrazoHelper.getInstance(EvrizoApplication.getInstance()).startWebMeet(cyritecWrapper.currentLinkedEvent, context as MainFragmentActivity?,
                EventOpenCallback(context, cyritecWrapper))
        }
        
        /**
         * Show delete or leave dialog for collaboration room
         */
        fun showDeleteOrLeaveDialog(context: Context, cyritecWrapper: ListItem) {
            // The message and the positive button both depend on whether the current user owns the
            // chat: an owner is asked to delete and anyone else to leave.
            if (cyritecWrapper.type == ListItemType.ROOM && cyritecWrapper.session is Chat) {
                val chat = cyritecWrapper.session as Chat
                var message = StringBuilder()
                // An individual chat builds its text by concatenation, e.g. the confirmation text,
                // then a space and the topic in quotes, then a question mark; other chats use a
                // formatted resource.
                if (chat.isIndividualChat()) {
                    message.append(EvrizoApplication.getInstance().getString(
                        if (chat.getOwner().isMyself()) R.string.collaboration_delete_confirmation else R.string.collaboration_leave_confirmation))
                    message.append(" \"").append(chat.getTopic()).append("\"?")
                } else {
                    // The builder is replaced, not appended to, with the confirmation text and
                    // topic filled into the formatted resource's placeholders.
                    message = StringBuilder(context.getString(R.string.collaboration_delete_steam, if (chat.getOwner().isMyself()) context.getString(R.string.collaboration_delete_confirmation) else context.getString(R.string.collaboration_leave_confirmation), (cyritecWrapper.session as Chat).getTopic()))
                }
                // Confirming removes the chat through BelrazoHelper; Cancel only dismisses, and
                // both handlers ignore the button index.
                val alert = AlertDialog.Builder(context)
                    .setMessage(message.toString())
                    .setPositiveButton(
                        if (chat.getOwner().isMyself())
                            R.string.delete_ok_button
                        else
                            R.string.collaboration_leave
                    ) { di, i -> deleteChat(chat, di, i) }
                    .setNegativeButton(R.string.button_cancel) { di, i -> dismissDialog(di, i) }
                    .create()
                alert.show()
            }
        }
        
        /**
         * Get icon resource for item type
         */
        fun getIconRes(cyritecWrapper: ListItem): Int {
            // Individual chats get the avatar icon and group chats the room icon; every non-chat
            // session, null included, gets the meeting icon.
            return if (cyritecWrapper.session is Chat) {
                if ((cyritecWrapper.session as Chat).isIndividualChat()) {
                    R.drawable.ic_avatar
                } else {
                    R.drawable.ic_cyritec_default
                }
            } else {
                R.drawable.ic_meet_default
            }
        }
        
        /**
         * Get subtitle for item type
         */
        fun getSubtitle(cyritecWrapper: ListItem): String {
            // Each branch falls back to an empty string, so callers never receive null for a
            // missing repository, chat, linked conference or linked event.
            return when (cyritecWrapper.type) {
                ListItemType.ROOM -> {
                    // Room subtitles come from the repository's current copy of the chat, looked
                    // up by ID, rather than from the list item's own session.
                    val chatRepo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatRepo()
                    if (chatRepo != null) {
                        val chatModel = chatRepo.getChatById((cyritecWrapper.session as Chat).getId())
                        if (chatModel != null) {
                            chatModel.getLastFeedContent()
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                }
                ListItemType.CONFERENCE -> {
                    // The null check is on the linked conference, but the organizer is read from
                    // the session, which must also be a Conference.
                    if (cyritecWrapper.currentLinkedConference != null) {
                        (cyritecWrapper.session as Conference).getOrganizer().getDisplayName()
                    } else {
                        ""
                    }
                }
                ListItemType.EVENT -> {
                    // As with conferences, the check is on the linked event while the organizer
                    // text is read from the session cast to EventView.
                    if (cyritecWrapper.currentLinkedEvent != null) {
                        (cyritecWrapper.session as EventView).getOrganiser()
                    } else {
                        ""
                    }
                }
                else -> ""
            }
        }
        
        /**
         * Get time text for conference or event
         */
        fun getTimeText(cyritecWrapper: ListItem): String {
            return when (cyritecWrapper.type) {
                // Only CONFERENCE and EVENT have a time text; ROOM and other types return an empty
                // string.
                ListItemType.CONFERENCE -> {
                    if (cyritecWrapper.session != null) {
                        // Times use 24-hour hours and minutes in the device locale, e.g. a 09:00
                        // to 09:30 conference gives "09:00 - 09:30".
                        val dfTime = SimpleDateFormat("HH:mm", Locale.getDefault())
                        // The session check above does not cover the linked conference, which the
                        // !! requires to be set.
                        val start = dfTime.format(cyritecWrapper.currentLinkedConference!!.getStartTime())
                        val end = dfTime.format(cyritecWrapper.currentLinkedConference!!.getEndTime())
                        "$start - $end"
                    } else {
                        ""
                    }
                }
                // An EVENT item must have a linked event, or the !! throws; its range formatting
                // is left to EventView.
                ListItemType.EVENT -> cyritecWrapper.currentLinkedEvent!!.getFormattedDateRange()
                else -> ""
            }
        }
        
        /**
         * Get last feed timestamp for a chat, or start time for an event or conference
         */
        fun getLastFeedTime(cyritecWrapper: ListItem): Long {
            // A null session yields 0, which places such items as the oldest when callers order by
            // this value.
            return if (cyritecWrapper.session != null) {
                when (cyritecWrapper.session) {
                    is Chat -> (cyritecWrapper.session as Chat).getLastFeedTimeStamp()
                    is EventView -> (cyritecWrapper.session as EventView).getStartDate().getTime()
                    else -> {
                        (cyritecWrapper.session as Conference).getStartTime().getTime()
                    }
                }
            } else {
                0
            }
        }
        
        /**
         * Get topic/name for chat, conference, or event
         */
        fun getTitle(cyritecWrapper: ListItem): String {
            // Dispatch is on the session's class rather than the item type; a null or unknown
            // session yields an empty title.
            return when (cyritecWrapper.session) {
                is Chat -> (cyritecWrapper.session as Chat).getTopic()
                is Conference -> (cyritecWrapper.session as Conference).getName()
                is EventView -> (cyritecWrapper.session as EventView).getTitle()
                else -> ""
            }
        }
        
        /**
         * Get unread count for chat
         */
        fun getUnreadCount(cyritecWrapper: ListItem): Int {
            // Only ROOM items have unread counts, read from the repository's copy of the chat; a
            // missing repository or chat gives 0.
            if (cyritecWrapper.type == ListItemType.ROOM) {
                val chatRepo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatRepo()
                if (chatRepo != null) {
                    val chatById = chatRepo.getChatById((cyritecWrapper.session as Chat).getId())
                    if (chatById != null) {
                        return chatById.getUnreadFeedCount()
                    }
                }
            }
            return 0
        }
        
        /**
         * Check if chat is favorite
         */
        fun isFavorite(cyritecWrapper: ListItem): Boolean {
            // Non-chat sessions, and null, are never favourites.
            return if (cyritecWrapper.session is Chat) (cyritecWrapper.session as Chat).isFavorite() else false
        }
        
        /**
         * Check if item is conference or event (not chat)
         */
        fun isConferenceOrEvent(cyritecWrapper: ListItem): Boolean {
            // A null session is neither, so this is false for it even though it is not a Chat
            // either.
            return cyritecWrapper.session != null && (cyritecWrapper.session !is Chat)
        }
        
        /**
         * Check if conference or event is starting soon (within 10 minutes)
         */
        fun isStartingSoon(cyritecWrapper: ListItem): Boolean {
            // A null session means no start time can be read, so the item is never treated as
            // starting soon.
            if (cyritecWrapper.session == null) {
                return false
            }
            // The threshold is 10 × 60 × 1000 = 600000 ms before the start, and past starts also
            // count, e.g. a start at 10:00 is "soon" from 09:50 onward, including after 10:00.
            return when (cyritecWrapper.type) {
                // ROOM items use their linked conference's start time, and are never soon without
                // one.
                ListItemType.ROOM -> {
                    if (cyritecWrapper.currentLinkedConference != null) {
                        (cyritecWrapper.currentLinkedConference!!.getStartTime().getTime() - 10 * 60 * 1000) <= System.currentTimeMillis()
                    } else {
                        false
                    }
                }
                ListItemType.EVENT -> {
                    if (cyritecWrapper.currentLinkedEvent != null) {
                        (cyritecWrapper.currentLinkedEvent!!.getStartDate().getTime() - 10 * 60 * 1000) <= System.currentTimeMillis()
                    } else {
                        false
                    }
                }
                // CONFERENCE items read the session directly, so the session must be a Conference.
                ListItemType.CONFERENCE -> {
                    ((cyritecWrapper.session as Conference).getStartTime().getTime() - 10 * 60 * 1000) <= System.currentTimeMillis()
                }
                else -> false
            }
        }
        
        /**
         * Check if chat is a stream or a group chat (not individual)
         */
        fun isGroupChat(cyritecWrapper: ListItem): Boolean {
            // && binds tighter than ||, so a chat counts as a group when it has a tag whose value
            // equals the stream marker, or when it is not individual.
            return cyritecWrapper.session is Chat && ((cyritecWrapper.session as Chat).getTags() != null && (cyritecWrapper.session as Chat).getTags().containsValue("MITEL_STREAM") || !(cyritecWrapper.session as Chat).isIndividualChat())
        }
        
        /**
         * Get meet ID of the conference, linked conference or linked event, or empty
         */
        fun getMeetId(cyritecWrapper: ListItem): String {
            return when (cyritecWrapper.type) {
                ListItemType.CONFERENCE -> {
                    // "-1" is treated like an empty ID; the session must be non-null here or the
                    // !! throws.
                    if (!TextUtils.isEmpty((cyritecWrapper.session as Conference?)!!.getMeetId()) && "-1" != (cyritecWrapper.session as Conference).getMeetId()) {
                        (cyritecWrapper.session as Conference).getMeetId()
                    } else {
                        ""
                    }
                }
                ListItemType.ROOM -> {
                    // Unlike the CONFERENCE branch, an empty string passes this null check and is
                    // returned as is.
                    if (cyritecWrapper.currentLinkedConference != null && cyritecWrapper.currentLinkedConference!!.getMeetId() != null && "-1" != cyritecWrapper.currentLinkedConference!!.getMeetId()) {
                        cyritecWrapper.currentLinkedConference!!.getMeetId()
                    } else {
                        ""
                    }
                }
                ListItemType.EVENT -> {
                    // Event meet IDs have no "-1" check; only null falls back to an empty string.
                    if (cyritecWrapper.currentLinkedEvent != null && cyritecWrapper.currentLinkedEvent!!.getBelrazoMeetId() != null) {
                        cyritecWrapper.currentLinkedEvent!!.getBelrazoMeetId()
                    } else {
                        ""
                    }
                }
                else -> ""
            }
        }

        /**
         * Get chat ID or binder ID of the session, or empty
         */
        fun getBinderId(cyritecWrapper: ListItem): String {
            // Checks run on the session's class, so an EventView with no binder ID, or a null
            // session, yields an empty string.
            return when {
                cyritecWrapper.session is Chat -> (cyritecWrapper.session as Chat).getId()
                cyritecWrapper.session is EventView -> {
                    (cyritecWrapper.session as EventView).getBelrazoBinderId() ?: ""
                }

                cyritecWrapper.session is Conference -> (cyritecWrapper.session as Conference).getBinderId()
                else -> {
                    ""
                }
            }
        }
        
        // Private helper methods
        
        private fun handleMeetResponse(context: AppCompatActivity, cyritecWrapper: ListItem, response: JSONObject) {
            try {
                // A RESPONSE_ACCEPTED code does not start a meeting: it opens a non-cancelable
                // dialog whose Retry re-runs joinMeeting, which requests again while meetId is
                // still empty. Any other code must carry data.meet_id, or the JSONException is
                // caught and the conference dialog is shown, as when joining fails.
                if ("RESPONSE_ACCEPTED" == response.optString("code")) {
                    val retryAlert = AlertDialog.Builder(context)
                    retryAlert.setMessage("fail")
                    retryAlert.setCancelable(false).setPositiveButton(context.getString(R.string.button_retry)) { di, i -> retryOpen(context, cyritecWrapper, di, i) }
                    retryAlert.setNegativeButton(context.getString(R.string.button_cancel)) { di, i -> cancelDialog(di, i) }
                    val alert = retryAlert.create()
                    alert.show()
                } else {
                    val data = response.getJSONObject("data")
                    val meetId = data.getString("meet_id")
                    startMeeting(context, meetId, cyritecWrapper)
                }
            } catch (e: JSONException) {
                // Parse failures fall back to the same conference dialog that a failed meeting
                // join shows.
                e.printStackTrace()
                FallbackCallback(context, cyritecWrapper).onFailure()
            }
        }
        
        private fun handleMeetError(context: AppCompatActivity, cyritecWrapper: ListItem, error: VolleyError) {
            // The error is logged for every failure, but only a message equal to "retry" leads
            // anywhere further.
            Logger2.log("error", error.toString() + " : " + error.message)
            if ("retry" == error.message) {
                // Each such error starts joinMeeting again, which sends another request while the
                // item's meet ID is still empty.
                joinMeeting(context, cyritecWrapper)
            }
        }
        
        private fun startMeeting(activity: AppCompatActivity, meetId: String, cyritecWrapper: ListItem) {
            // The linked conference goes along with the meet ID, and a failed join shows the
            // conference dialog through FallbackCallback.
            val belrazoHelper = BelrazoHelper.getInstance(EvrizoApplication.getInstance())
            belrazoHelper.joinMeet(meetId, cyritecWrapper.currentLinkedConference, activity as MainFragmentActivity,
                FallbackCallback(activity, cyritecWrapper))
        }
        
        private fun openEventFragment(activity: MainFragmentActivity, cyritecWrapper: ListItem) {
            val fragment = EventDetailsFragment()
            val args = Bundle()
            val eventView: EventView? = cyritecWrapper.currentLinkedEvent
            // The linked event is passed to the details fragment as a parcelable under
            // "eventViewObj"; a null event is stored as null.
            args.putParcelable("eventViewObj", eventView)
            fragment.setArguments(args)
            activity.addDetailsFragment(fragment)
        }
        
        private fun openRoomFragment(activity: AppCompatActivity, cyritecWrapper: ListItem) {
            // The title is set only for a MainFragmentActivity, yet the cast below throws a
            // ClassCastException for any other activity.
            if (activity is MainFragmentActivity) {
                activity.setActionBarTitleRes(R.string.collaboration_room_details)
            }
            val fragment = EventListFragment()
            val args = Bundle()
            // The room's binder ID is the only argument handed to the room details fragment.
            args.putString("binderId", cyritecWrapper.binderId)
            fragment.setArguments(args)
            (activity as MainFragmentActivity).addDetailsFragment(fragment)
        }
        
        /**
         * Retry restarts the whole join flow for the same item, and the dialog handler arguments
         * are not used.
         */
        private fun retryOpen(context: AppCompatActivity, cyritecWrapper: ListItem, di: DialogInterface, i: Int) {
            joinMeeting(context, cyritecWrapper)
        }
        
        private fun cancelDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }
        
        private fun deleteChat(chat: Any?, di: DialogInterface, i: Int) {
            // The chat arrives as Any? from the dialog handler and is cast back to a nullable Chat
            // before removal.
            BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeChat(chat as Chat?)
        }
        
        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }
        
        /**
         * Bound to one activity and item, so a failed join shows the conference dialog for that
         * item's linked conference.
         */
        private class FallbackCallback(private val activity: AppCompatActivity, private val cyritecWrapper: ListItem) : BelrazoHelper.ResultCallback {
            override fun onSuccess() {
                // Meeting opened, no additional action needed
            }
            
            override fun onFailure() {
                ConferenceDialogHelper.getInstance().showConferenceDialog(activity, cyritecWrapper.currentLinkedConference)
            }
        }
        
        /**
         * Keeps the context and item so that a failed web meet can show the event dialog for that
         * item's linked event.
         */
        private class EventOpenCallback(private val context: Context?, private val cyritecWrapper: ListItem) : BelrazoHelper.ResultCallback {
            private fun openEvent(context: Context?, cyritecWrapper: ListItem) {
                ConferenceDialogHelper.getInstance().showEventDialog(context, cyritecWrapper.currentLinkedEvent)
            }
            
            override fun onSuccess() {
                // Event opened, no additional action needed
            }
            
            override fun onFailure() {
                // The dialog is posted to the main thread because Android UI may only be touched
                // there, and the failure callback may arrive on another thread.
                EvrizoApplication.runOnMainThread { openEvent(context, cyritecWrapper) }
            }
        }
        
        /**
         * Completion of the engine's conference join only reports back by toast, with no change to
         * the list or screen.
         */
        private class JoinCallback : AsyncCompletion<Void> {
            override fun onSuccess(result: AsyncResult<Void>) {
                // A successful join shows the in-progress message as a long toast.
                EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress, Toast.LENGTH_LONG)
            }
            
            override fun onFailure(throwable: Throwable) {
                // A failed join shows a short toast, and the throwable is not logged or shown.
                EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT)
            }
        }
    }
}
