/*
 * Shows one call's recording state in a list row: a status line, a duration counter, the avatar
 * and the start/stop, pause/resume and save/discard buttons. bind either replaces the row's
 * CTICallStateDTO, or patches the current one in place from a payload Bundle, then posts the timer
 * update and flushes the data binding. Status text is built from the current event, call status
 * and offered recording actions, and a transient event message overrides it for four seconds
 * through the main-thread handler. Button clicks send the matching action, call id and state token
 * through the view model and disable the button until a failure callback or the next icon query
 * enables it again.
 */
package ui.recording

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.recording.RecordingActionListener
import com.evrizo.mobile.android.ContactImageLoader
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.RecordingCallback
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO.Event
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO.Status
import com.evrizo.mobile.android.rx.services.cti.model.CallActionDTO.Action
import com.evrizo.mobile.android.rx.services.cti.model.CallActionDTO
import com.evrizo.mobile.android.rx.services.cti.model.RemoteParty
import com.evrizo.mobile.android.ui.fragments.CtiRecordingViewModel
import app.databinding.CtiBinding
import io.reactivex.disposables.CompositeDisposable
import app.ui.WeakDrawableSpan
import java.util.Date
import java.util.concurrent.TimeUnit

open class RecordingViewHolder : RecyclerView.ViewHolder {
    /**
     * Only the three-argument constructor sets binding and viewModel, so every member that reads
     * them needs a holder built that way; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: CtiBinding
    private lateinit var viewModel: CtiRecordingViewModel
    private var listener: RecordingActionListener? = null
    /**
     * Holds the avatar image load subscription, which is passed to ContactImageLoader, so clearing
     * it disposes a load still pending for a previous call.
     */
    private val disposableBag = CompositeDisposable()
    /**
     * Bound to the main looper so that refreshStatus runs on the UI thread, where it writes to a
     * view.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fired four seconds after an event message is shown and replaces it with the status computed
     * from the current state. The call is made directly, without going through statusText, because
     * messageText may still be non-empty at that point.
     */
    private val refreshStatus = Runnable { binding.recordingStatus.text = statusTextValue }
    /**
     * A transient event or error message. While it is non-empty, statusText returns it instead of
     * the computed status.
     */
    private var messageText: CharSequence = ""
    /**
     * Posted to the timer view on each bind so that it runs after the binding change. It does not
     * post itself again; between binds the counter advances on its own.
     */
    private val tickTimer = Runnable { updateDurationTimer() }
    private var timerRunning = false

    constructor(binding: CtiBinding, viewModel: CtiRecordingViewModel, listener: RecordingActionListener?) : super(binding.root) {
        this.binding = binding
        this.viewModel = viewModel
        this.listener = listener
        disposableBag.clear()
    }

    constructor(view: View) : super(view)

    /**
     * Does nothing for an empty message. Callers run clearStatus first so that an earlier delayed
     * refresh cannot cut the new message short.
     */
    private fun showStatusText() {
        if (!TextUtils.isEmpty(messageText)) {
            binding.recordingStatus.text = messageText
            handler.postDelayed(refreshStatus, 4000L)
        }
    }

    /**
     * The recording flag is the external recording state, and the first matching action decides
     * the text, so priority matters. For example, actions [PAUSE_REC, DISCARD_REC] take the
     * DISCARD_REC branch and give the "will be saved" text. A non-recording call gets the idle
     * prompt only if it is recordable and either offers some action or is held, by status or by
     * event.
     */
    private fun buildRecordingLabel(recording: Boolean, actions: List<Action>): CharSequence {
        val label = SpannableStringBuilder()
        if (recording) {
            if (!actions.isEmpty()) {
                if (actions.contains(Action.SAVE_REC)) {
                    // The first space separates the words from the icon. The second space carries
                    // the small save drawable as an exclusive span, so it is drawn as the icon in
                    // place of a blank.
                    label.append(EvrizoApplication.getInstance().getString(R.string.press_to_save_call_recording)).append(' ')
                            .append(" ", WeakDrawableSpan(binding.recordingStatus.context, R.drawable.ic_content_save_rec_small),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (actions.contains(Action.DISCARD_REC)) {
                    label.append(EvrizoApplication.getInstance().getString(R.string.call_recording_will_be_saved))
                } else if (actions.contains(Action.PAUSE_REC)) {
                    if (actions.contains(Action.SAVE_REC)) {
                        label.append(EvrizoApplication.getInstance().getString(R.string.press_to_save_call_recording)).append(' ')
                                .append(" ", WeakDrawableSpan(binding.recordingStatus.context, R.drawable.ic_content_save_rec_small),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        label.append(EvrizoApplication.getInstance().getString(R.string.call_recording_will_be_saved))
                    }
                } else if (actions.contains(Action.RESUME_REC)) {
                    label.append(EvrizoApplication.getInstance().getString(R.string.call_recording_is_paused))
                }
            }
        } else if (binding.callRecording!!.recordable && (!actions.isEmpty() || binding.callRecording!!.status == CTICallStateDTO.Status.HELD || binding.callRecording!!.event != null && binding.callRecording!!.event == CTICallStateDTO.Event.HELD)) {
            // Same two-space layout as the save prompt, but the span shows the start-recording
            // icon.
            label.append(EvrizoApplication.getInstance().getString(R.string.personal_call_recording_idle)).append(' ')
                    .append(" ", WeakDrawableSpan(binding.recordingStatus.context, R.drawable.ic_content_start_rec_black),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return label
    }

    /**
     * Half opacity marks a disabled button, because isEnabled alone does not change how an
     * ImageView looks.
     */
    private fun setButtonEnabled(enabled: Boolean, imageView: ImageView) {
        imageView.isEnabled = enabled
        if (enabled) {
            imageView.alpha = 1.0f
        } else {
            imageView.alpha = 0.5f
        }
    }

    /**
     * The event takes precedence over the call status. The eight events listed in the first branch
     * derive their label from the offered actions. Saved and started events use fixed strings. Any
     * other event gives an empty text, even on an active call. Without an event, only ACTIVE or
     * HELD calls get a label.
     */
    private val statusTextValue: CharSequence
        get() {
            val status = SpannableStringBuilder()
            if (binding.callRecording!!.event != null) {
                when (binding.callRecording!!.event) {
                    Event.EXTERNAL_RECORDING_STARTED, Event.EXTERNAL_RECORDING_RESUMED, Event.EXTERNAL_RECORDING_PAUSED, Event.EXTERNAL_RECORDING_DISCARDED, Event.EXTERNAL_RECORDING_FAILED, Event.RECORDING_STOPPED, Event.RESUMED, Event.HELD -> status.append(buildRecordingLabel(binding.callRecording!!.externalRecording, binding.callRecording!!.recordingActions))
                    Event.EXTERNAL_RECORDING_SAVED -> status.append(EvrizoApplication.getInstance().getString(R.string.call_recording_will_be_saved))
                    Event.RECORDING_STARTED -> status.append(EvrizoApplication.getInstance().getString(R.string.personal_call_recording_started))
                    else -> {}
                }
            } else if (binding.callRecording!!.status == CTICallStateDTO.Status.ACTIVE || binding.callRecording!!.status == CTICallStateDTO.Status.HELD) {
                status.append(buildRecordingLabel(binding.callRecording!!.externalRecording, binding.callRecording!!.recordingActions))
            }

            return status
        }

    /**
     * determines event message if any should be displayed (otherwise empty string)
     */
    private val eventMessage: CharSequence
        get() {
            var eventMessage: CharSequence = ""

            // The null check comes first so that the !! on event cannot throw; with no call state
            // the message stays empty.
            if (binding.callRecording != null && binding.callRecording!!.event != null) {
                when (binding.callRecording?.event) {
                    Event.EXTERNAL_RECORDING_FAILED -> eventMessage = EvrizoApplication.getInstance().getString(R.string.call_recording_error)
                    Event.EXTERNAL_RECORDING_RESUMED -> eventMessage = EvrizoApplication.getInstance().getString(R.string.call_recording_resumed)
                    Event.EXTERNAL_RECORDING_PAUSED -> eventMessage = EvrizoApplication.getInstance().getString(R.string.call_recording_is_paused)
                    Event.EXTERNAL_RECORDING_DISCARDED -> eventMessage = EvrizoApplication.getInstance().getString(R.string.call_recording_discarded)
                    Event.RECORDING_STOPPED -> eventMessage = EvrizoApplication.getInstance().getString(R.string.personal_call_recording_stopped)
                    else -> {}
                }
            }
            return eventMessage
        }

    /**
     * With no personal start time, the start is now, so elapsed time is zero and only the stored
     * duration counts. For example, a start 90 s ago plus 30 s stored gives 120 s, which is 2 min
     * 0 s, so base becomes elapsedRealtime minus 120000 and the Chronometer shows 02:00.
     */
    private fun updateDurationTimer() {
        var startDate = Date()
        if (binding.callRecording!!.personalRecordingStartedAt != null) {
            startDate = binding.callRecording!!.personalRecordingStartedAt!!
        }
        var existingDuration: Int
        // An external recording uses its own stored duration. Both branches still add the time
        // since personalRecordingStartedAt.
        if (binding.callRecording!!.externalRecording) {
            existingDuration = binding.callRecording!!.externalRecordingDuration
        } else {
            existingDuration = binding.callRecording!!.recordingDuration
        }
        val duration = Date().time - startDate.time
        var durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) + existingDuration
        val minutes: Long = durationInSeconds / 60
        val seconds: Long = durationInSeconds % 60
        binding.recordingTimer.base = SystemClock.elapsedRealtime() - (minutes * 60000 + seconds * 1000)
        // the timer runs while recording or while an external recording is running and not paused
        if (binding.callRecording!!.recording || binding.callRecording!!.externalRecording && !binding.callRecording!!.externalRecordingPaused) {
            binding.recordingTimer.start()
            timerRunning = true
            binding.recordingTimer.visibility = View.VISIBLE
        } else {
            binding.recordingTimer.stop()
            timerRunning = false
            // A paused external recording keeps the frozen counter visible. Every other stopped
            // case hides it.
            if (binding.callRecording!!.externalRecording && binding.callRecording!!.externalRecordingPaused) {
                binding.recordingTimer.visibility = View.VISIBLE
            } else {
                binding.recordingTimer.visibility = View.GONE
            }
        }
    }

    private fun loadAvatar(calledNumber: String) {
        // Numbers that are empty or contain "internal" are not looked up and get the default
        // avatar.
        if (!TextUtils.isEmpty(calledNumber) && !calledNumber.contains("internal")) {
            ContactImageLoader.loadContactImage(calledNumber, binding.avatarImage, R.drawable.ic_avatar, disposableBag)
        } else {
            binding.avatarImage.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_avatar))
        }
    }

    /**
     * Removes any pending refreshStatus so that a stale delayed callback cannot overwrite what is
     * shown next.
     */
    open fun clearStatus() {
        messageText = ""
        handler.removeCallbacks(refreshStatus)
    }

    /**
     * The save icon is the default. The discard icon appears when DISCARD_REC is offered, or when
     * no actions are offered and the last event is EXTERNAL_RECORDING_SAVED. The button is always
     * re-enabled here, which undoes the disable set by a click.
     */
    open fun getSaveDeleteIcon(): Drawable {
        var icon: Drawable = binding.saveDeleteButton.resources.getDrawable(R.drawable.ic_content_save_rec, null)
        if (binding.callRecording!!.recordingActions.size > 0) {
            if (binding.callRecording!!.recordingActions.contains(Action.DISCARD_REC)) {
                icon = binding.saveDeleteButton.resources.getDrawable(R.drawable.ic_content_discard_rec, null)
            }
        } else if (binding.callRecording!!.event == Event.EXTERNAL_RECORDING_SAVED) {
            icon = binding.saveDeleteButton.resources.getDrawable(R.drawable.ic_content_discard_rec, null)
        }
        setButtonEnabled(true, binding.saveDeleteButton)
        return icon
    }

    /**
     * The start icon shows when START_REC is offered or the list is empty. Any other non-empty
     * list shows the stop icon. The button is enabled only if START_REC or STOP_REC is present.
     */
    open fun getStartStopIcon(): Drawable {
        var icon: Drawable = binding.startStopButton.resources.getDrawable(R.drawable.ic_content_start_rec, null)
        if (binding.callRecording!!.recordingActions.size > 0) {
            if (binding.callRecording!!.recordingActions.contains(Action.START_REC)) {
                icon = binding.startStopButton.resources.getDrawable(R.drawable.ic_content_start_rec, null)
            } else {
                icon = binding.startStopButton.resources.getDrawable(R.drawable.ic_content_stop_rec, null)
            }
        }
        setButtonEnabled(hasStartStopAction(), binding.startStopButton)
        return icon
    }

    /**
     * A non-empty payload is a partial update: each key present overwrites one field of the state
     * already bound, which must exist. Absent keys keep their old values.
     */
    fun bind(ctiCallStateDTO: CTICallStateDTO, payload: Bundle?) {
        if (payload != null && !payload.isEmpty) {
            clearStatus()
            if (payload.containsKey("stateToken")) {
                binding.callRecording!!.stateToken = payload.getString("stateToken")!!
            }
            if (payload.containsKey("callId")) {
                binding.callRecording!!.callId = payload.getString("callId")!!
            }
            if (payload.containsKey("userId")) {
                binding.callRecording!!.userId = payload.getString("userId")!!
            }
            if (payload.containsKey("inbound")) {
                binding.callRecording!!.inbound = payload.getBoolean("inbound")
            }
            if (payload.containsKey("status")) {
                binding.callRecording!!.status = payload.getSerializable("status") as CTICallStateDTO.Status
            }
            if (payload.containsKey("event")) {
                binding.callRecording!!.event = payload.getSerializable("event") as Event?
            }
            if (payload.containsKey("eventDescription")) {
                binding.callRecording!!.eventDescription = payload.getString("eventDescription")
            }
            if (payload.containsKey("duration")) {
                binding.callRecording!!.duration = payload.getInt("duration")
            }
            if (payload.containsKey("recording")) {
                binding.callRecording!!.recording = payload.getBoolean("recording")
            }
            if (payload.containsKey("recordingDuration")) {
                binding.callRecording!!.recordingDuration = payload.getInt("recordingDuration")
            }
            if (payload.containsKey("externalRecording")) {
                binding.callRecording!!.externalRecording = payload.getBoolean("externalRecording")
            }
            if (payload.containsKey("externalRecordingDuration")) {
                binding.callRecording!!.externalRecordingDuration = payload.getInt("externalRecordingDuration")
            }
            if (payload.containsKey("externalRecordingPaused")) {
                binding.callRecording!!.externalRecordingPaused = payload.getBoolean("externalRecordingPaused")
            }
            if (payload.containsKey("deviceIds")) {
                binding.callRecording!!.deviceIds = payload.getStringArrayList("deviceIds")
            }
            if (payload.containsKey("actions")) {
                binding.callRecording!!.actions = payload.getParcelableArrayList<CallActionDTO>("actions")
            }
            if (payload.containsKey("remoteParty")) {
                binding.callRecording!!.remoteParty = payload.getParcelable<RemoteParty>("remoteParty")
            }
            if (payload.containsKey("calledNumber")) {
                // Applied after remoteParty, so a payload that carries both sets the number on the
                // newly restored party. With no party, these keys are ignored.
                binding.callRecording!!.remoteParty?.displayNumber = payload.getString("calledNumber")
            }
            if (payload.containsKey("displayName")) {
                binding.callRecording!!.remoteParty?.displayName = payload.getString("displayName")
            }
            if (payload.containsKey("recordingStartAt")) {
                binding.callRecording!!.personalRecordingStartedAt = payload.getSerializable("recordingStartAt") as Date?
            }
            if (payload.containsKey("recordable")) {
                binding.callRecording!!.recordable = payload.getBoolean("recordable")
            }
            // The event message is computed from the patched state. The timer is reposted because
            // the duration fields may have changed.
            messageText = eventMessage
            showStatusText()
            binding.recordingTimer.post(tickTimer)
            // The state object was changed in place rather than replaced, so every binding
            // expression is marked dirty and evaluated at once.
            binding.invalidateAll()
            binding.executePendingBindings()
        } else {
            // A missing state or a different call id means the row now shows another call. Only
            // then are old subscriptions disposed and the avatar loaded again, so rebinding the
            // same call keeps its avatar.
            val callIdUpdated: Boolean = binding.callRecording == null || !TextUtils.equals(ctiCallStateDTO.callId, binding.callRecording?.callId)
            clearStatus()
            if (callIdUpdated) {
                disposableBag.clear()
                if (ctiCallStateDTO.remoteParty != null && ctiCallStateDTO.remoteParty!!.displayNumber != null) {
                    loadAvatar(ctiCallStateDTO.remoteParty?.displayNumber!!)
                }
            }
            // The holder is handed to the binding as well, so expressions in the layout can call
            // its getters.
            binding.setCallRecording(ctiCallStateDTO)
            binding.setHolder(this)
            binding.recordingTimer.post(tickTimer)
            binding.executePendingBindings()
        }
    }

    /**
     * Falls back to the phone number, so it returns an empty string when neither a name nor a
     * number is known.
     */
    open fun getDisplayName(): String? {
        val displayName = binding.callRecording?.remoteParty?.displayName
        return if (!TextUtils.isEmpty(displayName)) {
            binding.callRecording?.remoteParty?.displayName
        } else {
            phoneNumber
        }
    }

    /**
     * True if PAUSE_REC or RESUME_REC appears anywhere in the list. An empty list gives false.
     */
    open fun hasPauseResumeAction(): Boolean {
        if (binding.callRecording!!.recordingActions.size > 0) {
            for (action in binding.callRecording!!.recordingActions) {
                if (action == Action.PAUSE_REC || action == Action.RESUME_REC) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * True if SAVE_REC or DISCARD_REC is offered.
     */
    open fun hasSaveDiscardAction(): Boolean {
        if (binding.callRecording!!.recordingActions.size > 0) {
            for (action in binding.callRecording!!.recordingActions) {
                if (action == Action.SAVE_REC || action == Action.DISCARD_REC) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True if START_REC or STOP_REC is offered. This also sets whether the start/stop button is
     * enabled.
     */
    open fun hasStartStopAction(): Boolean {
        if (binding.callRecording!!.recordingActions.size > 0) {
            for (action in binding.callRecording!!.recordingActions) {
                if (action == Action.START_REC || action == Action.STOP_REC) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hidden whenever an external recording runs. Otherwise shown if the call is recordable and
     * not INITIATED or RINGING, or if start/stop is offered. For example, a recordable RINGING
     * call with no actions gives false.
     */
    open fun shouldShowRecordingControls(): Boolean {
        val callInitiating = binding.callRecording!!.status == Status.INITIATED || binding.callRecording!!.status == Status.RINGING
        return !binding.callRecording!!.externalRecording && (binding.callRecording!!.recordable && !callInitiating || hasStartStopAction())
    }

    // recording actions
    open fun onPauseResumeClicked() {
        // PAUSE_REC is sent unless RESUME_REC is offered, including when the list is empty.
        var action: Action = Action.PAUSE_REC
        if (binding.callRecording!!.recordingActions.size > 0) {
            if (binding.callRecording!!.recordingActions.contains(Action.RESUME_REC)) {
                action = Action.RESUME_REC
            }
        }

        val stateToken = binding.callRecording?.stateToken
        if (!TextUtils.isEmpty(binding.callRecording!!.callId) && action != null) {
            // stateToken must be non-null here or this line throws.
            viewModel.submitAction(binding.callRecording!!.callId, action.apiValue, stateToken!!, object : RecordingCallback {
                // Nothing is done on success. The button stays disabled until a state update leads
                // to getPauseResumeIcon being called.
                override fun onSuccess() {}
                override fun onFailure() {
                    setButtonEnabled(true, binding.pauseResumeButton)
                    clearStatus()
                    messageText = EvrizoApplication.getInstance().getString(R.string.call_recording_error)
                    showStatusText()
                }
            })
        }
        // Disabled right after the submit, and even if nothing was sent, to block repeated taps
        // while the request is pending.
        setButtonEnabled(false, binding.pauseResumeButton)
    }

    open fun onSaveDeleteClicked() {
        // SAVE_REC is sent unless DISCARD_REC is offered.
        var action = Action.SAVE_REC
        if (binding.callRecording!!.recordingActions.size > 0) {
            if (binding.callRecording!!.recordingActions.contains(Action.DISCARD_REC)) {
                action = Action.DISCARD_REC
            }
        }

        val stateToken = binding.callRecording?.stateToken
        if (!TextUtils.isEmpty(binding.callRecording!!.callId) && action != null) {
            viewModel.submitAction(binding.callRecording!!.callId, action.apiValue, stateToken!!, object : RecordingCallback {
                override fun onSuccess() {}
                // A failed request re-enables the button and shows the error text for four
                // seconds, after which the computed status returns.
                override fun onFailure() {
                    setButtonEnabled(true, binding.saveDeleteButton)
                    clearStatus()
                    messageText = EvrizoApplication.getInstance().getString(R.string.call_recording_error)
                    showStatusText()
                }
            })
        }
        setButtonEnabled(false, binding.saveDeleteButton)
    }

    open fun onStartStopClicked() {
        // The first offered start or stop action is sent. A list without one throws here.
        val action = binding.callRecording?.recordingActions!!.first { it == Action.START_REC || it == Action.STOP_REC }

        val stateToken = binding.callRecording?.stateToken
        if (!TextUtils.isEmpty(binding.callRecording!!.callId)) {
            viewModel.submitAction(binding.callRecording!!.callId, action.apiValue, stateToken!!, object : RecordingCallback {
                override fun onSuccess() {}
                override fun onFailure() {
                    setButtonEnabled(true, binding.startStopButton)
                    clearStatus()
                    messageText = EvrizoApplication.getInstance().getString(R.string.call_recording_error)
                    showStatusText()
                }
            })
        }
        // As with the other buttons, a later getStartStopIcon call enables it again only if a
        // start or stop action is offered.
        setButtonEnabled(false, binding.startStopButton)
    }

    /**
     * The pause icon is the default. The resume icon appears if RESUME_REC is offered, or if no
     * actions are offered and the last event is EXTERNAL_RECORDING_PAUSED.
     */
    open fun getPauseResumeIcon(): Drawable {
        var icon: Drawable = binding.pauseResumeButton.resources.getDrawable(R.drawable.ic_content_pause_rec, null)
        if (binding.callRecording!!.recordingActions.size > 0) {
            if (binding.callRecording!!.recordingActions.contains(Action.RESUME_REC)) {
                icon = binding.pauseResumeButton.resources.getDrawable(R.drawable.ic_content_resume_rec, null)
            }
        } else if (binding.callRecording!!.event == Event.EXTERNAL_RECORDING_PAUSED) {
            icon = binding.saveDeleteButton.resources.getDrawable(R.drawable.ic_content_resume_rec, null)
        }
        setButtonEnabled(true, binding.pauseResumeButton)
        return icon
    }

    open fun getSubtitle(): String {
        // The number is a subtitle only when a display name exists. Otherwise getDisplayName
        // already shows the number, and the subtitle stays empty.
        return if (!TextUtils.isEmpty(binding.callRecording?.remoteParty?.displayName)) phoneNumber else ""
    }

    /**
     * Prefers the transient message, so after refreshStatus fires, this getter can still return
     * the old message until clearStatus runs.
     */
    open val statusText: CharSequence
        get() = if (TextUtils.isEmpty(messageText)) statusTextValue else messageText

    open fun hasSubtitle(): Boolean {
        return !TextUtils.isEmpty(getSubtitle())
    }

    /**
     * Gives an empty string for a missing party or a null or empty number, so callers never get
     * null.
     */
    private val phoneNumber: String
        get() = if (!TextUtils.isEmpty(binding.callRecording?.remoteParty?.displayNumber)) binding.callRecording!!.remoteParty!!.displayNumber!! else ""
}
