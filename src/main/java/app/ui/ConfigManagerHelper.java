/*
 * Ties an activity to the user configuration manager. The constructor registers a listener at
 * once, and each completed update reruns post-login setup and starts or stops services and chat
 * based on the new settings. Progress and failure reach the UI through the
 * USER_CONFIG_UPDATE_STARTED, USER_CONFIG_UPDATE and HTTP_ERROR broadcasts sent on the application
 * context. refreshMobileConfig triggers an update. unregisterConfigListener has to be called when
 * the activity goes away, to drop the listener and the screen-on receiver.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.channel.ChatRoom;
import app.events.EventUtils;
import app.presence.SyncManager;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ConfigListener;
import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.MidcallManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.selfie.activity.CameraActivity;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import contactsync.ContactsSyncUtil;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import logging.Logger2;

import navigation.HistoryActions;

import ui.recording.CallRepository;

/**
 * <pre>
 *     User configuration helper
 * </pre>
 */
public class ConfigManagerHelper {

	private ConfigListener configListener = null;
	private Context appContext;
	/**
	 * Cached by the first update that passes the chat checks, and reused by later updates and by
	 * joinChatRoom.
	 */
	private ChatRoom chatRoom;
	private MainFragmentActivity activity;
	/**
	 * Registered at most once, on the first update, and removed in unregisterConfigListener.
	 */
	private BroadcastReceiver screenOnReceiver = null;

	public ConfigManagerHelper(MainFragmentActivity fragmentActivity) {
		// The application context is kept for the broadcasts and the receiver, so they do not
		// depend on the activity's lifetime.
		appContext = fragmentActivity.getApplicationContext();
		activity = fragmentActivity;
		registerConfigListener();
	}

    @TargetApi(Build.VERSION_CODES.M)
    private void setCameraAliasEnabled(int enabledOrDisabled) {
        try {
            PackageManager pm = EvrizoApplication.getInstance().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(EvrizoApplication.getInstance().getPackageName(), 0);
            ComponentName cameraAlias = new ComponentName(packageInfo.packageName,
                    CameraActivity.class.getPackage().getName() + ".cameraAlias");
            pm.setComponentEnabledSetting(cameraAlias, enabledOrDisabled, PackageManager.DONT_KILL_APP);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

	private void registerConfigListener() {
		configListener = new ConfigListener() {
			@Override
			public void onUpdateStarted() {
                Intent uiIntent = new Intent("USER_CONFIG_UPDATE_STARTED");
				appContext.sendBroadcast(uiIntent);
			}

			@Override
			public void onUpdated() {
				Logger2.debug("ConfigManagerHelper", "onUserConfigUpdated");
				// The UI and service work is posted to the main thread, while the CardDav
				// migration below runs on the calling thread.
				EvrizoApplication.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Activity-bound steps are skipped once the activity is finishing or
						// destroyed; the steps after this block still run.
						if (activity != null
								&& !activity.isFinishing()
								&& !activity.isDestroyed()) {
							activity.runPostLoginSetup();
                            // The FeatureUpdateUserPhoto setting, default false, decides whether
                            // the camera alias component is enabled.
                            if (! AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureUpdateUserPhoto, false)) {
                                setCameraAliasEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                            } else {
                                setCameraAliasEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                            }
						}

						EvrizoApplication.getInstance().getAppCore().startWithPushToken(null);
						// CallRepository runs only while FeatureCTIV5 is on, so a later update
						// that turns it off stops it.
						if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCTIV5, false))
							CallRepository.getInstance().start();
						else
							CallRepository.getInstance().stop();
						ContactsManager.getInstance().requestSync(true);

						if (UserConfigManager.getInstance().isImEnabled()
								&& MenuSettingsLoader.getInstance().isMenuItemVisible("menu_chats", appContext)) {
							// Fetched only when unset, so later updates keep the first account
							// info.
							if (chatRoom == null) {
								chatRoom = UserConfigManager.getInstance().getAccountInfo();
							}
							Logger2.info("ChatsManager", ChatsManager.getInstance() + " "  + chatRoom);
							ChatsManager.getInstance().connect(chatRoom);
						}

						Intent restarter = new Intent("USER_CONFIG_UPDATE");
						restarter.putParcelableArrayListExtra("acts", UserConfigManager.getInstance().getActivityList());
						restarter.putParcelableArrayListExtra("roles", UserConfigManager.getInstance().getRoleList());
						appContext.sendBroadcast(restarter);

						String entPrefs = AppSettings.getInstance().getString(
								AppSettings.SettingKey.TransferPrefix, "");
						// With an empty TransferPrefix and HTTP transfer off, MidcallManager is
						// left untouched.
						if (entPrefs.length() != 0 || AppSettings.getInstance().getBoolean(
								AppSettings.SettingKey.FeatureHTTPTransfer, false)) {
							// initialize MidcallManager for enterprise transfer prefix or HTTP transfer
							MidcallManager.getInstance().start();
						}

						// The null check stops repeated updates from registering extra screen-on
						// receivers.
						if (screenOnReceiver == null) {
							screenOnReceiver = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									HistoryActions.refreshOnScreenOn(appContext);
								}
							};
							appContext.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
						}

						SyncManager.getInstance().sync();

						EventUtils.syncFirstDayOfWeek();
					}
				});

                ContactsSyncUtil.Companion cc = ContactsSyncUtil.Companion;
                if (cc.isCardDavEnabled()) {
                    // The migration result is ignored; the continuation only supplies an empty
                    // coroutine context.
                    cc.migrateFavouriteSyncingOverCardDav(new Continuation<Unit>() {
                        @Override
                        public void resumeWith(Object result) {}

                        @Override
                        public CoroutineContext getContext() {
                            return EmptyCoroutineContext.INSTANCE;
                        }
                    });
                }
			}


			@Override
			public void onError(int status, Throwable throwable) {
				Bundle params = new Bundle();
				params.putInt("code", status);

				// Both branches broadcast HTTP_ERROR with the manager's class name and the status,
				// so 404 and 503 produce the same intent; the activity is then told the update
				// failed.
				if (status >= 400 && status < 500) {
					Intent intent = new Intent("HTTP_ERROR");
					intent.putExtra("HTTP_ERROR", UserConfigManager.class.getName());
					intent.putExtra("HTTP_ERROR_CODE", status);
					appContext.sendBroadcast(intent);
				} else {
					Intent intent = new Intent("HTTP_ERROR");
					intent.putExtra("HTTP_ERROR", UserConfigManager.class.getName());
					intent.putExtra("HTTP_ERROR_CODE", status);
					appContext.sendBroadcast(intent);
				}
				activity.onUserConfigUpdateFailed();
			}
		};

		UserConfigManager.getInstance().addListener(configListener);
	}


	/**
	 * Connects chat only when chat is enabled and the chats menu is visible. It uses the cached
	 * chat room, which stays null until an update has filled it.
	 */
	public void joinChatRoom(Context context) {
		if (DateFormatter.isChatEnabled(context.getApplicationContext())) {
			if (MenuSettingsLoader.getInstance().isMenuItemVisible("menu_chats", appContext)) {
				ChatsManager.getInstance().connect(chatRoom);
			}
		}
	}


	/**
	 * Clearing the receiver field after unregistering lets a second call skip it; the listener
	 * field is kept.
	 */
	public void unregisterConfigListener() {
		if (configListener != null) {
			UserConfigManager.getInstance().removeListener(configListener);
		}
		if (screenOnReceiver != null) {
			appContext.unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
	}

	public void refreshMobileConfig() {
		// Without a server and ticket no request is made; otherwise the result comes back through
		// the registered listener.
		if (AppSettings.getInstance().hasServerAndTicket()) {
			Logger2.debug("ConfigManagerHelper", "updateMobileConfig triggered");
			UserConfigManager.getInstance().requestUpdate();
        }
	}
}
