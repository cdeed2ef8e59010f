/*
 * Base list adapter of session rosters that orders entries and maps a roster's audio state to a
 * drawable. sort() applies one shared comparator that ranks the current user first, then hosts,
 * then presenters, then names. Lookups scan the items linearly by participant id or SSRC. Here
 * bindView does nothing and newView returns null. A public lock flag is kept beside the data.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.meetsdk.Participant;
import com.belrazo.sdk.R;

import java.util.Comparator;

public abstract class AbsParticipantAdapter extends EnhancedArrayAdapter<SessionRoster>
{
    public static final int INVALID_RESOURCE = -1;

    public boolean mMeetIsLocked = false;

    /**
     * Shared by all adapter instances; it only delegates to compareRosters.
     */
    private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>()
    {
        @Override
        public int compare(SessionRoster rosterA, SessionRoster rosterB)
        {
            return compareRosters(rosterA, rosterB);
        }
    };

    /**
     * Return  0: rosterA == rosterB;
     *         -1: rosterA < rosterB;
     *         1: rosterA > rosterB;
     */
    static int compareRosters(SessionRoster rosterA, SessionRoster rosterB)
    {
        // Each tier tests both orders, so two rosters with the same flag fall through to the next
        // tier; for example, a host compared with a presenter who is not host gives -1 at the host
        // tier.
        if (rosterA.isMyself() && !rosterB.isMyself())
            return -1;

        if (!rosterA.isMyself() && rosterB.isMyself())
            return 1;

        if (rosterA.isHost() && !rosterB.isHost())
            return -1;

        if (!rosterA.isHost() && rosterB.isHost())
            return 1;

        if (rosterA.isPresenter() && !rosterB.isPresenter())
            return -1;

        if (!rosterA.isPresenter() && rosterB.isPresenter())
            return 1;

        String nameA = rosterA.getName();
        String nameB = rosterB.getName();
        // Returns String.compareTo's result, which is case-sensitive and can exceed one in
        // magnitude; for example, "Amy" against "Cal" gives -2.
        if (nameA != null && nameB != null)
            return nameA.compareTo(nameB);

        // If either name is null, the two rosters count as equal.
        return 0;
    }

    protected int getAudioStateResIdByRoster(SessionRoster roster, boolean isHost)
    {
        // VoIP membership is checked before telephony. A VoIP status other than Mute or Unmute
        // falls through to INVALID_RESOURCE.
        if (roster.isInVoipChannel())
        {
            if (roster.getVoipStatus() == Participant.VoipStatus.Mute)
                return R.drawable.audio_state_muted;
            else if (roster.getVoipStatus() == Participant.VoipStatus.Unmute)
                return R.drawable.audio_state_unmuted;
        }
        else if (roster.isInTelephonyChannel())
        {
            if (roster.isTelephonyMuted())
                return R.drawable.phone_state_muted;
            else
                return R.drawable.phone_state_unmuted;
        }
        // Also reached when the roster is in neither channel.
        return INVALID_RESOURCE;
    }

    public SessionRoster getRosterByParticipantId(String participantId)
    {
        int size = super.getCount();
        for (int i = 0; i < size; i++)
        {
            SessionRoster roster = super.getItem(i);

            // participantId must be non-null, because equals is called on it; the first matching
            // roster is returned.
            if (roster != null && participantId.equals(roster.getParticipantId()))
                return roster;
        }
        return null;
    }

    public SessionRoster getRosterBySSRC(long ssrc)
    {
        int size = super.getCount();
        for (int i = 0; i < size; i++)
        {
            SessionRoster roster = super.getItem(i);
            // Returns the first roster whose SSRC matches; null if none do.
            if (roster != null && ssrc == roster.getSsrc())
                return roster;
        }
        return null;
    }

    public AbsParticipantAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position)
    {

    }

    public boolean exist(SessionRoster roster)
    {
        // -1 from getPosition means the roster was not found.
        return (super.getPosition(roster) != -1);
    }

    public boolean isMeetIsLocked()
    {
        return mMeetIsLocked;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType)
    {
        return null;
    }

    public void setMeetIsLocked(boolean mMeetIsLocked)
    {
        this.mMeetIsLocked = mMeetIsLocked;
    }

    /**
     * Reorders the items with the shared rosterComparator.
     */
    public void sort()
    {
        sort(rosterComparator);
    }
}
