/*
 * Decides how an event shown in a list is opened or joined. openEvent starts a web meeting through
 * BelrazoHelper when the collaboration flag is on, and falls back to the conference dialog if that
 * fails. With the flag off, it shows the dialog directly. The context passed to setContext is used
 * for the dialogs and is cast to MainFragmentActivity for meetings and chats. It must therefore be
 * set, and be such an activity, before these methods run.
 */
package app.event.viewmodel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.lifecycle.AndroidViewModel;

import app.ui.ConferenceDialogHelper;
import app.chat.settings.BelrazoHelper;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.Date;

public class EventActionsViewModel extends AndroidViewModel {
    private Context context;

    public void openEvent(final EventView eventView) {
        if (isCollaborationEnabled()) {
            openInCollaboration(eventView);
        } else {
            ConferenceDialogHelper.getInstance().showEventDialog(context, eventView);
        }
    }

    public void openMeetingUrl(EventView eventView) {
        // Does nothing when the event has no binder id.
        if (!TextUtils.isEmpty(eventView.getBelrazoBinderId())) {
            BelrazoHelper.getInstance(getApplication()).openChatById(eventView.getBelrazoBinderId(), (MainFragmentActivity) context, null);
        }
    }

    public EventActionsViewModel(Application application) {
        super(application);
    }

    private void openInCollaboration(final EventView eventView) {
        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).startWebMeet(eventView, (MainFragmentActivity) context, new BelrazoHelper.ResultCallback() {
            // A successful start needs no further action here.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                // Fall back to the event dialog
                EvrizoApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceDialogHelper.getInstance().showEventDialog(context, eventView);
                    }
                });
            }
        });
    }


    public boolean isCollaborationEnabled() {
        return AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);
    }

    public boolean isWithinJoinWindow(Date date) {
        // Joining opens ten minutes before the given time and stays open afterwards: for a 14:00
        // start, this returns true from 13:50 onward.
        Date joinAt = new Date(date.getTime() - DateUtils.MINUTE_IN_MILLIS * 10);
        return (joinAt.getTime() <= System.currentTimeMillis());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean canJoin(EventView eventView) {
        // Unlike openEvent, either the rooms flag or the collaboration flag is enough here, and
        // the event must also carry a binder id.
        return (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false)
        || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false))
                && !TextUtils.isEmpty(eventView.getBelrazoBinderId());
    }

}
