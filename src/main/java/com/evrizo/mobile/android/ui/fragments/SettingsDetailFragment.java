/*
 * Builds one of several settings panels inside a single inflated layout. The ViewFlipper child is
 * chosen from the key present in the fragment arguments: call setup, transfer, VoIP, debug logging
 * or contact sync. Three other keys hand off to a system settings screen instead. Switches and
 * radios are mostly set from stored AppSettings values before their listeners are attached, so
 * loading does not trigger write-back; the VoIP network radios are clicked after wiring so the
 * stored policy is reapplied. Runtime permissions go through the registered launchers, whose
 * result handlers finish the requested action or show a rationale or go-to-settings dialog, with
 * returningFromSettings and pendingSyncMode carrying a contact sync request until onStart resumes
 * it. VoIP sign-in progress arrives through engineListener, which setupVoipSettings registers and
 * onDestroy unregisters.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.android.volley.ClientError;
import com.evrizo.engine.sdk.EngineListener;
import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.engine.sdk.telecom.impl.SelfManagedTelecomConnectionServiceImpl;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BluetoothPermissionRequester;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.rx.services.voip.model.VoipSettingDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import results.EmptyResponse;

import callbacks.Callback;
import callbacks.CallbackContext;
import callbacks.ImmediateContext;

import io.reactivex.disposables.Disposable;

import logging.Logger2;

import io.reactivex.Observer;

import java.util.Map;

import contactsync.ContactsSyncUtil;

/**
 * All panels are children of one ViewFlipper inside rootView, and only the displayed one is set
 * up, so fields such as the three contact radio buttons stay null unless the ContactSync panel was
 * chosen.
 */
public class SettingsDetailFragment extends BaseFragment {

    /**
     * Log tag shared by the VoIP switch listener and its server-fetch observers.
     */
    private static final String TAG_VOIP = "VoipSett";
    private View rootView;
    private RadioButton offRadioButton;
    private RadioButton favouritesRadioButton;
    private RadioButton allContactsRadioButton;
    /**
     * Sync mode the user picked while contacts permission was missing; applyPendingSyncMode
     * replays it by clicking the matching radio once permission arrives, either from the launcher
     * result or in onStart after a trip to system settings.
     */
    private AppSettings.ContactSyncMode pendingSyncMode;
    /**
     * Set when a dialog sends the user to the system app settings screen; onStart consumes and
     * clears it to re-check contacts permission.
     */
    private boolean returningFromSettings;
    /**
     * True from enableVoip starting a sign-in until the engine reports success or an
     * authentication or unknown failure; it limits the login-failed toast to sign-ins started from
     * this screen.
     */
    boolean signingInRequested = false;
    /**
     * Created lazily by startVoipSettingsFlow and reused on later calls.
     */
    private BluetoothPermissionRequester voipSettingsLauncher;
    /**
     * Current listener of the connection-service switch, kept so syncConnectionServiceSwitch can
     * detach it while correcting the switch and then put it back; null until the switch row has
     * been shown.
     */
    private ConnectionServiceSwitchListener connectionServiceSwitchListener = null;
    /**
     * Application name read in onCreateView and formatted into dialog, title and summary strings.
     */
    private String appName;


    /**
     * Launchers are registered as field initialisers because the Activity Result API requires
     * registration before the fragment is created; each routes its permission map to one result
     * handler.
     */
    private final ActivityResultLauncher<String[]> microphonePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onMicrophonePermissionResult(result));
    /**
     * Used for contacts permission by the radio listeners and the rationale dialog; results go to
     * onContactsPermissionResult.
     */
    private final ActivityResultLauncher<String[]> contactsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onContactsPermissionResult(result));
    /**
     * Used on Android 12 and above by requestMicrophonePermission, with the required audio
     * permission set.
     */
    private final ActivityResultLauncher<String[]> voipPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onVoipPermissionResult(result));

    /*---- setup contact sync settings ----*/

    private void setupContactSyncSettings(View view) {
        // The title view is shared by all panels, so each setup method writes its own text into
        // it.
        TextView titleView = rootView.findViewById(R.id.settings_wizard_title);
        titleView.setText(R.string.sync);

        // In simplified mode both options lose their descriptions and get shorter labels.
        if (ContactsSyncUtil.Companion.isSimplifiedSyncMode()) {
            View descFavourites = view.findViewById(R.id.tv_desc_favourites);
            Group grpFavourites = view.findViewById(R.id.grp_favourites);
            // A ConstraintLayout Group applies its own visibility to every view it references, so
            // each description is removed from its group first; otherwise making the group visible
            // would show it again.
            grpFavourites.removeView(descFavourites);
            descFavourites.setVisibility(View.GONE);

            View descCarddav = view.findViewById(R.id.tv_desc_carddav);
            Group grpCarddav = view.findViewById(R.id.grp_carddav);
            grpCarddav.removeView(descCarddav);
            descCarddav.setVisibility(View.GONE);

            TextView tvFavourites = view.findViewById(R.id.tv_favourites);
            tvFavourites.setText(R.string.favourites_only);

            TextView tv_carddav = view.findViewById(R.id.tv_carddav);
            tv_carddav.setText(R.string.all_contacts);

        }

        // The three buttons are not in a RadioGroup; each listener below unchecks the other two by
        // hand so only one stays selected.
        offRadioButton = view.findViewById(R.id.rb_off);
        favouritesRadioButton = view.findViewById(R.id.rb_favourite);
        allContactsRadioButton = view.findViewById(R.id.rb_carddav);

        // Called before any listener is attached, so showing the stored mode does not start or
        // stop a sync.
        updateContactSyncRadios(offRadioButton, favouritesRadioButton, allContactsRadioButton);

        // Choosing Off: with permission and sync already off it only records OFF, and from an
        // active mode it asks for confirmation first. Without contacts permission it turns sync
        // off directly through disableContactSync.
        offRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the checked event acts; unchecks made by the other listeners arrive here
                // with b false and are ignored.
                if (b) {
                    if (PermissionManager.getInstance().hasContactsPermissions(EvrizoApplication.getInstance())) {
                        if (ContactsSyncUtil.Companion.getSyncStatus() == AppSettings.ContactSyncMode.CONTACT_SYNC_OFF) {
                            favouritesRadioButton.setChecked(false);
                            allContactsRadioButton.setChecked(false);
                            ContactsSyncUtil.Companion.setSyncStatus(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF);
                        } else {
                            showContactSyncConfirmDialog(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF,
                                    getString(R.string.all_contacts_dialog_desc, appName), offRadioButton, favouritesRadioButton, allContactsRadioButton);
                        }
                    } else {
                        disableContactSync();
                    }
                }
            }
        });

        // Choosing Favourites: moving down from All asks for confirmation, and any other starting
        // mode starts favourites sync at once.
        favouritesRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (PermissionManager.getInstance().hasContactsPermissions(EvrizoApplication.getInstance())) {
                        if (ContactsSyncUtil.Companion.getSyncStatus() == AppSettings.ContactSyncMode.CONTACT_SYNC_ALL) {
                            showContactSyncConfirmDialog(AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES,
                                    getString(R.string.favorites_contacts_dialog_desc, appName), offRadioButton, favouritesRadioButton, allContactsRadioButton);
                        } else {
                            offRadioButton.setChecked(false);
                            allContactsRadioButton.setChecked(false);
                            startContactSyncFavorites();
                        }
                    } else {
                        // Without permission the choice is parked in pendingSyncMode and the
                        // radios are reset to the stored mode, so the UI does not show favourites
                        // until permission is granted and applyPendingSyncMode clicks the radio
                        // again.
                        pendingSyncMode = AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES;
                        contactsPermissionLauncher.launch(PermissionManager.getInstance().getContactsPermissions());
                        updateContactSyncRadios(offRadioButton, favouritesRadioButton, allContactsRadioButton);
                    }
                }
            }
        });

        // Choosing All contacts never asks for confirmation when permission is present; it clears
        // the other radios and starts a full sync.
        allContactsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (PermissionManager.getInstance().hasContactsPermissions(EvrizoApplication.getInstance())) {
                        offRadioButton.setChecked(false);
                        favouritesRadioButton.setChecked(false);
                        startContactSyncAll();
                    } else {
                        // Same deferral as the favourites branch, with ALL as the pending mode.
                        pendingSyncMode = AppSettings.ContactSyncMode.CONTACT_SYNC_ALL;
                        contactsPermissionLauncher.launch(PermissionManager.getInstance().getContactsPermissions());
                        updateContactSyncRadios(offRadioButton, favouritesRadioButton, allContactsRadioButton);
                    }
                }
            }
        });

        // Make the whole card-box clickable
        view.findViewById(R.id.off_clickable_view).setOnClickListener(v -> onOffClicked(v));
        view.findViewById(R.id.favorites_clickable_view).setOnClickListener(v -> onFavouritesClicked(v));
        view.findViewById(R.id.all_contacts_clickable_view).setOnClickListener(v -> onAllContactsClicked(v));

        // When neither the CardDAV feature flag nor a CardDAV URL is set, the All option is hidden
        // and its listener removed. Example: flag false and URL null give true && true, so the
        // group goes; the flag alone being true keeps it.
        if(!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCardDav, false)
        && TextUtils.isEmpty(AppSettings.getInstance().getString(AppSettings.SettingKey.CardDavURL, null))){
            view.findViewById(R.id.grp_carddav).setVisibility(View.GONE);
            allContactsRadioButton.setOnCheckedChangeListener(null);
            // A stored mode served by the hidden option is reset: ALL always, and FAVORITES as
            // well in simplified mode.
            if(ContactsSyncUtil.Companion.getSyncStatus() == AppSettings.ContactSyncMode.CONTACT_SYNC_ALL
                    || ContactsSyncUtil.Companion.isSimplifiedSyncMode() && ContactsSyncUtil.Companion.getSyncStatus() == AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES) {
                // Status is written as OFF before the click, so the Off listener finds OFF already
                // stored and takes its direct branch instead of opening the confirmation dialog.
                ContactsSyncUtil.Companion.setSyncStatus(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF);
                offRadioButton.performClick();
            }
        }

        // Opening the panel with a non-off mode but no contacts permission remembers that mode and
        // asks again. The rationale is shown if the system still allows one, otherwise the
        // go-to-settings dialog.
        if (!PermissionManager.getInstance().hasContactsPermissions(EvrizoApplication.getInstance())) {
            if(ContactsSyncUtil.Companion.getSyncStatus() != AppSettings.ContactSyncMode.CONTACT_SYNC_OFF) {
                pendingSyncMode = ContactsSyncUtil.Companion.getSyncStatus();
                if (PermissionManager.getInstance().shouldShowContactsRationale((AppCompatActivity) requireActivity())) {
                    showContactsPermissionRationale(requireContext(), false);
                } else {
                    showContactsPermissionDeniedDialog(requireContext());
                }
            }
        }
    }

    /* ---- setup logging settings ----*/

    private void setupLoggingSettings() {
        // The switch is set before its listener is attached, and the engine logger is enabled or
        // disabled to match the stored flag each time the panel opens.
        SwitchCompat enableLoggingSwitch = rootView.findViewById(R.id.enable_logging_switch);
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.EngineLoggingEnabled, false)) {
            enableLoggingSwitch.setChecked(true);
            EvrizoApplication.getInstance().getAppCore().getEngineLogger().enable();
        } else {
            enableLoggingSwitch.setChecked(false);
            EvrizoApplication.getInstance().getAppCore().getEngineLogger().disable();
        }

        // The share button is offered only while logging is on.
        if (enableLoggingSwitch.isChecked()) {
            rootView.findViewById(R.id.share_collected_logs_button).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.share_collected_logs_button).setVisibility(View.GONE);
        }

        TextView titleView = rootView.findViewById(R.id.settings_wizard_title);
        titleView.setText(getString(R.string.debug_logs));

        // Each toggle persists the flag at once with commitChanges and applies it to the engine
        // logger.
        enableLoggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppSettings.getInstance().setBoolean(AppSettings.SettingKey.EngineLoggingEnabled, true);
                    AppSettings.getInstance().commitChanges();
                    rootView.findViewById(R.id.share_collected_logs_button).setVisibility(View.VISIBLE);
                    EvrizoApplication.getInstance().getAppCore().getEngineLogger().enable();
                } else {
                    AppSettings.getInstance().setBoolean(AppSettings.SettingKey.EngineLoggingEnabled, false);
                    AppSettings.getInstance().commitChanges();
                    rootView.findViewById(R.id.share_collected_logs_button).setVisibility(View.INVISIBLE);
                    EvrizoApplication.getInstance().getAppCore().getEngineLogger().disable();
                }
            }
        });

        rootView.findViewById(R.id.share_collected_logs_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EvrizoApplication.getInstance().getAppCore().getEngineLogger().sendLogs();
            }
        });
    }

    /**
     * Asks before changing an active sync mode. OK applies the mode. Cancel unchecks only the
     * button the user just checked; the previously checked one was never cleared before the
     * dialog, so it stays selected.
     */
    private void showContactSyncConfirmDialog(AppSettings.ContactSyncMode mode, String message, RadioButton offButton,
                                              RadioButton favouritesButton, RadioButton allContactsButton) {

        // Without an attached activity no dialog can be built, and the radio just checked is left
        // checked.
        if (getActivity() == null) {
            return;
        }

        // Not cancelable, so the user must press one of the two buttons and one of the two
        // handlers always runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (mode) {
                            case CONTACT_SYNC_OFF:
                                favouritesButton.setChecked(false);
                                allContactsButton.setChecked(false);
                                ContactsSyncUtil.Companion.stopSync();
                                break;
                            case CONTACT_SYNC_FAVORITES:
                                offButton.setChecked(false);
                                allContactsButton.setChecked(false);
                                startContactSyncFavorites();
                                break;
                            case CONTACT_SYNC_ALL:
                                offButton.setChecked(false);
                                allContactsButton.setChecked(false);
                                startContactSyncAll();
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (mode) {
                            case CONTACT_SYNC_OFF:
                                offButton.setChecked(false);
                                break;
                            case CONTACT_SYNC_FAVORITES:
                                favouritesButton.setChecked(false);
                                break;
                            case CONTACT_SYNC_ALL:
                                allContactsButton.setChecked(false);
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fades a view in or out over the system short animation time. The view is made VISIBLE before
     * animating so a fade-in can be seen; only when a fade-out ends is it set to GONE.
     */
    private void setLoginStatusVisible(final boolean visible, final View _view) {
        int mShortAnimationDuration = EvrizoApplication.getInstance().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        _view.setVisibility(View.VISIBLE);
        _view.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(visible ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /*---- setup voip settings ----*/

    private void setupVoipSettings(View view) {
        TextView titleView = rootView.findViewById(R.id.settings_wizard_title);
        titleView.setText(getString(R.string.settings_voip_title));

        final View credentials = rootView.findViewById(R.id.credentials);
        credentials.setVisibility(View.INVISIBLE);

        final SwitchCompat voipSwitch = view.findViewById(R.id.voip_switch);
        final RadioButton wifiCheck = view.findViewById(R.id.prefer_voip_wifi_checkbox);
        final RadioButton mobileCheck = view.findViewById(R.id.prefer_voip_3g_checkbox);

        // The two network radios are kept exclusive by hand; each click persists the profile name
        // and immediately sets the engine's network policy.
        wifiCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiCheck.setChecked(true);
                mobileCheck.setChecked(false);
                AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.VoipNetworkProfile, NetworkService.NetworkPolicy.WifiOnly.name());
                AppSettings.getInstance().commitChanges();
                EvrizoApplication.getInstance().getAppCore().setNetworkPolicy(NetworkService.NetworkPolicy.WifiOnly);
            }
        });

        mobileCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiCheck.setChecked(false);
                mobileCheck.setChecked(true);
                AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.VoipNetworkProfile, NetworkService.NetworkPolicy.WifiAndMobile.name());
                AppSettings.getInstance().commitChanges();
                EvrizoApplication.getInstance().getAppCore().setNetworkPolicy(NetworkService.NetworkPolicy.WifiAndMobile);
            }
        });

        // The stored NetworkPolicy int decides which radio to click, and clicking runs the
        // listeners above, so opening the panel also writes the profile back and reapplies the
        // policy. Example: policy None and no stored profile yields the default WifiAndMobile
        // name, so mobileCheck is clicked, saving and applying WifiAndMobile.
        NetworkService.NetworkPolicy policy = NetworkService.NetworkPolicy.fromInt(AppSettings.getInstance().getInt(AppSettings.SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.None.getValue()));
        switch (policy) {
            case None:
                credentials.setVisibility(View.INVISIBLE);
                if (AppSettings.getInstance().getString(AppSettings.SettingKey.VoipNetworkProfile, NetworkService.NetworkPolicy.WifiAndMobile.name()).equals(NetworkService.NetworkPolicy.WifiAndMobile.name())) {
                    mobileCheck.performClick();
                } else {
                    wifiCheck.performClick();
                }
                break;
            case WifiOnly:
                wifiCheck.performClick();
                break;
            case WifiAndMobile:
                mobileCheck.performClick();
                break;
        }

        // If VoIP is on but the engine is not logged in, sign-in starts when audio permission is
        // present; otherwise the rationale dialog asks first. With no engine, neither happens.
        if(!EvrizoApplication.getInstance().getAppCore().isVoipEnabled()) {
            voipSwitch.setChecked(false);
        } else {
            voipSwitch.setChecked(true);
            if(EvrizoApplication.getInstance().getAppCore().getEngine() != null && !EvrizoApplication.getInstance().getAppCore().getEngine().isLoggedIn()) {
                if(PermissionManager.getInstance().arePermissionsGranted(PermissionManager.getInstance().getRequiredAudioPermissions())) {
                    enableVoip();
                } else {
                    showVoipPermissionRationale(getActivity(), false);
                }

            }
        }

        // Attached only after the switch reflects the stored state, so the setChecked calls above
        // do not run the enable or disable logic.
        voipSwitch.setOnCheckedChangeListener(new SipOnCheckChangedListener());

        // After registering, the listener is fed the current state by hand so the login status
        // view matches it; SignoutReasonUnknown produces no toast in onSignedOut.
        if (EvrizoApplication.getInstance().getAppCore().getEngine() != null) {
            EvrizoApplication.getInstance().getAppCore().getEngine().registerEngineListener(engineListener);

            if (EvrizoApplication.getInstance().getAppCore().getEngine().isLoggedIn()) {
                engineListener.onSignedIn();
            } else {
                engineListener.onSignedOut(EngineListener.SigningOutReason.SignoutReasonUnknown);
            }
        }

        setupConnectionServiceSwitch(rootView.findViewById(R.id.connection_service_settings_layout));

        // The Bluetooth permission flow runs on opening only when the self-managed connection
        // service is not active; ConnectionServiceSwitchListener also starts it when that switch
        // is turned off.
        if(!EvrizoApplication.getInstance().getAppCore().isSelfManagedConnectionActive()) {
            startVoipSettingsFlow();
        }

    }

    /**
     * Starts VoIP sign-in unless the engine is already logged in. With an engine present it first
     * applies whether the self-managed connection service is allowed and schedules a recheck of
     * the switch. Sign-in then starts with a null push token, VoipLoggedIn is stored as true, and
     * signingInRequested makes a later failure show a toast.
     */
    private void enableVoip() {
        if (EvrizoApplication.getInstance().getAppCore().getEngine() != null && EvrizoApplication.getInstance().getAppCore().getEngine().isLoggedIn()) {
            return;
        }

        if (EvrizoApplication.getInstance().getAppCore().getEngine() != null) {
            boolean selfManagedService = EvrizoApplication.getInstance().getAppCore().isSelfManagedConnectionAllowed();
            EvrizoApplication.getInstance().getAppCore().getEngine().useSelfManagedConnectionService(selfManagedService);
            syncConnectionServiceSwitch();
        }

        EvrizoApplication.getInstance().getAppCore().startWithPushToken(null);
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.VoipLoggedIn, true);
        signingInRequested = true;
    }

    /**
     * Called on every onStart: if VoIP is enabled but the required audio permissions are no longer
     * all granted, VoIP is switched off.
     */
    private void syncVoipStateOnStart() {
        if (EvrizoApplication.getInstance().getAppCore().isVoipEnabled()
                && !PermissionManager.getInstance().arePermissionsGranted(PermissionManager.getInstance().getRequiredAudioPermissions())) {
            turnOffVoip();
        }
    }

    /**
     * Logs the engine out, unchecks the VoIP switch if this layout has one, and stores VoIP as
     * disabled. If the switch was checked with its listener attached, unchecking it also runs the
     * listener's off branch.
     */
    private void turnOffVoip() {
        EvrizoApplication.getInstance().getAppCore().getEngine().logout();
        SwitchCompat voipSwitch = rootView.findViewById(R.id.voip_switch);
        if (voipSwitch != null) {
            voipSwitch.setChecked(false);
        }
        setVoipEnabled(false);
    }

    /**
     * VoipDisabled is written only when the FeatureVoip flag is on, and the activity is asked to
     * refresh registration only if it is a MainFragmentActivity. The connection-service row is
     * refreshed in every case, since its visibility depends on VoIP being enabled.
     */
    private void setVoipEnabled(boolean isChecked) {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureVoip, false)) {
            if (isChecked) {
                AppSettings.getInstance().setBoolean(AppSettings.SettingKey.VoipDisabled, false);
            } else {
                AppSettings.getInstance().setBoolean(AppSettings.SettingKey.VoipDisabled, true);
            }

            if (getActivity() != null && getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getActivity()).updateVoipRegistration();
            }
        }

        setupConnectionServiceSwitch(rootView.findViewById(R.id.connection_service_settings_layout));
    }

    /**
     * Also sets pendingSyncMode to OFF, so a later applyPendingSyncMode clicks Off rather than a
     * stale mode.
     */
    private void disableContactSync() {
        pendingSyncMode = AppSettings.ContactSyncMode.CONTACT_SYNC_OFF;
        ContactsSyncUtil.Companion.setSyncStatus(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF);
        ContactsSyncUtil.Companion.stopSync();
        favouritesRadioButton.setChecked(false);
        allContactsRadioButton.setChecked(false);
    }

    /**
     * The row is shown only when VoIP is enabled and the device runs Android 8.0 or later;
     * otherwise it becomes GONE. Each call stores a fresh listener, and both onResume and
     * setVoipEnabled make this call.
     */
    private void setupConnectionServiceSwitch(View view) {
        if (view == null) return;
        boolean supportCS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        boolean voipEnabled = EvrizoApplication.getInstance().getAppCore().isVoipEnabled();
        if (voipEnabled && supportCS) {
            view.setVisibility(View.VISIBLE);
            SwitchCompat onOffSwitch = view.findViewById(R.id.connection_service_switch);
            onOffSwitch.setChecked(EvrizoApplication.getInstance().getAppCore().isSelfManagedConnectionActive());
            connectionServiceSwitchListener = new ConnectionServiceSwitchListener();
            onOffSwitch.setOnCheckedChangeListener(connectionServiceSwitchListener);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /* ---- permission launcher callbacks ---- */

    private void onMicrophonePermissionResult(Map<String, Boolean> result) {
        // allGranted ends true only if the map is non-empty and every value is true, with the loop
        // stopping at the first denial. Example: values {true, false} give false, and an empty map
        // also gives false and takes the denied path.
        boolean allGranted = false;
        for (boolean isGranted : result.values()) {
            allGranted = isGranted;
            if (!allGranted) {
                break;
            }
        }
        if (allGranted) {
            enableVoip();
        } else {
            // A false shouldShowAudioRationale after a denial means the system will not prompt
            // again, so the user is sent to settings; otherwise the rationale dialog offers a
            // retry.
            if (!PermissionManager.getInstance().shouldShowAudioRationale((AppCompatActivity) getActivity())) {
                showMicrophonePermissionDeniedDialog(getActivity());
            } else {
                showMicrophonePermissionRationale(getActivity());
            }
        }
    }

    private void onContactsPermissionResult(Map<String, Boolean> result) {
        boolean allGranted = false;
        for (boolean isGranted : result.values()) {
            allGranted = isGranted;
            if (!allGranted) {
                break;
            }
        }
        // On grant, the mode parked in pendingSyncMode is replayed.
        if (allGranted) {
            applyPendingSyncMode();
        } else {
            if (!PermissionManager.getInstance().shouldShowContactsRationale((AppCompatActivity) requireActivity())) {
                showContactsPermissionDeniedDialog(getActivity());
            } else {
                showContactsPermissionRationale(requireActivity(), true);
            }
        }
    }

    private void onVoipPermissionResult(Map<String, Boolean> result) {
        boolean allGranted = false;
        for (boolean isGranted : result.values()) {
            allGranted = isGranted;
            if (!allGranted) {
                break;
            }
        }
        if (allGranted) {
            enableVoip();
        } else {
            // The settings dialog is shown only when neither the phone nor the audio permission
            // would get a rationale; if either would, a retry is offered instead.
            if (!PermissionManager.getInstance().shouldShowPhoneRationale((AppCompatActivity) requireActivity())
                    && !PermissionManager.getInstance().shouldShowAudioRationale((AppCompatActivity) requireActivity())) {
                showVoipPermissionDeniedDialog(getActivity());
            } else {
                showVoipPermissionRationale(requireActivity(), true);
            }
        }
    }

    /**
     * Replays the parked choice by clicking its radio, which runs that radio's listener now that
     * permission is present. The radio was left unchecked by updateContactSyncRadios, so the click
     * checks it and fires the listener. pendingSyncMode must be set before this runs, because
     * switching on a null enum throws.
     */
    private void applyPendingSyncMode() {
        switch (pendingSyncMode) {
            case CONTACT_SYNC_FAVORITES:
                favouritesRadioButton.performClick();
                break;
            case CONTACT_SYNC_ALL:
                allContactsRadioButton.performClick();
                break;
            case CONTACT_SYNC_OFF:
                offRadioButton.performClick();
                break;
        }
    }

    /**
     * Needs an attached activity, whose ActivityResultRegistry backs the requester. The requester
     * is built once under the key voip_settings_without_cs, and each call asks it to request
     * permission if needed.
     */
    private void startVoipSettingsFlow() {
        if (getActivity() == null) return;
        if (voipSettingsLauncher == null) {
            voipSettingsLauncher = new BluetoothPermissionRequester(
                    getActivity().getActivityResultRegistry(),
                    (AppCompatActivity) getActivity(),
                    "voip_settings_without_cs",
                    1);
        }
        voipSettingsLauncher.requestPermissionIfNeeded();
    }

    /**
     * Android 12 and above request the required audio set through voipPermissionLauncher, so
     * results reach onVoipPermissionResult. Older versions request the audio set through
     * microphonePermissionLauncher and onMicrophonePermissionResult.
     */
    private void requestMicrophonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            voipPermissionLauncher.launch(PermissionManager.getInstance().getRequiredAudioPermissions());
        } else {
            microphonePermissionLauncher.launch(PermissionManager.getInstance().getAudioPermissions());
        }
    }

    private void updateContactSyncRadios(RadioButton off, RadioButton favourites, RadioButton carddav) {
        // Shows the stored sync mode on the radios, falling back to OFF and persisting it when the
        // stored mode is no longer available. Example: stored FAVORITES with favourites sync
        // unavailable leaves Off checked and stores OFF.
        switch (ContactsSyncUtil.Companion.getSyncStatus()) {
            case CONTACT_SYNC_OFF:
                off.setChecked(true);
                favourites.setChecked(false);
                carddav.setChecked(false);
                break;
            case CONTACT_SYNC_FAVORITES:
                if (ContactsSyncUtil.Companion.isFavouritesSyncAvailable()) {
                    off.setChecked(false);
                    favourites.setChecked(true);
                } else {
                    ContactsSyncUtil.Companion.setSyncStatus(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF);
                    off.setChecked(true);
                    favourites.setChecked(false);
                }
                carddav.setChecked(false);
                break;
            case CONTACT_SYNC_ALL:
                if (ContactsSyncUtil.Companion.isAllContactsSyncAvailable()) {
                    off.setChecked(false);
                    favourites.setChecked(false);
                    carddav.setChecked(true);
                } else {
                    // All-contacts sync is no longer available, so fall back to off
                    ContactsSyncUtil.Companion.setSyncStatus(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF);
                    off.setChecked(true);
                    favourites.setChecked(false);
                    carddav.setChecked(false);
                }
                break;
        }
    }

    /*---- setup call setup settings ----*/

    private void setupCallSetupSettings(View view) {
        TextView titleView = rootView.findViewById(R.id.settings_wizard_title);
        titleView.setText(getString(R.string.call_setup_settings_title, appName));
        TextView summaryView = view.findViewById(R.id.call_setup_settings_summary);
        summaryView.setText(getString(R.string.call_setup_settings_summary, appName));
        final RadioButton radioButtonCallback = view.findViewById(R.id.radioButtonCallback);
        final RadioButton radioDirect = view.findViewById(R.id.radioDirect);

        // Call setup is stored as the string direct or callback; any value other than direct,
        // including an unknown one, shows Callback.
        if (AppSettings.getInstance().getString(AppSettings.SettingKey.CallSetup, "direct").equals("direct")) {
            radioDirect.setChecked(true);
            radioButtonCallback.setChecked(false);
        } else {
            radioDirect.setChecked(false);
            radioButtonCallback.setChecked(true);
        }

        // Both listeners act only on the checked event, clear the other button and persist the
        // choice at once.
        radioButtonCallback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    radioDirect.setChecked(false);
                    AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.CallSetup, "callback");
                    AppSettings.getInstance().commitChanges();
                }
            }
        });

        radioDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    radioButtonCallback.setChecked(false);
                    AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.CallSetup, "direct");
                    AppSettings.getInstance().commitChanges();
                }
            }
        });

        // The row layouts forward taps to their radios.
        view.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioButtonCallback.performClick();
            }
        });

        view.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioDirect.performClick();
            }
        });
    }

    /*--- setup transfer settings ----*/
    private void setupTransferSettings() {
        TextView titleView = rootView.findViewById(R.id.settings_wizard_title);
        titleView.setText(getString(R.string.settings_wizard_transfer_title, getString(R.string.app_name)));
        RadioGroup radioGroup = rootView.findViewById(R.id.group);
        // The stored int is used as an index into TransferPolicy.values(), so it must be a valid
        // ordinal, and it defaults to ASK when absent. Example: the ordinal of
        // ALWAYS_BLIND_TRANSFER checks the blind button.
        AppSettings.TransferPolicy mode = AppSettings.TransferPolicy.values()[AppSettings.getInstance().getInt(AppSettings.SettingKey.UserSelectedTransfer, AppSettings.TransferPolicy.ASK.ordinal())];
        switch (mode) {
            case ALWAYS_ATTENDED_TRANSFER:
                radioGroup.check(R.id.attended);
                break;
            case ALWAYS_BLIND_TRANSFER:
                radioGroup.check(R.id.blind);
                break;
            case ASK:
                radioGroup.check(R.id.ask);
                break;
        }

        // Attached after the initial check, so loading writes nothing. The RadioGroup keeps the
        // three options exclusive, and the ordinal of the new choice is stored.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (checkId == R.id.blind) {
                    AppSettings.getInstance().setInt(AppSettings.SettingKey.UserSelectedTransfer, AppSettings.TransferPolicy.ALWAYS_BLIND_TRANSFER.ordinal());
                } else if (checkId == R.id.attended) {
                    AppSettings.getInstance().setInt(AppSettings.SettingKey.UserSelectedTransfer, AppSettings.TransferPolicy.ALWAYS_ATTENDED_TRANSFER.ordinal());
                } else if (checkId == R.id.ask) {
                    AppSettings.getInstance().setInt(AppSettings.SettingKey.UserSelectedTransfer, AppSettings.TransferPolicy.ASK.ordinal());
                }

            }
        });
    }

    /*---- contact permission dialog ----*/

    public void showContactsPermissionDeniedDialog(Context context) {
        // Shown once contacts permission can no longer be requested in the app. Go to settings
        // sets returningFromSettings so onStart re-checks. Cancel checks Off, whose listener,
        // still lacking permission, calls disableContactSync.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.sync_contact_permission_denial);
            builder.setTitle(R.string.contacts_permission);
            builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = true;
                    PermissionManager.getInstance().openAppSettings();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = false;
                    offRadioButton.setChecked(true);
                }
            });
            builder.show();
        }
    }

    public void showContactsPermissionRationale(Context context, boolean isReEnable) {
        // isReEnable only swaps the positive label between Retry and Allow. Allowing relaunches
        // the contacts request, whose result goes to onContactsPermissionResult; cancelling checks
        // Off as in the denied dialog.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.sync_contacts_permission_reason);
            builder.setTitle(R.string.contacts_permission);
            builder.setPositiveButton(isReEnable ? R.string.button_retry : R.string.button_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    contactsPermissionLauncher.launch(PermissionManager.getInstance().getContactsPermissions());
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    offRadioButton.setChecked(true);
                }
            });
            builder.show();
        }
    }

    /*---- microphone permission dialogs ----*/

    public void showMicrophonePermissionDeniedDialog(Context context) {
        // Same go-to-settings pattern for the microphone; cancelling turns VoIP off through
        // turnOffVoip.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.microphone_permission_denial);
            builder.setTitle(R.string.microphone_permission);
            builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = true;
                    PermissionManager.getInstance().openAppSettings();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = false;
                    turnOffVoip();
                }
            });
            builder.show();
        }
    }

    public void showMicrophonePermissionRationale(Context context) {
        // Retry goes back through requestMicrophonePermission, so the version check picks the
        // launcher again; cancel turns VoIP off.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.microphone_permission_reason);
            builder.setTitle(R.string.microphone_permission);
            builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestMicrophonePermission();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    turnOffVoip();
                }
            });
            builder.show();
        }
    }

    public void showVoipPermissionDeniedDialog(Context context) {
        // Reached when neither a phone nor an audio rationale is available. Settings sets
        // returningFromSettings, and cancel turns VoIP off.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.voip_permission_denial);
            builder.setTitle(R.string.voip_permission);
            builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = true;
                    PermissionManager.getInstance().openAppSettings();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = false;
                    turnOffVoip();
                }
            });
            builder.show();
        }
    }

    public void showVoipPermissionRationale(Context context, boolean isReEnable) {
        // Retry and Allow both go through requestMicrophonePermission; isReEnable only picks the
        // label.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(R.string.voip_permission_reason);
            builder.setTitle(R.string.voip_permission);
            builder.setPositiveButton(isReEnable ? R.string.button_retry : R.string.button_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestMicrophonePermission();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    returningFromSettings = false;
                    turnOffVoip();
                }
            });
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView is kept in a field because the panel setups, engineListener and the lifecycle
        // methods all look views up through it.
        rootView = inflater.inflate(R.layout.contact_sync_settings, container, false);
        final ViewFlipper flipper = rootView.findViewById(R.id.viewFlipper1);
        appName = getString(R.string.app_name);

        returningFromSettings = false;

        // The first key present decides the panel, in this order. The three system-screen keys
        // open another screen and leave the flipper on its current child. Example: arguments
        // holding both voip and logging show the VoIP panel at child 3.
        if (getArguments() != null) {
            if (getArguments().get("callsetup") != null) {
                flipper.setDisplayedChild(2);
                setupCallSetupSettings(flipper.getCurrentView());
            } else if (getArguments().get("transfer") != null) {
                flipper.setDisplayedChild(4);
                setupTransferSettings();
            } else if (getArguments().get("voip") != null) {
                flipper.setDisplayedChild(3);
                setupVoipSettings(flipper.getCurrentView());
            } else if (getArguments().get("app_settings") != null) {
                PermissionManager.getInstance().openAppSettings();
            } else if (getArguments().get("draw_over_settings") != null) {
                PermissionManager.getInstance().openOverlaySettings();
            } else if (getArguments().get("ConnectionService") != null) {
                openPhoneAccountSettings(getActivity());
            } else if (getArguments().get("logging") != null) {
                flipper.setDisplayedChild(5);
                setupLoggingSettings();
            } else if (getArguments().get("ContactSync") != null) {
                flipper.setDisplayedChild(6);
                setupContactSyncSettings(flipper.getCurrentView());
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Unregisters the listener registered in setupVoipSettings; the engine may be absent here
        // just as at setup.
        if (EvrizoApplication.getInstance().getAppCore().getEngine() != null) {
            EvrizoApplication.getInstance().getAppCore().getEngine().unregisterEngineListener(engineListener);
        }

        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // On the VoIP panel the connection-service row is rebuilt on each resume, so its switch is
        // re-read from the current self-managed state.
        if (getArguments() != null && getArguments().get("voip") != null) {
            setupConnectionServiceSwitch(rootView.findViewById(R.id.connection_service_settings_layout));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs for whichever panel is shown, not only VoIP.
        syncVoipStateOnStart();

        // Cleared before use so one return from settings is handled once. Only the contact sync
        // panel acts on it: a granted permission replays pendingSyncMode, and a missing one checks
        // Off.
        if (returningFromSettings) {
            returningFromSettings = false;
            if (getArguments() != null && getArguments().get("ContactSync") != null) {
                if (PermissionManager.getInstance().hasContactsPermissions(EvrizoApplication.getInstance())) {
                    applyPendingSyncMode();
                } else {
                    offRadioButton.setChecked(true);
                }
            }
        }
    }

    public void openPhoneAccountSettings(Context context) {
        // Samsung devices open the telecom service's account-enable activity by explicit
        // component; other devices use the standard ACTION_CHANGE_PHONE_ACCOUNTS intent.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(android.telecom.TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
            context.startActivity(intent);
        }
    }

    private void syncConnectionServiceSwitch() {
        // After 1000 ms on the main thread, the switch is made to match
        // SelfManagedTelecomConnectionServiceImpl.isEnabled. The listener is detached during
        // setChecked so the correction is not applied to the engine and settings as if the user
        // had changed it. Nothing happens if the fragment lost its view or context in the
        // meantime, or if the switch was never set up.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if(getView() != null && getContext() != null) {
                    boolean selfManagedEnabled = SelfManagedTelecomConnectionServiceImpl.isEnabled(getContext());
                    SwitchCompat onOffSwitch = getView().findViewById(R.id.connection_service_switch);
                    if (onOffSwitch != null && onOffSwitch.isChecked() != selfManagedEnabled && connectionServiceSwitchListener != null) {
                        onOffSwitch.setOnCheckedChangeListener(null);
                        onOffSwitch.setChecked(selfManagedEnabled);
                        onOffSwitch.setOnCheckedChangeListener(connectionServiceSwitchListener);
                    }
                }
            }
        },1000);
    }

    private void startContactSyncAll() {
        // Starts an asynchronous sync of all contacts; the result is ignored and the callback
        // reports ImmediateContext.INSTANCE as its context.
        ContactsSyncUtil.Companion.syncAllContactsAsync(new Callback<EmptyResponse>() {
            @Override
            public void onResult(Object o) {

            }

            @Override
            public CallbackContext getContext() {
                return ImmediateContext.INSTANCE;
            }
        });
    }

    private void startContactSyncFavorites() {
        // Same as startContactSyncAll, for favourite contacts only.
        ContactsSyncUtil.Companion.syncFavoriteContactsAsync(new Callback<EmptyResponse>() {
            @Override
            public void onResult(Object o) {

            }

            @Override
            public CallbackContext getContext() {
                return ImmediateContext.INSTANCE;
            }
        });
    }

    private boolean hasSipInstanceId() {
        // True only when the engine's configuration has a non-empty SIP instance id; a null
        // anywhere along the chain is caught and counts as false.
        try {
            return !TextUtils.isEmpty(EvrizoApplication.getInstance().getAppCore().getEngine().getConfiguration().getSipInstanceId());
        } catch (NullPointerException ignored){
        }
        return false;
    }

    /**
     * Handles the user toggling the VoIP switch. The stored enabled flag is updated first in both
     * directions, and what follows depends on whether server-side VoIP settings are in use.
     */
    private class SipOnCheckChangedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG_VOIP, "SipOnCheckChangedListener : " + isChecked);
            setVoipEnabled(isChecked);
            if (isChecked) {
                // Without a SIP instance id, or with the mobile VoIP settings feature off, sign-in
                // starts directly. Otherwise VoIP settings are fetched from the server first, and
                // the same permission step runs on completion.
                if (!hasSipInstanceId() || !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureMobileVoipSettings, false)) {
                    if (PermissionManager.getInstance().arePermissionsGranted(PermissionManager.getInstance().getRequiredAudioPermissions())) {
                        enableVoip();
                        // The overlay permission dialog appears at most once for this screen: only
                        // when overlays are not allowed and the
                        // IsOverlayPermissionAskedOnVoipSetting flag is not yet marked as asked.
                        if (!PermissionManager.getInstance().canDrawOverlays() && !PermissionManager.getInstance().isPermissionAsked(PermissionManager.PermissionGroup.IsOverlayPermissionAskedOnVoipSetting)) {
                            PermissionManager.getInstance().showOverlayPermissionDialog(getActivity(), PermissionManager.PermissionGroup.IsOverlayPermissionAskedOnVoipSetting, true);
                        }
                    } else {
                        requestMicrophonePermission();
                    }
                } else {
                    EvrizoApplication.getInstance().getAppCore().fetchVoipSettings(false).subscribe(new Observer<VoipSettingDTO>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            Logger2.debug(TAG_VOIP, "onSubscribe");
                            // The spinner shows while the fetch runs and is hidden again on both
                            // error and completion.
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger2.debug(TAG_VOIP, "onError");
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setOnCheckedChangeListener(SipOnCheckChangedListener.this);
                            e.printStackTrace();
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.INVISIBLE);
                            // The toast needs a string resource, so it is skipped once the
                            // fragment is detached.
                            if(isAdded() && getActivity() != null)
                                EvrizoAlertsManager.getInstance().showToast(getString(R.string.login_failed));
                        }

                        @Override
                        public void onComplete() {
                            Logger2.debug(TAG_VOIP, "onComplete");
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.INVISIBLE);

                            if (PermissionManager.getInstance().arePermissionsGranted(PermissionManager.getInstance().getRequiredAudioPermissions())) {
                                enableVoip();
                                if (!PermissionManager.getInstance().canDrawOverlays() && !PermissionManager.getInstance().isPermissionAsked(PermissionManager.PermissionGroup.IsOverlayPermissionAskedOnVoipSetting)) {
                                    PermissionManager.getInstance().showOverlayPermissionDialog(getActivity(), PermissionManager.PermissionGroup.IsOverlayPermissionAskedOnVoipSetting, true);
                                }
                            } else {
                                requestMicrophonePermission();
                            }
                        }

                        @Override
                        public void onNext(VoipSettingDTO voipSettingDTO) {
                            Logger2.debug(TAG_VOIP, "onNext");
                        }
                    });
                }
            } else {
                // Turning off: with the feature flag off, the engine logs out at once. Otherwise
                // the server is called first through fetchVoipSettings(true), and logout happens
                // on completion.
                if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureMobileVoipSettings, false)) {
                    if (EvrizoApplication.getInstance().getAppCore().getEngine() != null) {
                        EvrizoApplication.getInstance().getAppCore().getEngine().logout();
                    }
                    AppSettings.getInstance().setBoolean(AppSettings.SettingKey.VoipLoggedIn, false);
                } else {
                    EvrizoApplication.getInstance().getAppCore().fetchVoipSettings(true).subscribe(new Observer<VoipSettingDTO>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(VoipSettingDTO voipSettingDTO) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A ClientError with status 404, or with no network response to read,
                            // counts as success and runs onComplete. Example: a 404 still logs the
                            // engine out and stores VoipLoggedIn as false.
                            if(e instanceof ClientError){
                                try {
                                    if(((ClientError) e).networkResponse.statusCode == 404) {
                                        onComplete();
                                        return;
                                    }
                                } catch (NullPointerException ne){
                                    onComplete();
                                    return;
                                }
                            }
                            // Any other error, for example a 500, only hides the spinner and
                            // leaves the engine signed in and VoipLoggedIn unchanged.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setOnCheckedChangeListener(SipOnCheckChangedListener.this);
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            rootView.findViewById(R.id.voip_settings_spinner).setVisibility(View.INVISIBLE);
                            if (EvrizoApplication.getInstance().getAppCore().getEngine() != null) {
                                EvrizoApplication.getInstance().getAppCore().getEngine().logout();
                            }
                            AppSettings.getInstance().setBoolean(AppSettings.SettingKey.VoipLoggedIn, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies the connection-service switch. The engine is changed only when it exists and no call
     * is unfinished, but the preference is stored either way and registration is refreshed.
     * Turning the switch off also starts the Bluetooth permission flow.
     */
    private class ConnectionServiceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(EvrizoApplication.getInstance().getAppCore().getEngine() != null && !CallManager.getInstance().hasUnfinishedCall()) {
                Logger2.info("SettingsDetail", "useSelfManagedConnectionService CS : " + isChecked);
                EvrizoApplication.getInstance().getAppCore().getEngine().useSelfManagedConnectionService(isChecked);
            }
            AppSettings.getInstance().setBoolean(AppSettings.SettingKey.SelfManagedConnectionService, isChecked);

            if (getActivity() != null && getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getActivity()).updateVoipRegistration();
            }
            if(!isChecked) {
                startVoipSettingsFlow();
            }
        }
    }

    /**
     * Reflects engine sign-in events in the login status view. The callbacks look views up through
     * rootView, so they rely on onCreateView having run.
     */
    final EngineListener engineListener = new EngineListener() {
        @Override
        public void onSigningIn() {
            setLoginStatusVisible(true, rootView.findViewById(R.id.login_status));
        }

        @Override
        public void onSignedIn() {
            setLoginStatusVisible(false, rootView.findViewById(R.id.login_status));
            signingInRequested = false;
        }

        @Override
        public void onSigningInFailed(SigningInFailureCode signingInFailureCode) {
            // Only authentication and unknown failures hide the status and clear
            // signingInRequested; other codes leave both as they were. The toast appears only for
            // sign-ins started by enableVoip.
            if (signingInFailureCode == SigningInFailureCode.AuthenticationFailed ||
                    signingInFailureCode == SigningInFailureCode.Unknown) {
                setLoginStatusVisible(false, rootView.findViewById(R.id.login_status));

                if (signingInRequested) {
                    switch (signingInFailureCode) {
                        case AuthenticationFailed:
                        case Unknown:
                            EvrizoAlertsManager.getInstance().showToastResource(R.string.login_failed, Toast.LENGTH_SHORT);
                            break;
                    }
                }

                signingInRequested = false;
            }
        }

        @Override
        public void onSigningOut(SigningOutReason signingOutReason) {

        }

        @Override
        public void onSignedOut(SigningOutReason signingOutReason) {
            // Only user-disabled and password-expired sign-outs show a toast; other reasons,
            // including the unknown one passed from setupVoipSettings, do nothing.
            switch (signingOutReason) {
                case SignoutReasonUserDisabled: {
                    EvrizoAlertsManager.getInstance().showToast(getString(R.string.http_warning_701));
                }
                break;
                case SignoutReasonPasswordExpired: {
                    EvrizoAlertsManager.getInstance().showToast(getString(R.string.http_warning_702_short));
                }
                break;
            }
        }
    };

    /**
     * Card taps forward to the radios. performClick checks an unchecked RadioButton and so runs
     * its listener, while an already checked one stays as it is and no listener fires.
     */
    private void onOffClicked(View v) {
        offRadioButton.performClick();
    }

    private void onFavouritesClicked(View v) {
        favouritesRadioButton.performClick();
    }

    private void onAllContactsClicked(View v) {
        allContactsRadioButton.performClick();
    }

}
