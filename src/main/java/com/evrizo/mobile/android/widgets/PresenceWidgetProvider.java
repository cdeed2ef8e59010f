/*
 * Draws the home-screen presence widget: on refresh-type broadcasts it fetches the user's
 * configuration, their own presence and their contact picture, then fills every widget instance
 * with note, activity name, availability icon, avatar and click targets. onReceive routes each
 * broadcast to onUpdate or to the other AppWidgetProvider callbacks, and it restores a list of
 * activities carried in the "acts" extra. onUpdate combines three observables off the main thread.
 * The combine step writes the static and instance fields that onComplete later reads on the main
 * thread to build RemoteViews. When server and ticket settings are missing, or when a fetch fails,
 * each widget gets only a logo click that opens the main activity.
 */
package com.evrizo.mobile.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.rx.services.configuration.model.ActivityDTO;
import com.evrizo.mobile.android.rx.services.configuration.model.UserconfigDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.PresenceDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.config.ConfigService;
import app.contacts.ContactApi;
import app.contacts.ContactInfoLoader;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

/**
 * Implementation of App Widget functionality.
 */
public class PresenceWidgetProvider extends AppWidgetProvider {

    /**
     * Latest own presence, written by the combine step and read while building views in
     * onComplete.
     */
    private PresenceDTO presence;
    /**
     * Static, so it is shared across provider instances; it is replaced from the user config on
     * each combine and is used to turn activity ids into names.
     */
    private static List<ActivityDTO> activities;
    /**
     * Static list that is refilled on each combine, passed as "acts" to the activity dialog and
     * the refresh intent, and may be replaced wholesale by onReceive.
     */
    private static ArrayList<UserActivity> userActivities = new ArrayList<>();
    /**
     * Avatar to draw; null means the default avatar resource is drawn instead.
     */
    private Bitmap contactBitmap;
    /**
     * A 1x1 sentinel that the contact loader's error fallback carries; it is compared by reference
     * in the combine step to tell a real picture from the fallback.
     */
    private final static Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);



    /**
     * Linear search of the configured activities by id; if activities are not loaded yet or no id
     * matches, the raw id itself is shown, so an unknown id "x" displays as "x".
     */
    private String resolveActivityName(String aId) {
        if (activities != null) {
            for (ActivityDTO a : activities) {
                if (a.id.equals(aId)) {
                    return a.name;
                }
            }
        }

        return aId;
    }

    /**
     * Offline look: the activity and note controls are made INVISIBLE, which keeps their layout
     * space, and the offline text is shown.
     */
    public static void showOfflineState(RemoteViews view) {
        view.setViewVisibility(R.id.PresenceWidgetActivityButton, View.INVISIBLE);
        view.setViewVisibility(R.id.PresenceWidgetActivityIcon, View.INVISIBLE);
        view.setViewVisibility(R.id.PresenceWidgetNoteButton, View.INVISIBLE);
        // Exceptions from these two calls are swallowed, so the offline text below is still set.
        try {
            view.setViewVisibility(R.id.textView1, View.INVISIBLE);
            view.setViewVisibility(R.id.contactActivity, View.INVISIBLE);
        } catch (Exception exc) {

        }
        view.setViewVisibility(R.id.PresenceWidgetOfflineText, View.VISIBLE);
    }

    public static void showOnlineState(RemoteViews view) {
        view.setViewVisibility(R.id.PresenceWidgetActivityButton, View.VISIBLE);
        view.setViewVisibility(R.id.PresenceWidgetActivityIcon, View.VISIBLE);
        view.setViewVisibility(R.id.PresenceWidgetNoteButton, View.VISIBLE);
        // Failures here are swallowed as well, so the offline text is still hidden.
        try {
            view.setViewVisibility(R.id.textView1, View.VISIBLE);
            view.setViewVisibility(R.id.contactActivity, View.VISIBLE);
        } catch (Exception exc) {

        }
        // GONE rather than INVISIBLE, so the offline text takes no space while online.
        view.setViewVisibility(R.id.PresenceWidgetOfflineText, View.GONE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive is never called, so this method alone dispatches every action to the
        // callbacks below.
        Logger2.log("AppWidget", "onReceive " + intent.getAction());

        // Restores the activity list carried by the refresh click; onUpdate puts the list back
        // into the refresh intent on every redraw.
        if (intent.hasExtra("acts")){
           userActivities = intent.getParcelableArrayListExtra("acts");
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Broadcasts without explicit ids, such as the custom "USER_CONFIG_UPDATE" or a boot
        // broadcast, fall back to every placed instance of this provider.
        if (intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, PresenceWidgetProvider.class));
        }

        // System updates, config changes, orientation changes and boot all trigger a full refresh.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ||
                "USER_CONFIG_UPDATE".equals(intent.getAction()) ||
                "ORIENTATION_CHANGE".equals(intent.getAction()) ||
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                ) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            onDeleted(context, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            onDisabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
            onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction()) ||
                AppWidgetManager.ACTION_APPWIDGET_PICK.equals(intent.getAction())) {
            // configure and pick need no handling here
        } else if ("PRESENCE_SYNC_STATE".equals(intent.getAction())) {
            // A presence sync broadcast also triggers a full refresh.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }


    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        Logger2.log("AppWidget", "onUpdate");


        // With no widget placed there is nothing to draw, so the network fetches are not started.
        if (appWidgetIds.length == 0) return;

        // Fetches run only when settings hold a server and ticket; otherwise the logo-only branch
        // below is used.
        if (AppSettings.getInstance().hasServerAndTicket()) {

            String userAddress = AppSettings.getInstance().getUserAddress();
            Observable<PresenceDTO> presenceObs = ContactApi.getInstance(context).fetchPresence(userAddress, true);

            Observable<UserconfigDTO> confObs = ConfigService.getInstance(context).fetchUserConfig();
            // A picture-load error is turned into a fallback item with no contact and the sentinel
            // bitmap, so a missing picture does not fail the whole combine; errors from config or
            // presence still reach onError.
            Observable<CombinedContactInfo> bitmapObs =
                    ContactInfoLoader.loadCombinedInfo(context, AppSettings.getInstance().getUserAddress(), true)
                    .onErrorReturnItem(new CombinedContactInfo(null, null,
                            placeholderBitmap));

            // Combine user config, presence and contact image before rendering the widgets
            Observable
                    .combineLatest(confObs, presenceObs, bitmapObs,
                                       new Function3<UserconfigDTO, PresenceDTO, CombinedContactInfo, Object>() {
                @Override
                public Object apply(UserconfigDTO userconfigDTO, PresenceDTO presenceDTO, CombinedContactInfo combinedContactInfo) {
                    // Overwrites the static activity list that resolveActivityName reads.
                    activities = userconfigDTO.userConfig.activitiesDTO.activityDTOList;
                    // The null checks guard against onReceive having stored null from the "acts"
                    // extra.
                    if (userActivities != null)
                        userActivities.clear();

                    for (ActivityDTO activityDTO : activities) {
                        // Each configured activity becomes a UserActivity with its id, name and
                        // available flag, ready to be sent to the dialog.
                        UserActivity activity = new UserActivity(activityDTO.id, activityDTO.name, activityDTO.available);
                        if (userActivities != null)
                            userActivities.add(activity);
                    }

                    // Stored on the outer provider instance because onComplete reads the field
                    // rather than the emitted value.
                    PresenceWidgetProvider.this.presence = presenceDTO;
                    // No contact (the loader's fallback) and image ids -1 and 0 count as no
                    // picture: contactBitmap is cleared and the default avatar is drawn.
                    if (combinedContactInfo.contactDTO == null
                            || combinedContactInfo.contactDTO.getImage() == -1
                            || combinedContactInfo.contactDTO.getImage() == 0) {
                        contactBitmap = null;
                    }
                    else {
                        // Reference comparison: the sentinel from the loader's error fallback must
                        // never be drawn as the avatar.
                        if (combinedContactInfo.bitmap != placeholderBitmap) {
                            contactBitmap = combinedContactInfo.bitmap;
                        }
                        else {
                            contactBitmap = null;
                        }
                    }

                    // The returned value is ignored because onNext does nothing.
                    return presenceDTO;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger2.log("AppWidget", "onError " + e.getMessage());
                            // Each widget is rebuilt from the bare layout with only the logo
                            // click, so earlier note and activity content is replaced.
                            for (int appWidgetId : appWidgetIds) {

                                // Construct the RemoteViews object

                                RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_presence_new);

                                // Instruct the widget manager to update the widget
                                Intent intent = new Intent(context, MainFragmentActivity.class);
                                views.setOnClickPendingIntent(R.id.PresenceWidgetLogo, PendingIntent.getActivity(context, 0,
                                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(Object u) {

                        }

                        @Override
                        public void onComplete() {
                            Logger2.log("AppWidget", "onComplete");
                            // A fresh RemoteViews is built for each widget id from the values that
                            // the last combine stored.
                            for (int appWidgetId : appWidgetIds) {

                                // Construct the RemoteViews object

                                RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_presence_new);

                                if (contactBitmap != null) {
                                    // The avatar is cropped to a circle; with no picture, the
                                    // bundled default avatar is decoded and cropped the same way.
                                    views.setImageViewBitmap(R.id.PresenceWidgetContactImage, UiUtils.toCircleBitmap(contactBitmap));
                                }
                                else {
                                    views.setImageViewBitmap(R.id.PresenceWidgetContactImage, UiUtils.toCircleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar)));
                                }

                                views.setTextViewText(R.id.textView2, presence.getNote());
                                // The activity id is shown by its configured name when one
                                // matches.
                                views.setTextViewText(R.id.textView1, resolveActivityName(presence.getActivity().getId()));

                                // Green icon when the current activity is available, red
                                // otherwise; if conversion yields null, the layout's own icon
                                // stays.
                                Bitmap bmp = UiUtils.drawableToBitmap(context,
                                        presence.getActivity().isAvailable() ?
                                                R.drawable.ic_presence_green :
                                                R.drawable.ic_presence_red);

                                if (bmp != null) {
                                    views.setImageViewBitmap(R.id.PresenceWidgetActivityIcon, bmp);
                                }

                                // Each PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT;
                                // intents for different target classes stay distinct, and a
                                // matching earlier one gets its extras replaced.
                                Intent noteDialogIntent = new Intent(context, NoteDialog.class);
                                views.setOnClickPendingIntent(R.id.noteRow, PendingIntent.getActivity(context.getApplicationContext(), 0,
                                        noteDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


                                Intent activityDialogIntent = new Intent(context, ActivityDialogNew.class);
                                // Gives the activity dialog the freshly rebuilt list of selectable
                                // activities.
                                activityDialogIntent.putParcelableArrayListExtra("acts", userActivities);
                                views.setOnClickPendingIntent(R.id.activityRow, PendingIntent.getActivity(context.getApplicationContext(), 0,
                                        activityDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                                Intent intent = new Intent(context, MainFragmentActivity.class);
                                views.setOnClickPendingIntent(R.id.PresenceWidgetLogo, PendingIntent.getActivity(context, 0,
                                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


                                // The refresh button sends ACTION_APPWIDGET_UPDATE with all widget
                                // ids back to this provider, so onReceive routes it to onUpdate
                                // and restores "acts" first.
                                Intent refreshIntent = new Intent(context.getApplicationContext(), PresenceWidgetProvider.class);
                                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                refreshIntent.setAction(
                                        AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                refreshIntent.putExtra("acts", userActivities);
                                views.setOnClickPendingIntent(R.id.widget_refresh,
                                        PendingIntent.getBroadcast(context.getApplicationContext(), 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                                // Chooses between the online and offline visibility sets for each
                                // widget.
                                if (isPresenceEnabled(context)) {
                                    showOnlineState(views);
                                }
                                else {
                                    showOfflineState(views);
                                }

                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                        }
                    });
        }
        else {

            // Without server and ticket, each widget shows only a logo click that opens the main
            // activity.
            for (int appWidgetId : appWidgetIds) {

                // Construct the RemoteViews object

                RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_presence_new);

                // Instruct the widget manager to update the widget
                Intent intent = new Intent(context, MainFragmentActivity.class);
                views.setOnClickPendingIntent(R.id.PresenceWidgetLogo, PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

        }
    }

    /**
     * Delegates the presence on/off decision to DateFormatter.
     */
    private boolean isPresenceEnabled(Context context) {
        return DateFormatter.isPresenceEnabled(context);
    }
}
