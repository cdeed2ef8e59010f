/*
 * Adapts a conference call to list rows. Position 0 is a header built from the Call itself, with
 * the remote name, a running timer or status text, and a signal indicator. Later positions come
 * from parties. The count equals parties.size, but the data of the first and last entries is never
 * read: position 0 is the header, and the last position becomes a leave button row. Both getView
 * and getDropDownView inflate fresh views and keep a holder in the view tag. Button taps go to
 * CallViewModel for leaving or removing, and header taps go to the listener.
 */
package app.rooms

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import com.evrizo.engine.sdk.Call
import com.evrizo.engine.sdk.CallParty
import com.evrizo.mobile.android.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import voip.CallActionListener
import voip.CallViewModel

class CallPartiesAdapter(private val context: Context, private val parties: List<CallParty>, private val headerExpanded: Boolean, private val call: Call, private val callController: CallViewModel, private val listener: CallActionListener) : BaseAdapter() {
    /**
     * Null hides the quality indicator in the connected header.
     */
    private var signalLevel: CallViewModel.SignalLevel? = null
    private val inflater: LayoutInflater

    /**
     * Looks up the header views once, and a null view leaves every field null. header picks the
     * colour set: true gives the primary text colour and false the call text colour, applied to
     * the texts and as a tint on the quality icon.
     */
    class CallHeaderViewHolder(header: Boolean, view: View?) {
        private val photoView: ImageView?
        private val remoteNameView: TextView?
        private val timerView: Chronometer?
        private val expandView: ImageView?
        private val qualityView: ImageView?
        private val stateView: TextView?
        private val headerView: View?
        fun getStateView(): TextView? = stateView
        fun getExpandView(): ImageView? = expandView
        fun getQualityView(): ImageView? = qualityView
        fun getRemoteNameView(): TextView? = remoteNameView
        fun getTimerView(): Chronometer? = timerView
        fun getHeaderView(): View? = headerView

        init {
            photoView = view?.findViewById<View>(R.id.photo) as ImageView?
            remoteNameView = view?.findViewById<View>(R.id.voip_remote_name) as TextView?
            timerView = view?.findViewById(R.id.call_chronometer)
            expandView = view?.findViewById(R.id.voip_call_expand)
            headerView = view?.findViewById(com.belrazo.sdk.R.id.header_view)
            stateView = view?.findViewById(R.id.voip_call_state)
            qualityView = view?.findViewById(R.id.call_quality_indicator)
            if (view != null) {
                if (header) {
                    remoteNameView?.setTextColor(view.context.getColor(R.color.text_color_evrizo_primary))
                    timerView?.setTextColor(view.context.getColor(R.color.text_color_evrizo_primary))
                    stateView?.setTextColor(view.context.getColor(R.color.text_color_evrizo_primary))
                    qualityView?.setColorFilter(view.context.getColor(R.color.text_color_evrizo_primary))
                } else {
                    remoteNameView?.setTextColor(view.context.getColor(R.color.voip_text_color))
                    timerView?.setTextColor(view.context.getColor(R.color.voip_text_color))
                    stateView?.setTextColor(view.context.getColor(R.color.voip_text_color))
                    qualityView?.setColorFilter(view.context.getColor(R.color.voip_text_color))
                }
            }
        }
    }

    /**
     * The tick listener rewrites the text from call.duration on every tick, so the shown value
     * follows the call rather than the chronometer's base. Example: 125 seconds is below 3600 and
     * shows "02:05", while 3725 seconds shows "1:02:05". A null call leaves the timer untouched.
     */
    private fun startTimer(call: Call?, timer: Chronometer) {
        if (call != null) {
            timer.visibility = View.VISIBLE
            timer.base = call.duration * 1000L
            timer.onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
                val duration = call.duration
                val hours = TimeUnit.HOURS.toSeconds(1)
                val format = if (duration >= hours) "H:mm:ss" else "mm:ss"
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                // The seconds are formatted as a time from the epoch, so UTC keeps the local
                // offset out of the hours.
                val tz = TimeZone.getTimeZone("Etc/UTC")
                sdf.timeZone = tz
                chronometer.text = sdf.format(duration * 1000L)
            }
            timer.start()
        }
    }

    /**
     * Only a Connected call shows the timer and, when signalLevel is set, the quality icon. Every
     * other state shows the status text from the view model and hides both. The remote name is set
     * in every case.
     */
    private fun bindHeader(holder: CallHeaderViewHolder) {
        if (call.callState ===  Call.CallStates.Connected) {
            holder.getTimerView()?.let { startTimer(call, it) }
            holder.getStateView()?.visibility = View.GONE
            holder.getTimerView()?.visibility = View.VISIBLE
            val level = signalLevel
            if (level != null) {
                // With a level set, the header layout must contain the quality indicator, since
                // the !! throws otherwise.
                holder.getQualityView()!!.visibility = View.VISIBLE
                holder.getQualityView()!!
                        .setImageDrawable(callController.getSignalDrawable(context, level))
            } else {
                holder.getQualityView()?.visibility = View.GONE
            }
        } else {
            holder.getStateView()?.visibility = View.VISIBLE
            holder.getTimerView()?.visibility = View.GONE
            holder.getStateView()?.text = callController.getStatusText(call, context)
            holder.getQualityView()?.visibility = View.GONE
        }
        holder.getRemoteNameView()?.text = call.remotePartyDisplayName
    }

    /**
     * Position 0 gets the alternate header layout in the header colours, with no expand arrow and
     * no click handler. Other positions go through BaseAdapter's default, which calls getView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var contentView: View? = null
        if (position == 0) {
            contentView = inflater.inflate(R.layout.voip_conf_header_list_item_2, parent, false)
            val holder = CallHeaderViewHolder(true, contentView)
            bindHeader(holder)
            contentView?.tag = holder
        } else {
            contentView = super.getDropDownView(position, null, parent)
        }
        return contentView!!
    }

    override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
        var contentView: View? = null
        // Rows are always built fresh: header and participant rows share one view type, so a
        // recycled view may have the wrong layout.
        run {
            if (position == 0) {
                contentView = inflater.inflate(R.layout.voip_conf_header_list_item, parent, false)
                // headerExpanded sets both the colour set and the arrow icon, so the header row
                // must be rebuilt to reflect a change.
                val holder = CallHeaderViewHolder(headerExpanded, contentView)
                bindHeader(holder)
                if (headerExpanded) {
                    holder.getExpandView()?.setImageResource(R.drawable.ic_arrow_drop_down_down_active)
                } else {
                    holder.getExpandView()?.setImageResource(R.drawable.ic_arrow_drop_down)
                }
                holder.getHeaderView()?.setOnClickListener { v: View? -> listener.onConferenceItemClick(call) }
                contentView?.tag = holder
            } else {
                contentView = inflater.inflate(R.layout.voip_conf_list_item, parent, false)
                // The position is never 0 here, so the holder looks up its views.
                val holder = ParticipantViewHolder(contentView!!, position)
                contentView.tag = holder
                // Example: with four parties, positions 1 and 2 list participants, and position 3
                // becomes the leave row with its name, remove button and divider hidden.
                if (position == 0 || position == parties.size - 1) {
                    if (position == parties.size - 1) {
                        holder.getLeaveButton()?.visibility = View.VISIBLE
                        holder.getNameView()?.visibility = View.GONE
                        holder.getRemoveButton()?.visibility = View.GONE
                        holder.getDividerView()?.visibility = View.GONE
                        holder.getLeaveButton()?.setOnClickListener { v: View? -> callController.leaveConference(call) }
                    }
                } else {
                    val item = parties[position]
                    // The name falls back from the display name to the display number, then to the
                    // anonymous label.
                    if (!TextUtils.isEmpty(item.remotePartyDisplayName)) {
                        holder.getNameView()?.text = item.remotePartyDisplayName
                    } else if (!TextUtils.isEmpty(item.remotePartyDisplayNumber)) {
                        holder.getNameView()?.text = item.remotePartyDisplayNumber
                    } else {
                        holder.getNameView()?.text = context.getString(R.string.anonymous)
                    }
                    // The remove request hands the participant id and this adapter to the view
                    // model.
                    if (call.canRemove()) {
                        holder.getRemoveButton()?.visibility = View.VISIBLE
                        holder.getRemoveButton()?.setOnClickListener { v: View? -> callController.removeParticipant(call, item.participantId, this) }
                    } else {
                        holder.getRemoveButton()?.visibility = View.GONE
                    }
                }
            }
        }
        return contentView!!
    }

    override fun getCount(): Int {
        return parties.size
    }

    override fun getItem(i: Int): Any? {
        return parties[i]
    }

    /**
     * Ids are positions, so they change whenever the list changes.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * For position 0 nothing is looked up and every getter returns null. For other positions the
     * name, leave and remove views must exist, or the !! throws. The holder registers itself as
     * the row's click listener.
     */
    private class ParticipantViewHolder(view: View, position: Int) : View.OnClickListener {
        private var nameView: TextView? = null
        private var leaveButton: TextView? = null
        private var removeButton: ImageView? = null
        private var rowView: View? = null
        private var dividerView: View? = null

        fun getDividerView(): View? = dividerView

        fun getLeaveButton(): TextView? = leaveButton

        fun getNameView(): TextView? = nameView
        fun getRemoveButton(): ImageView? = removeButton
        override fun onClick(v: View?) {
            if (v != null) {
                val id = v.id
            }
        }

        init {
            if (position != 0) {
                nameView = view.findViewById<TextView>(R.id.particpant_name)!!
                leaveButton = view.findViewById<TextView>(R.id.leave_conf_call)!!
                removeButton = view.findViewById<ImageView>(R.id.leave)!!
                rowView = view.findViewById(R.id.conf_item)
                dividerView = view.findViewById(R.id.divider)
                rowView!!.setOnClickListener(this)
            }
        }
    }

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun getSignalLevel(): CallViewModel.SignalLevel? = signalLevel
    fun getParties(): List<CallParty> = parties
    /**
     * Only stores the level and notifies nothing, so the header shows it once it is next bound.
     */
    fun setSignalLevel(lvl: CallViewModel.SignalLevel?) {
        signalLevel = lvl
    }
}
