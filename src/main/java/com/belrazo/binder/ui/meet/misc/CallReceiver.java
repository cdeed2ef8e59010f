/*
 * Pauses meeting audio while a phone call is active and brings it back afterwards. Each call-start
 * callback from the base receiver goes to handleCallStarted, which sets a static flag, saves and
 * leaves VoIP, and disables voice in the meeting. Each end or missed callback goes to
 * handleCallEnded, which undoes those steps only when the flag is set. Both paths do nothing while
 * LiveMeetManager.getInst() returns null.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.base.PhonecallReceiver;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver
{
    private static final String tag = CallReceiver.class.getSimpleName();

    /**
     * Static, so the flag is shared by every instance of this receiver; it records that a call
     * start made the meeting leave VoIP.
     */
    private static boolean isVoipLeft = false;

    private void handleCallEnded()
    {
        Log.i(tag, "callEnded: isVoipLeft={}", isVoipLeft);
        // Restores only what handleCallStarted left, so an end with no matching start does not
        // rejoin VoIP.
        if (LiveMeetManager.getInst() != null && isVoipLeft)
        {
            // Cleared before restoring, so a repeated end callback does not restore a second time.
            isVoipLeft = false;
            LiveMeetManager.postMeetLog(tag + " callEnded");
            LiveMeetManager.getInst().restoreVoip();
            LiveMeetManager.getInst().enableVoiceInMeeting();
        }
    }

    private void handleCallStarted()
    {
        Log.i(tag, "callStarted");
        if (LiveMeetManager.getInst() != null)
        {
            isVoipLeft = true;
            LiveMeetManager.postMeetLog(tag + " callStarted");
            LiveMeetManager.getInst().saveAndLeaveVoip();
            LiveMeetManager.getInst().disableVoiceInMeeting();
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
        Log.i(tag, "onIncomingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start)
    {
        handleCallStarted();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start)
    {
        Log.i(tag, "onMissedCall");
        // A missed incoming call gets the same treatment as an ended one.
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {
        Log.i(tag, "onOutgoingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
        handleCallStarted();
    }
}
