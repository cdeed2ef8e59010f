/*
 * Posts, updates and cancels the app's status-bar notifications through the system
 * NotificationManager, as a singleton created from the first context it is given. showNotification
 * turns an integer type code into a channel, small icon and fixed notification id, checking a
 * per-type setting first. Missed-call (7) and voicemail (8) notifications share two static
 * counters that are folded into one combined text and badge number. buildVoipCallNotification
 * builds, but does not post, a call notification whose action buttons broadcast to a receiver. It
 * can load a contact avatar in the background, repost the notification under id 123882 and cache
 * the bitmap by call id. cancelNotification maps the same type codes back to ids, and resets the
 * counters when given 7 or 8.
 */
package com.evrizo.mobile.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.contacts.ContactInfoLoader;
import logging.Logger2;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

/**
 * @brief this clas is responsable for showing and canceling of the notifications in evrizo
 */
public class NotificationHandler {

    /**
     * Channel id used by every type except chat messages. On API 26 and later it is created with
     * low importance and vibration turned off.
     */
    public static final String TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL = "evrizo_app_notifications_without_sound_vibration_channel";
    /**
     * Channel id used only for chat messages (type 1). It is created with default importance and
     * plays the raw message sound.
     */
    public static final String TCP_APP_NOTIFICATIONS_WITH_SOUND_CHANNEL = "evrizo_app_notifications_with_sound_channel";

    /**
     * Channel id for incoming calls that are still being set up. It has high importance and no
     * sound or vibration.
     */
    public static final String TCP_APP_VOIP_CALL_NOTIFICATIONS = "evrizo_app_voip_calls_notifications";

    /**
     * Keeps a set of call-log notification strings in a private SharedPreferences file named by
     * prefsName.
     */
    public class NotificationHistory {

        final String prefsName = "notifications_history";
        private final SharedPreferences prefs;

        public NotificationHistory(Context context) {
            // Uses the application context, so the preferences object does not keep the caller's
            // context alive.
            prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        /**
         * Replaces the stored set wholesale. Load, clear and addAll together leave an exact copy
         * of calllogs, which apply writes in the background.
         */
        public void saveCallLogNotifications(Set<String> calllogs) {

            SharedPreferences.Editor editor = prefs.edit();
            Set<String> keys = loadCallLogNotifications();
            keys.clear();
            keys.addAll(calllogs);
            // A fresh HashSet is stored rather than a set obtained from SharedPreferences, whose
            // returned sets must not be modified.
            editor.putStringSet(keyName, new HashSet<String>(keys));
            editor.apply();
        }

        public Set<String> loadCallLogNotifications() {
            // Copies the returned set for the same reason, so callers may edit the result. An
            // absent key yields an empty set.
            Set<String> callLogs = new HashSet<>(prefs.getStringSet(keyName, new HashSet<String>()));
            return callLogs;
        }

        private final String keyName = "call_log_notifications";

    }


    /**
     * Points at the raw "message" sound resource in the app's package. It is built when the class
     * loads, so EvrizoApplication.getInstance() must already return the running application by
     * then.
     */
    public static Uri soundUri = Uri.parse("android.resource://"
            + EvrizoApplication.getInstance().getPackageName()
            + "/raw/message"
    );

    private final String logTag = "NotificationHandler";

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Any type code held here makes showNotification return before any other per-type check.
     */
    private final Vector<Integer> disabledTypes;
    private NotificationHandler.NotificationHistory historyStore;

    private NotificationChannel withSoundChannel;
    private NotificationChannel withoutSoundChannel;
    private NotificationChannel voipChannel;

    private static NotificationHandler instance = null;

    /**
     * Running totals shared by the missed-call and voicemail notifications. They grow in
     * notifyMissedAndVoicemail and in types 7 and 8 of showNotification, and are reset to zero
     * only by cancelNotification(7) or cancelNotification(8).
     */
    private static int missedCallCount = 0;
    private static int voiceMailCount = 0;
    /**
     * Maps call ids to circular avatar bitmaps. It stays null until the first cacheAvatar call, so
     * every reader checks for null.
     */
    private HashMap<String, Bitmap> avatarCache = null;

    /**
     * Creates the channels right away, so the channel ids used by the builders already exist
     * before anything is posted.
     */
    private NotificationHandler(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        historyStore = new NotificationHandler.NotificationHistory(context);
        disabledTypes = new Vector<>();
        createNotificationChannels();
    }

    /**
     * Only the first call's context is kept. Later calls ignore their argument.
     */
    public static NotificationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHandler(context);
        }
        return instance;
    }

    /**
     * The action type (100–102) doubles as the request code. PendingIntents that differ only in
     * their extras count as the same, so with FLAG_UPDATE_CURRENT the decline and answer buttons
     * would otherwise overwrite each other's extras.
     */
    private PendingIntent createVoipActionIntent(String callId, int type) {
        Intent intentAction = new Intent(context, MainFragmentActivity.VoipNotificationsActionReceiver.class);
        intentAction.putExtra("ntype", 10);
        intentAction.putExtra("voipActionType", type);
        intentAction.putExtra("callId", callId);
        return getBroadcastPendingIntent(type, intentAction);
    }

    /**
     * Builds the combined text from the current counters. With 2 missed and 1 voicemail it gives
     * "2 <missed text> & 1 <voicemail text>". With 3 missed and 0 voicemails it gives "3 <missed
     * text>". With exactly 1 missed and 0 voicemails the given text comes back unchanged. The cast
     * requires text to be a String or null.
     */
    private String buildCombinedText(CharSequence text) {
        String combinedText = (String) text;
        Resources resources = context.getResources();

        if (missedCallCount > 0 && voiceMailCount > 0) {
            combinedText = missedCallCount + " " + resources.getString(R.string.missed_call_multiple_notification_text) + " & " + voiceMailCount + " " + resources.getString(R.string.voice_mail_multiple_notification_text);
        } else if (missedCallCount > 1) {
            combinedText = missedCallCount + " " + resources.getString(R.string.missed_call_multiple_notification_text);
        } else if (voiceMailCount > 1) {
            combinedText = voiceMailCount + " " + resources.getString(R.string.voice_mail_multiple_notification_text);
        }

        return combinedText;
    }

    /**
     * color is a color resource id. On API 25 and later a ForegroundColorSpan covers the whole
     * label; earlier versions use the HTML fallback in colorText.
     */
    private CharSequence buildColoredLabel(int stringResId, int color) {
        String text = context.getString(stringResId);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            Spannable spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(context.getColor(color)), 0, spannable.length(), 0);
            return spannable;
        }

        return colorText(text, color);
    }

    /**
     * Removes both the missed-call (123884) and voicemail (123883) notifications before either is
     * reposted, so at most one combined notification remains. The badge number is the sum of the
     * counters, for example 2 missed plus 1 voicemail gives 3, and setNumber later reads it back.
     */
    private void cancelMissedNotifications(Notification notification) {
        notificationManager.cancel(123884);
        notificationManager.cancel(123883);
        notification.number = missedCallCount + voiceMailCount;
    }

    /**
     * Does nothing for an empty remote party id. The contact loads on an IO thread, and on the
     * main thread the same builder is reposted with the avatar under notificationId and the bitmap
     * is cached. Errors are swallowed, so the notification keeps its default avatar.
     */
    private void loadAvatarAndNotify(String remotePartyId, String callId, int notificationId, NotificationCompat.Builder notificationBuilder) {
        if (!TextUtils.isEmpty(remotePartyId)) {

            ContactInfoLoader.loadCombinedInfo(context, remotePartyId, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CombinedContactInfo>() {
                        @Override
                        public void onNext(CombinedContactInfo combinedContactInfo) {
                            // Image versions -1 and 0 mean no photo, so the notification keeps
                            // its default avatar.
                            if (combinedContactInfo.contactDTO.getImage() != -1 &&
                                    combinedContactInfo.contactDTO.getImage() != 0) {
                                Bitmap bitmap = UiUtils.toCircleBitmap(combinedContactInfo.bitmap);
                                notificationBuilder.setLargeIcon(bitmap);
                                notificationManager.notify(notificationId, notificationBuilder.build());
                                cacheAvatar(callId, bitmap);
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        }
    }

    /**
     * Adds both counts first, then picks type 8 if this batch holds any voicemail, otherwise type
     * 7. It passes empty text so showNotification takes the branch that does not count again.
     * Example: with counters at 0, a call with (1, 0) sets missed to 1 and posts type 7.
     * buildCombinedText("") then returns "", so the content text is empty.
     */
    public void notifyMissedAndVoicemail(int missedCalls, int voiceMails) {

        if (missedCalls > 0 || voiceMails > 0) {

            missedCallCount += missedCalls;
            voiceMailCount += voiceMails;

            int type = 7;
            String title = context.getString(R.string.missed_call_notification_title, context.getString(R.string.app_name));
            if (voiceMails > 0) {
                type = 8;
                title = context.getString(R.string.voice_mail_notification_title, context.getString(R.string.app_name));
            }

            showNotification(type, "", title, "", System.currentTimeMillis(), null);
        }
    }

    /**
     * The global setting, a disabled type or an IllegalArgumentException during those checks ends
     * the call before anything is built.
     */
    public void showNotification(int type, CharSequence text, CharSequence title, CharSequence subtitle, long time, String cptid) {

        try {
            if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.Notification, true)) {
                return; // general notification setting
            }
            if (disabledTypes.contains(type)) {
                return;
            }
        } catch (IllegalArgumentException e) {
            return;
        }

        // Created before the switch so cancelMissedNotifications can store the badge count in its
        // number field, which the builder chain then reads.
        Notification notification = new Notification();

        NotificationCompat.Builder notificationBuilder = null;

        int iconResId = R.drawable.ic_stat_notify_log;
        // Default id, kept by the types that set none of their own (2 and 4).
        int notificationId = 123886;

        switch (type) {
            // Chats use the sound channel and id 123888. They are posted with the cptid as tag, so
            // each conversation gets its own notification.
            case 1: // chat message
                if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationIM, true)) {
                    return;
                }
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITH_SOUND_CHANNEL);
                iconResId = R.drawable.ic_stat_notify_chat;
                notificationId = 123888;
                break;
            case 2:
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                iconResId = R.drawable.ic_stat_notify_chat;
                break;
            // Uses its own setting flag and id 123885, which cancelNotification(5) removes.
            case 5:
                if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationActSIM, true)) {
                    return;
                }
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                iconResId = R.drawable.ic_stat_notify_chat;
                notificationId = 123885;
                break;
            // Needs both the log-entries setting and the showMissedCallCounter resource flag. If
            // voicemails are pending, the title becomes the voicemail title and the generic log
            // icon is kept. Non-empty text means one new call is reported here, so the counter is
            // bumped and the subtitle rebuilt; empty text means the call was already counted.
            case 7: // missed call
                if (!(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationLogEntries, true))
                        || !context.getResources().getBoolean(R.bool.showMissedCallCounter)) {
                    return;
                }
                notificationId = 123884;
                if (voiceMailCount > 0) {
                    title = context.getString(R.string.voice_mail_notification_title, context.getString(R.string.app_name));
                } else {
                    iconResId = R.drawable.ic_stat_notify_missed_call;
                }
                // Example: with 1 missed call already counted, a call with text "x" and subtitle
                // "Alice" raises the count to 2. The subtitle then becomes "2 <missed text>".
                if (!TextUtils.isEmpty(text)) {
                    missedCallCount++;
                    subtitle = buildCombinedText(subtitle);
                } else {
                    text = buildCombinedText(subtitle);
                    subtitle = text;
                }
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                cancelMissedNotifications(notification);
                break;
            // Mirrors the missed-call case with id 123883. The voicemail icon is used only when no
            // missed calls are pending; otherwise the generic log icon stands for both.
            case 8: // voicemail
                if (!(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationLogEntries, true))) {
                    return;
                }
                notificationId = 123883;
                if (missedCallCount <= 0) {
                    iconResId = R.drawable.ic_stat_notify_voicemail;
                }
                if (!TextUtils.isEmpty(text)) {
                    voiceMailCount++;
                    subtitle = buildCombinedText(subtitle);
                } else {
                    text = buildCombinedText(subtitle);
                    subtitle = text;
                }
                cancelMissedNotifications(notification);
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                break;
            // Here cptid carries a status string: "error" selects the warning icon, and anything
            // else selects the presence-expired icon.
            case 3: // presence
                if (!(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationPresence, true))) {
                    return;
                }
                notificationId = 123887;
                iconResId = "error".equals(cptid) ? R.drawable.ic_stat_notify_warning : R.drawable.ic_stat_notify_presence_expired;
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                break;
            // There is no setting check. cancelNotification removes it when passed the raw id
            // 123890.
            case 9: // transfer
                iconResId = R.drawable.ic_stat_notify_transfer;
                notificationId = 123890;
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                break;
            case 4:
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                iconResId = R.drawable.ic_stat_notify_warning;
                break;
            case 6:
                iconResId = R.drawable.ic_stat_notify_warning;
                notificationId = 123889;
                notificationBuilder = new NotificationCompat.Builder(context, TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL);
                break;
            default:
                iconResId = R.drawable.ic_stat_notify_chat;
                notificationId = 0;
                break;
        }

        Intent notificationIntent = new Intent(context, MainFragmentActivity.class);

        // A unique data URI makes each content intent distinct. Otherwise request code 0 with
        // FLAG_UPDATE_CURRENT would rewrite the extras of every earlier notification's
        // PendingIntent.
        notificationIntent.setData(Uri.parse("dummyuri://" + SystemClock.elapsedRealtime()));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only chat notifications carry the session extra.
        if (notificationId == 123888 && cptid != null)
            notificationIntent.putExtra("session", cptid);
        notificationIntent.putExtra("ntype", type);

        PendingIntent pIntent = getActivityPendingIntent(0, notificationIntent);

        // The builder is null only in the default branch, and then the bare Notification created
        // above is posted.
        if (notificationBuilder != null)
            notification = notificationBuilder
                    .setContentIntent(pIntent)
                    .setSmallIcon(iconResId)
                    .setTicker(text)
                    .setWhen(time)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSmallIcon(iconResId)
                    .setContentText(subtitle)
                    .setNumber(notification.number)
                    .build();

        // Setting sound on the Notification only matters before API 26. From API 26 on, the chat
        // channel's own sound is used.
        if (notificationId == 123888) {

            notification.sound = soundUri;

            notificationManager.notify(cptid, notificationId, notification);
        } else {
            notificationManager.notify(notificationId, notification);
        }

    }

    /**
     * FLAG_IMMUTABLE meets the mutability-flag requirement of newer Android versions.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
     */
    private PendingIntent getActivityPendingIntent(int requestCode, Intent intent) {
        return PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getBroadcastPendingIntent(int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing until cacheAvatar has created the map.
     */
    public void clearAvatarCache() {
        if (avatarCache != null)
            avatarCache.clear();
    }

    /**
     * Runs only on API 26 and later. Re-creating an existing channel id does not change its sound
     * or importance, so changing those needs a new id or deleteNotificationChannel first.
     */
    public void createNotificationChannels() {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            withSoundChannel = new NotificationChannel(TCP_APP_NOTIFICATIONS_WITH_SOUND_CHANNEL,
                    context.getString(R.string.settings_notifications_title),
                    NotificationManager.IMPORTANCE_DEFAULT);

            withSoundChannel.setDescription("");

            // Marks the chat sound as an instant-communication notification so the system applies
            // the matching volume and routing.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();

            withSoundChannel.setSound(soundUri, audioAttributes);

            notificationManager.createNotificationChannel(withSoundChannel);


            withoutSoundChannel = new NotificationChannel(TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL,
                    context.getString(R.string.settings_notifications_title), NotificationManager.IMPORTANCE_LOW);

            withoutSoundChannel.setDescription("");
            withoutSoundChannel.enableVibration(false);

            notificationManager.createNotificationChannel(withoutSoundChannel);


            voipChannel = new NotificationChannel(TCP_APP_VOIP_CALL_NOTIFICATIONS,
                    context.getString(R.string.call_notifications), NotificationManager.IMPORTANCE_HIGH);

            voipChannel.setDescription("");
            voipChannel.enableVibration(false);
            // Passing a null sound makes the call channel silent, because call alerting is left to
            // the call screen.
            voipChannel.setSound(null, null);

            notificationManager.createNotificationChannel(voipChannel);

        }

    }

    /**
     * Obtains its own NotificationManager from the application rather than using the field, and
     * does nothing if that lookup returns null.
     */
    public void deleteNotificationChannel(String channelId) {
        Log.e(logTag, "deleting NotificationChannel : " + channelId);
        NotificationManager notificationManager = EvrizoApplication.getInstance().getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel(channelId);
        }
    }




    /**
     * Fallback for API levels below 25. It wraps the text in an HTML font tag holding the resolved
     * color value and parses it in legacy mode.
     */
    private CharSequence colorText(CharSequence text, int color){
        return HtmlCompat.fromHtml("<font color=\"" + ContextCompat.getColor(context, color) + "\">" + text + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Action codes: 100 answer, 101 decline, 102 hang up. Any other code maps to 0.
     */
    private int getActionLabelRes(int type) {
        switch (type) {
            case 100: // answer
                return R.string.answer;
            case 101: // decline
                return R.string.decline;
            case 102: // hang up
                return R.string.hang_up;
            default:
                return 0;
        }
    }

    /**
     * Decline and hang up share one icon. Unknown codes map to 0.
     */
    private int getActionIconRes(int type) {
        switch (type) {
            case 100:
                return R.drawable.ic_s_content_call;
            case 101:
            case 102:
                return R.drawable.ic_s_content_decline;
            default:
                return 0;
        }
    }

    /**
     * Returns null when the call is unknown or terminated, disconnecting or disconnected, so
     * callers must handle null. The result is not posted here; only the background avatar update
     * posts, under id 123882.
     */
    public Notification buildVoipCallNotification(CharSequence callStateString, String callId) {
        Logger2.log(logTag, "getVoipCallNotification -> callStateString : " + callStateString +" , callId : " + callId);
        String callerNameOrNumber;
        long when = 0;
        boolean showFullScreenIntent;
        Bitmap callerAvatar;

        Call call = CallManager.getInstance().getCallFromService(callId);

        boolean isCallTerminated =  false;
        if(call != null)
            isCallTerminated = call.getCallState() == Call.CallStates.Terminated || call.getCallState() == Call.CallStates.Disconnecting
                    || call.getCallState() == Call.CallStates.Disconnected;

        if(call == null || isCallTerminated){
            return null;
        }

        callerNameOrNumber = CallManager.getInstance().getDisplayName(call);
        call.getCallState();

        // For a connected call, when is set to the call's start time so the chronometer shows the
        // elapsed time. Example: a duration of 90 s gives now − 90000 ms. Other states leave when
        // at 0.
        if (call.getCallState() == Call.CallStates.Connected) {
            when = System.currentTimeMillis() - call.getDuration() * 1000L;
        }

        // Falls back to the default avatar, made circular to match the loaded ones.
        callerAvatar = getCachedAvatar(callId);
        if (callerAvatar == null) {
            callerAvatar = UiUtils.toCircleBitmap(
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar)
            );
        }

        // A full-screen notification on the high-importance channel is used only for incoming
        // calls that are still pre-connected.
        showFullScreenIntent = call.isIncoming() && CallManager.getInstance().isPreConnected(call);

        String channel = showFullScreenIntent ?
                TCP_APP_VOIP_CALL_NOTIFICATIONS : TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL;

        Intent voipIntent = new Intent(context, MainFragmentActivity.class);
        voipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ntype 10 marks a call notification; cancelNotification(10) removes id 123882.
        voipIntent.putExtra("ntype", 10);
        voipIntent.putExtra("callId", callId);

        PendingIntent pIntent = getActivityPendingIntent(0, voipIntent);

        NotificationCompat.Builder voipBuilder = new NotificationCompat.Builder(context, channel)
                .setContentTitle(callerNameOrNumber)
                .setContentText(callStateString)
                .setTicker(callerNameOrNumber)
                .setSmallIcon(R.drawable.ic_stat_notify_call)
                .setAutoCancel(true)
                .setWhen(when)
                .setUsesChronometer(true)
                .setLargeIcon(callerAvatar)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL);

        if (showFullScreenIntent) {
            Logger2.log(logTag, "VoIP setFullScreenIntent notification");
            voipBuilder = voipBuilder
                    .setFullScreenIntent(pIntent, true);

            // Loads the avatar only when none is cached and contact lookup is enabled, which
            // avoids repeated loads on rebuilds of the same call.
            if (getCachedAvatar(callId) == null && DateFormatter.isContactLookupEnabled()) {
                loadAvatarAndNotify(call.getRemotePartyId(), callId, 123882, voipBuilder);
            }
        }

        NotificationCompat.Builder notificationBuilder = voipBuilder.setContentIntent(pIntent);

        // and add buttons

            if(CallManager.getInstance().isPreConnected(call)){

                // An incoming call that is not yet connected gets Decline, then Answer, in that
                // order.
                if (call.isIncoming()) {
                    CharSequence labelDecline = buildColoredLabel(getActionLabelRes(101), R.color.button_red);
                    notificationBuilder.addAction(
                            new NotificationCompat.Action(
                                    getActionIconRes(101),
                                    labelDecline,
                                    createVoipActionIntent(callId, 101)
                            )
                    );
                    CharSequence labelAnswer = buildColoredLabel(getActionLabelRes(100), R.color.button_green);

                    notificationBuilder.addAction(
                            new NotificationCompat.Action(
                                    getActionIconRes(100),
                                    labelAnswer,
                                    createVoipActionIntent(callId, 100)
                            )
                    );
                } else {
                    // An outgoing call that is not yet connected can only be hung up.
                    CharSequence labelHangup = buildColoredLabel(getActionLabelRes(102), R.color.button_red);

                    notificationBuilder.addAction(
                            new NotificationCompat.Action(
                                    getActionIconRes(102),
                                    labelHangup,
                                    createVoipActionIntent(callId, 102)
                            )
                    );
                }
            }else{

                    // Every other state, such as a connected call, also offers only Hang up.
                    CharSequence labelHangup = buildColoredLabel(getActionLabelRes(102), R.color.button_red);

                    notificationBuilder.addAction(
                            new NotificationCompat.Action(
                                    getActionIconRes(102),
                                    labelHangup,
                                    createVoipActionIntent(callId, 102)
                            )
                    );
            }

        // Later rebuilds posted under the same id update the notification without alerting again.
        notificationBuilder.setOnlyAlertOnce(true);

        Notification notification = notificationBuilder.build();

        return notification;
    }
    /**
     * Takes a type code, not an id. 0 clears everything; 7 and 8 clear the combined notification
     * and reset both counters; 1 cancels the tagged chats; any code not listed is used as a raw
     * id.
     */
    public void cancelNotification(int notificationId) {
        switch (notificationId) {
            case 0:
                notificationManager.cancelAll();
                break;
            case 7:
                notificationManager.cancel(123884);
                missedCallCount = 0;
                voiceMailCount = 0;
                break;
            case 8:
                notificationManager.cancel(123883);
                missedCallCount = 0;
                voiceMailCount = 0;
                break;
            case 5:
                notificationManager.cancel(123885);
                break;
            case 1:
                // Chat notifications are tagged by cpt id, so each active one must be cancelled by
                // its tag. This happens whenever the loader calls back.
                ActiveCptLoader.loadActiveCpts(context, new ActiveCptLoader.ActiveCptCallback() {
                    @Override
                    public void onLoaded(ArrayList<String> activeCptIds) {
                        if (activeCptIds != null && activeCptIds.size() > 0) {
                            for (int i = 0; i < activeCptIds.size(); i++) {
                                notificationManager.cancel(activeCptIds.get(i), 123888);
                            }
                        }
                    }
                });
                break;
            case 6:
                notificationManager.cancel(123889);
                break;
            case 123890:
                notificationManager.cancel(123890);
                break;
            case 10:
                notificationManager.cancel(123882);
                break;
            case 11:
                notificationManager.cancel(123881);
                break;
            case 12:
                notificationManager.cancel(123880);
                break;
            default:
                notificationManager.cancel(notificationId);
                break;
        }
    }

    /**
     * Only type 1 is handled; any other type does nothing.
     */
    public void cancelChatNotification(String chatId, int type) {
        switch (type) {
            case 1:
                notificationManager.cancel(chatId, 123888);
                break;
        }
    }

    /**
     * Re-creates the store if the field was ever cleared.
     */
    public NotificationHistory getHistoryStore() {
        if (historyStore == null) {
            historyStore = new NotificationHistory(context);
        }
        return historyStore;
    }

    /**
     * Ignores empty keys and does nothing before the cache exists.
     */
    public void removeAvatar(String cptId) {
        if (avatarCache != null && !TextUtils.isEmpty(cptId))
            avatarCache.remove(cptId);
    }

    /**
     * Returns true when it stores: the key has no non-null entry yet, or a non-null bitmap differs
     * pixel for pixel (sameAs). Storing the same image twice returns false the second time.
     */
    public boolean cacheAvatar(String callId, Bitmap bitmap) {
        boolean isNew = true;

        if (avatarCache == null) {
            avatarCache = new HashMap<>();
        }

        Bitmap cachedBitmap = avatarCache.get(callId);
        if (cachedBitmap == null || (bitmap != null && !bitmap.sameAs(cachedBitmap))) {
            avatarCache.put(callId, bitmap);
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Returns null for a null id, an uncreated cache or a missing entry.
     */
    public Bitmap getCachedAvatar(String callId) {
        if (callId != null && avatarCache != null) {
            if (avatarCache.containsKey(callId))
                return avatarCache.get(callId);
        }
        return null;
    }

}
