/*
 * Central point for Android runtime permissions, used as a single lazily created instance. It
 * checks whether permissions are granted through ContextCompat and starts permission requests from
 * activities or fragments with fixed request codes. It opens the system screens for app details
 * and for drawing over other apps. It keeps per-group "asked" flags and request counters in a
 * private SharedPreferences file named "permissions_settings", keyed by each PermissionGroup's
 * text. The request methods and the overlay dialog reset or set those flags, so callers can read
 * them later to decide whether to ask again.
 */
package com.evrizo.mobile.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import logging.Logger2;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class PermissionManager {
    /**
     * The shared instance, created on the first getInstance call and reused after that.
     */
    private static PermissionManager instance = null;
    /**
     * Cached handle to the "permissions_settings" file, opened by getPreferences on first use so
     * the application object is only touched when a flag or counter is first read or written.
     */
    private SharedPreferences preferences = null;

    /**
     * Feature areas used both to pick permissions in permissionsFor and as preference keys.
     * MinimizedCallView and the two overlay constants add no permission there and only serve as
     * keys for stored flags.
     */
    public enum PermissionGroup {
        Contacts("contacts"), Camera("camera"), MicroPhone("microphone"), Phone("phone"), StorageGroups("storage_groups"),
        StorageFuturePresence("storage_presence"), StorageVCard("storage_vcard"), StorageGallery("storage_gallery"),
        MinimizedCallView("minimized_view"), Location("location"), IsOverlayPermissionAskedOnVoipSetting("overlay_permission_asked_voip"),
        IsOverlayPermissionAskedForCallMinimised("overlay_permission_asked_call_minimised"),
        Bluetooth("bluetooth"), ReadPhoneNumbers("read_phone_numbers");

        private final String text;

        PermissionGroup(String text) {
            this.text = text;
        }

        /**
         * Returns the key text, not the constant name, so Camera is stored under "camera".
         * Changing a text leaves values stored under the old key unread, while renaming a constant
         * does not affect them.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Requested as one set by requestContactsPermissionsFromActivity and
     * requestContactsPermissionFromFragment. getContactsPermissions hands out this same array, so
     * a caller writing into it changes later requests.
     */
    private final String[] contactsPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    private final String[] audioPermissions = new String[]{
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
    };

    private final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Read by requestPhonePermissions, which on API 31 and later requests a new array built by
     * ArrayUtils.add with READ_PHONE_NUMBERS appended, leaving this one as it is.
     */
    public final String[] phonePermissions = new String[] {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    private final String[] storagePermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Iterated by shouldShowBluetoothRationale and returned by getBluetoothPermissions, while
     * hasBluetoothPermissions checks only BLUETOOTH_CONNECT.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
    };


    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private PermissionManager() {
    }

    /**
     * Maps the given groups to Android permissions.
     * @return the permissions, or null when none apply
     */
    @SuppressLint("InlinedApi")
    private String[] permissionsFor(PermissionGroup[] groups) {
        // Each group appends its permissions in input order and duplicates are kept. For example,
        // {Camera, MicroPhone} gives [CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO], and
        // {StorageGallery, StorageVCard} lists both storage permissions twice.
        ArrayList<String> permissions = new ArrayList<>();
        for (PermissionGroup group : groups) {
            if (group == PermissionGroup.Contacts) {
                permissions.add(Manifest.permission.READ_CONTACTS);
                permissions.add(Manifest.permission.WRITE_CONTACTS);
                permissions.add(Manifest.permission.GET_ACCOUNTS);
            } else if (group == PermissionGroup.StorageGallery || group == PermissionGroup.StorageFuturePresence ||
                    group == PermissionGroup.StorageGroups || group == PermissionGroup.StorageVCard) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (group == PermissionGroup.Camera) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (group == PermissionGroup.Location) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else if (group == PermissionGroup.MicroPhone) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (group == PermissionGroup.Phone) {
                permissions.add(Manifest.permission.CALL_PHONE);
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                // READ_PHONE_NUMBERS joins the Phone set only on API 31 (S) and later, matching
                // hasPhonePermissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                }
            } else  if (group == PermissionGroup.Bluetooth) {
                // Below API 31 Bluetooth adds nothing, so a groups array holding only Bluetooth
                // yields null there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            } else  if (group == PermissionGroup.ReadPhoneNumbers) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                }
            }
        }

        // Stays null when no group adds a permission, such as an empty array or only flag-only
        // groups. requestPermissions depends on this null to skip the system call.
        String[] permissionsStringList = null;
        if (permissions.size() > 0) {
            permissionsStringList = new String[permissions.size()];
        }

        // With an empty list the loop body never runs, so the null array is never indexed.
        for (int i = 0; i < permissions.size(); i++) {
            permissionsStringList[i] = permissions.get(i);
        }

        return permissionsStringList;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            // Opened on the application context in MODE_PRIVATE, so the file is tied to the app
            // rather than to any one activity.
            preferences = EvrizoApplication.getInstance().getSharedPreferences("permissions_settings", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public boolean arePermissionsGranted(String[] permissions) {
        // Starts false, so an empty array returns false. Otherwise the loop stops at the first
        // permission not granted and returns false, or returns true after every entry passes.
        boolean granted = false;

        for (String permission : permissions) {
            granted = ContextCompat.checkSelfPermission(EvrizoApplication.getInstance(), permission)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted) break;
        }


        return granted;
    }

    /**
     * Check if we have contacts permissions granted
     * @return true if granted else false
     */
    public boolean hasContactsPermissions(Context context) {
        // A null context counts as not granted, here and in every other has* method.
        if (context == null) {
            return false;
        }

        int r =  ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int w =  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        int g = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);

        return (r == PackageManager.PERMISSION_GRANTED && w == PackageManager.PERMISSION_GRANTED && g == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if the usage of the audio is granted
     * @return true if granted else false
     */
    public boolean hasAudioPermissions(Context context) {
        if (context == null) {
            return false;
        }
        int r = ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        int w =  ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

        return (r == PackageManager.PERMISSION_GRANTED && w == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if call and phone state permissions are granted, and on Android 12 and later
     * also the permission to read phone numbers
     * @return true if granted else false
     */
    public boolean hasPhonePermissions(Context context) {
        if (context == null) {
            return false;
        }

        int p = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        int s = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        // Preset to granted so that below API 31 only the call and phone state checks decide the
        // result.
        int n = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            n = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
        }

        return (p == PackageManager.PERMISSION_GRANTED && s == PackageManager.PERMISSION_GRANTED &&
                n == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasStoragePermissions(Context context) {
        if (context == null) {
            return false;
        }

        int r = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int w =  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (r == PackageManager.PERMISSION_GRANTED && w == PackageManager.PERMISSION_GRANTED);
    }

    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(EvrizoApplication.getInstance());
    }

    public void openOverlaySettings(){
        Context context = EvrizoApplication.getInstance();
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not an activity. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the
        // back stack and the recents list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName() , null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        Context context = EvrizoApplication.getInstance();
        // Opens the app's system details page, where the user can grant permissions the normal
        // request dialog can no longer show.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Writes the same key as saveAskedState; the value is applied asynchronously with apply().
     */
    public void savePermissionAsked(PermissionGroup group, boolean asked) {
        SharedPreferences prefs = getPreferences();
        prefs.edit().putBoolean(group.toString(), asked).apply();
    }

    /**
     * Gives false for a group never written. isPermissionAsked and wasPermissionAsked read the
     * same key and return the same value.
     */
    public boolean isPermissionAsked(PermissionGroup group) {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean(group.toString(), false);
    }

    public boolean wasPermissionAsked(PermissionGroup group) {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean(group.toString(), false);
    }

    public void showOverlayPermissionDialogDefault(Activity activity) {
        showOverlayPermissionDialog(activity, null,false);
    }

    /**
     * group may be null, as showOverlayPermissionDialogDefault passes; then Cancel records
     * nothing. voip only chooses which message string is shown.
     */
    public void showOverlayPermissionDialog(final Activity activity, final PermissionGroup group, boolean voip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so back or an outside tap does not close it and the user must press one
        // of the two buttons.
        builder.setCancelable(false);

        SpannableString spanColor = new SpannableString(activity.getString(R.string.draw_over_other_apps_permission));
        builder.setTitle(spanColor);

        final String messageInfo = (!voip) ? activity.getString(R.string.generic_overlay_permission_info) : activity.getString(R.string.voip_specific_overlay_permission_info);
        builder.setMessage(messageInfo);


        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //To open app settings page for overlay permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                // The outcome comes back through the activity's onActivityResult with request code
                // 10101. Nothing here stores whether the user granted it.
                activity.startActivityForResult(intent, 10101);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel marks the group as asked only once; a flag already true is left
                // untouched.
                if (group != null && !isPermissionAsked(group)) {
                    saveAskedState(group, true);
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // The dialog's buttons only exist once it is shown, so their text colour is set in the
        // show listener rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface innerDialog) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.popup_text_color));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getColor(R.color.popup_text_color));
            }
        });

        dialog.show();
    }

    public void requestContactsPermissions(Fragment fragment) {
        // Uses request code 1, the same code the activity variant uses, so one result handler can
        // serve both paths.
        requestContactsPermissionFromFragment(fragment, 1);
    }

    public void requestContactsPermissionsFromActivity(AppCompatActivity activity) {
        // The rationale case is only logged; the request is made either way.
        if (shouldShowContactsRationale(activity)) {
            Logger2.e("PermissionsHandler", "Displaying contacts permission rationale to provide additional context.");
        }
        ActivityCompat.requestPermissions(activity, contactsPermissions, 1);
    }

    public void requestCameraPermission(FragmentActivity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            Logger2.e("PermissionsHandler", "Displaying Camera permission rationale to provide additional context.");
        }
        // Request code 3, shared with requestCameraPermissionFromFragment.
        ActivityCompat.requestPermissions(activity, cameraPermissions, 3);
    }

    public void requestCameraPermissionFromFragment(Fragment fragment) {
        // Returns silently for a null or detached fragment, since a fragment not attached to a
        // host cannot request permissions.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Logger2.e("PermissionsHandler", "Displaying Camera permission rationale to provide additional context.");
        }
        fragment.requestPermissions(cameraPermissions, 3);
    }

    public boolean shouldShowCameraRationale(FragmentActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    public String[] getContactsPermissions() {
        return contactsPermissions;
    }

    public String[] getAudioPermissions() {
        return audioPermissions;
    }

    /**
     * True when either audio permission needs an explanation, so callers explain before asking for
     * the pair.
     */
    public boolean shouldShowAudioRationale(AppCompatActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    public boolean shouldShowStorageRationale(AppCompatActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean shouldShowPhoneRationale(AppCompatActivity activity) {
        boolean result = false;
        // Includes READ_PHONE_NUMBERS only from API 31, mirroring the set that
        // requestPhonePermissions asks for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            result = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
        }
        return result;
    }

    public boolean shouldShowPhoneNumbersRationale(AppCompatActivity activity) {
        // Checks READ_PHONE_NUMBERS from API 26 (O) on, a lower threshold than the API 31 gate
        // used by the phone checks and requests. Below API 26 it returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_NUMBERS);
        }
        return false;
    }

    public boolean shouldShowContactsRationale(AppCompatActivity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Same key and write as savePermissionAsked.
     */
    public void saveAskedState(PermissionGroup group, boolean asked) {
        SharedPreferences prefs = getPreferences();
        prefs.edit().putBoolean(group.toString(), asked).apply();
    }

    public int getRequestCount(PermissionGroup group, String subGroup) {
        // The key is the group's text and a colon when subGroup is null or empty, otherwise text, a
        // colon and the subGroup. For example, Camera with subGroup "front" reads "camera:front",
        // and Camera with no subGroup reads "camera:". A key that was never written gives 0.
        String key = TextUtils.isEmpty(subGroup) ? group.toString() + ":" : group.toString() + ":" + subGroup;
        SharedPreferences prefs = getPreferences();
        return prefs.getInt(key, 0);
    }

    /**
     * On API 31 and later, Phone plus MicroPhone gives [CALL_PHONE, READ_PHONE_STATE,
     * READ_PHONE_NUMBERS, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO]. Earlier versions return the shared
     * audioPermissions array itself.
     */
    public String[] getRequiredAudioPermissions() {
        String[] audioPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionGroup[] groups = {PermissionGroup.Phone, PermissionGroup.MicroPhone};
            audioPermissions = getInstance().permissionsFor(groups);
        } else {
            audioPermissions = getInstance().getAudioPermissions();
        }

        return audioPermissions;
    }

    /**
     * Uses the same key scheme as getRequestCount: a read followed by a write. The first call for
     * "camera:" stores 1 and the next stores 2.
     */
    public void incrementRequestCount(PermissionGroup group, String subGroup) {
        String key = TextUtils.isEmpty(subGroup) ? group.toString() + ":" : group.toString() + ":" + subGroup;
        SharedPreferences prefs = getPreferences();
        int count = prefs.getInt(key, 0);
        prefs.edit().putInt(key, count + 1).apply();
    }

    /**
     * Unlike the camera and storage fragment variants, there is no null or attachment check here,
     * so callers must pass an attached fragment.
     */
    public void requestContactsPermissionFromFragment(Fragment fragment, int requestCode) {
        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                || fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)
                || fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
            Logger2.e("PermissionsHandler", "Displaying contacts permission rationale to provide additional context.");
            // When the system says a rationale is due, the Contacts asked flag is reset to false
            // before requesting again.
            PermissionManager.getInstance().savePermissionAsked(PermissionGroup.Contacts, false);
        }

        fragment.requestPermissions(contactsPermissions, requestCode);
    }

    public void requestStoragePermissionsFromFragment(Fragment fragment, PermissionGroup group) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                || fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger2.e("PermissionsHandler", "Displaying Phone permission rationale to provide additional context.");
            // Resets the flag of whichever group the caller passed, not a fixed storage group.
            PermissionManager.getInstance().savePermissionAsked(group, false);
        }

        // Request code 5, shared with requestStoragePermissions.
        fragment.requestPermissions(storagePermissions, 5);
    }

    public void requestPhonePermissions(AppCompatActivity activity) {
        // The rationale check covers only CALL_PHONE and READ_PHONE_STATE, even on versions where
        // READ_PHONE_NUMBERS is also requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            Logger2.e("PermissionsHandler", "Displaying Phone permission rationale to provide additional context.");
            PermissionManager.getInstance().savePermissionAsked(PermissionGroup.Phone, false);
        }

        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = ArrayUtils.add(phonePermissions, Manifest.permission.READ_PHONE_NUMBERS);
        }
        else {
            permissions = phonePermissions;
        }

        // Request code 4; the requested array has three entries on API 31 and later and two before
        // that.
        ActivityCompat.requestPermissions(activity, permissions, 4);

    }

    public void requestMultiplePermissions(AppCompatActivity activity) {
        // Resolves through permissionsFor to [CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO,
        // READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE], requested with code 7.
        PermissionManager.PermissionGroup[] groups = new PermissionManager.PermissionGroup[] {
                PermissionManager.PermissionGroup.Camera,
                PermissionManager.PermissionGroup.MicroPhone,
                PermissionManager.PermissionGroup.StorageFuturePresence
        };
        PermissionManager.getInstance().requestPermissions(activity, groups, 7);
    }

    public void requestPermissions(AppCompatActivity activity, PermissionGroup[] groups, int requestId) {
        String[] permissions = permissionsFor(groups);
        // A null array means no group applies on this device, so no request is made and no result
        // callback follows.
        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestId);
        }
    }

    public void requestStoragePermissions(AppCompatActivity activity, PermissionGroup group) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger2.e("PermissionsHandler", "Displaying Phone permission rationale to provide additional context.");
            // Resets the passed group's flag when a rationale is due, then always requests with
            // code 5.
            PermissionManager.getInstance().savePermissionAsked(group, false);
        }
        ActivityCompat.requestPermissions(activity, storagePermissions, 5);
    }

    public String[] getBluetoothPermissions() {
        return bluetoothPermissions;
    }

    @TargetApi(Build.VERSION_CODES.S)
    public boolean hasBluetoothPermissions(Context context) {
        if (context == null) {
            return false;
        }

        // Only BLUETOOTH_CONNECT decides the result, even though bluetoothPermissions also lists
        // BLUETOOTH.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowBluetoothRationale(AppCompatActivity activity) {
        boolean result = false;

        // Once result is true, the || short-circuits and later permissions are not queried.
        for (String permission: bluetoothPermissions) {
            result = result || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        return result;
    }

    public boolean hasCameraPermission(Context context) {
        if (context == null) {
            return false;
        }

        // Single CAMERA check against the given context; a null context was already handled above.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
}
