/*
 * Runs runtime permission requests for an activity or fragment host and calls a listener once all
 * requested permissions are granted. A caller passes a request code, which the static table maps
 * to permission names, or the names themselves; an already granted set calls back at once,
 * otherwise the listener is stored under the code and the host subclass issues the system request.
 * onRequestPermissionsResult later removes that listener and either reports success or, when the
 * first denied permission can no longer be asked for, shows a dialog naming its group.
 * onPositiveButtonClicked opens the app's settings page, and denials never reach the listener.
 */
package com.belrazo.binder.ui.util.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.util.Map;

/**
 * T is the host type; subclasses supply the four host-specific operations declared at the end.
 */
public abstract class PermissionHelper<T> {
    /**
     * Request codes are sent to the system and key both the permission table and the pending
     * listeners; all values are distinct, so no entry overwrites another.
     */
    public static final int REQUEST_CODE_READ_CONTACTS = 20130;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 20150;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 20160;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 20180;
    public static final int REQUEST_CODE_RECORD_AUDIO = 20190;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 20200;
    public static final int REQUEST_CODE_CAMERA = 20210;
    public static final int REQUEST_CODE_CALL_PHONE = 20230;
    public static final int REQUEST_CODE_READ_CALENDAR = 20240;
    public static final int REQUEST_CODE_WRITE_CALENDAR = 20250;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 20280;
    public static final int REQUEST_CODE_SCAN_DOC = 20290;
    public static final int REQUEST_CODE_PICK_PHOTO = 20151;
    public static final int REQUEST_CODE_PICK_VIDEO = 20152;
    public static final int REQUEST_CODE_CLIP = 20140;
    public static final int REQUEST_CODE_TAKE_PHOTO = 20170;
    public static final int REQUEST_CODE_TAKE_VIDEO = 20171;
    public static final int REQUEST_CODE_EXTERNAL_STORAGE = 20220;
    public static final int REQUEST_CODE_CALENDAR = 20260;
    public static final int REQUEST_CODE_MAIN_ALL = 20270;

    private static final String logTag = "PermissionHelper";
    public static final String DIALOG_TAG = "permission_rationale_dialog";

    /**
     * Maps each request code to the permissions asked for; filled once in the static block and
     * shared by all instances. A code missing here makes the request-code overload of
     * checkAndRequestPermissions do nothing.
     */
    private static final SparseArray<String[]> permissionsByRequestCode = new SparseArray<>();
    /**
     * Maps a permission to a platform group name, used from Android 10 to choose the group whose
     * label goes into the rationale text.
     */
    private static final Map<String, String> permissionGroups = new ArrayMap<>();

    static {
        permissionsByRequestCode.put(REQUEST_CODE_READ_CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS});

        // From Android 13 photos are read with READ_MEDIA_IMAGES; READ_EXTERNAL_STORAGE grants nothing there.
        permissionsByRequestCode.put(REQUEST_CODE_READ_EXTERNAL_STORAGE,
                new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE});

        permissionsByRequestCode.put(REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

        permissionsByRequestCode.put(REQUEST_CODE_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});

        permissionsByRequestCode.put(REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO});

        permissionsByRequestCode.put(REQUEST_CODE_READ_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE});

        permissionsByRequestCode.put(REQUEST_CODE_CAMERA,
                new String[]{Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_CALL_PHONE,
                new String[]{Manifest.permission.CALL_PHONE});

        permissionsByRequestCode.put(REQUEST_CODE_READ_CALENDAR,
                new String[]{Manifest.permission.READ_CALENDAR});

        permissionsByRequestCode.put(REQUEST_CODE_WRITE_CALENDAR,
                new String[]{Manifest.permission.WRITE_CALENDAR});

        permissionsByRequestCode.put(REQUEST_CODE_GET_ACCOUNTS,
                new String[]{Manifest.permission.GET_ACCOUNTS});

        permissionsByRequestCode.put(REQUEST_CODE_PICK_PHOTO,
                new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE});

        permissionsByRequestCode.put(REQUEST_CODE_PICK_VIDEO,
                new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE});

        permissionsByRequestCode.put(REQUEST_CODE_CLIP,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_TAKE_PHOTO,
                new String[]{Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_TAKE_VIDEO,
                new String[]{Manifest.permission.CAMERA});

        // These multi-permission codes go out as one system request; the listener fires only if
        // every name in it is granted.
        permissionsByRequestCode.put(REQUEST_CODE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});

        permissionsByRequestCode.put(REQUEST_CODE_CALENDAR,
                new String[]{Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR});

        permissionsByRequestCode.put(REQUEST_CODE_MAIN_ALL,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_SCAN_DOC,
                new String[]{Manifest.permission.CAMERA});

        // Values are platform group identifiers, turned into display labels by
        // getPermissionGroupLabel.
        permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION,
                "android.permission-group.LOCATION");
        permissionGroups.put(Manifest.permission.CALL_PHONE,
                "android.permission-group.PHONE");
        permissionGroups.put(Manifest.permission.CAMERA,
                "android.permission-group.CAMERA");
        permissionGroups.put(Manifest.permission.GET_ACCOUNTS,
                "android.permission-group.CONTACTS");
        permissionGroups.put(Manifest.permission.READ_CONTACTS,
                "android.permission-group.CONTACTS");
        permissionGroups.put(Manifest.permission.READ_CALENDAR,
                "android.permission-group.CALENDAR");
        permissionGroups.put(Manifest.permission.WRITE_CALENDAR,
                "android.permission-group.CALENDAR");
        permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                "android.permission-group.STORAGE");
        permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission-group.STORAGE");
        permissionGroups.put(Manifest.permission.READ_PHONE_STATE,
                "android.permission-group.PHONE");
        permissionGroups.put(Manifest.permission.RECORD_AUDIO,
                "android.permission-group.MICROPHONE");

        // BLUETOOTH_CONNECT exists only from Android 12, so its entry is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionGroups.put(Manifest.permission.BLUETOOTH_CONNECT,
                    "android.permission-group.NEARBY_DEVICES");
        }
    }

    private final T host;
    /**
     * Pending listeners keyed by request code; a second request with the same code before the
     * first result replaces the earlier listener.
     */
    private final SparseArray<ResultListener> listeners;

    public PermissionHelper(T host) {
        this.host = host;
        this.listeners = new SparseArray<>();
    }

    public static PermissionHelper<MXActivity> newInstance(MXActivity host) {
        return new ActivityPermissionHelper(host);
    }

    public static PermissionHelper<MXFragment> newInstance(MXFragment host) {
        return new FragmentPermissionHelper(host);
    }

    public static PermissionHelper<MXListFragment> newInstance(MXListFragment host) {
        return new ListFragmentPermissionHelper(host);
    }

    /**
     * True only when every name is granted, stopping at the first that is not; an empty list
     * yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null)
            throw new IllegalArgumentException("Can't check permissions for null context");

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    public void checkAndRequestPermissions(Context context, int requestCode, ResultListener listener) {
        // An unknown code gives null, and then no request is made and the listener is never
        // called.
        String[] permissions = permissionsByRequestCode.get(requestCode);

        if (permissions != null) {
            checkAndRequestPermissions(context, permissions, requestCode, listener);
        }
    }

    public void checkAndRequestPermissions(Context context, String[] permissions, int requestCode, ResultListener listener) {
        // Example: CLIP with camera granted but audio not goes to requestWithListener, which asks
        // for both names; with both granted the listener runs now and nothing is stored.
        if (hasPermissions(context, permissions)) {
            if (listener != null) listener.onAllPermissionsGranted(requestCode);
        } else {
            // A null listener is stored too, so the result is still consumed and a denial can
            // still raise the dialog.
            requestWithListener(permissions, requestCode, listener);
        }
    }

    /**
     * Opens this app's details page in system settings, where a permission the system no longer
     * prompts for can be granted. Does nothing while the host has no activity.
     */
    public void onPositiveButtonClicked() {
        FragmentActivity activity = getHostActivity();

        if (activity == null) return;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

        activity.startActivityForResult(intent, 2012);
    }

    /**
     * Codes with no stored listener are ignored, so results for requests made elsewhere pass
     * through untouched.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int index = listeners.indexOfKey(requestCode);

        if (listeners.indexOfKey(requestCode) < 0) return;

        ResultListener listener = listeners.valueAt(index);
        // Removing before reading the results means each request fires its listener at most once,
        // even when the results are empty.
        listeners.removeAt(index);

        // An interrupted request delivers empty results; nothing was granted.
        if (grantResults.length == 0) return;

        String deniedPermission = null;

        // Only the first denied permission is kept; permissions and grantResults are read in
        // parallel by index.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermission = permissions[i];
                break;
            }
        }

        // A denial leads either to nothing, when the system may still ask again, or to the
        // rationale dialog; the listener is not called.
        if (!TextUtils.isEmpty(deniedPermission)) {
            if (isPermanentlyDenied(deniedPermission)) {
                showRationaleDialog(getPermissionGroupLabel(deniedPermission));
            }
        } else {
            if (listener != null) listener.onAllPermissionsGranted(requestCode);
        }
    }

    /**
     * After a denial, a false rationale answer is read as "the system will not prompt again",
     * leaving settings as the only way to grant it.
     */
    private boolean isPermanentlyDenied(String permission) {
        return !shouldShowRationale(permission);
    }

    /**
     * The listener is stored before the system request so the result callback can find it.
     */
    private void requestWithListener(String[] permissions, int requestCode, ResultListener listener) {
        listeners.put(requestCode, listener);
        requestHostPermissions(requestCode, permissions);
    }

    /**
     * Formats the group's display label into Permission_rationale. With no activity or a failed
     * lookup the label stays null and is formatted as such.
     */
    private String getPermissionGroupLabel(String permissionName) {
        FragmentActivity context = getHostActivity();
        String groupLabel = null;

        if (context != null) {
            PackageManager pm = context.getPackageManager();

            try {
                String groupName = pm.getPermissionInfo(permissionName, 0).group;

                // From Android 10 the table's group, when it has one, replaces the group read from
                // PackageManager; names outside the table keep the platform value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (permissionGroups.containsKey(permissionName)) {
                        groupName = permissionGroups.get(permissionName);
                    }
                }

                PermissionGroupInfo pgInfo = pm.getPermissionGroupInfo(groupName, 0);
                groupLabel = pgInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is logged and the label left null, so the dialog is still shown.
                Log.w(logTag, e.getMessage(), e);
            }
        }

        return ApplicationDelegate.getString(R.string.Permission_rationale, groupLabel);
    }

    abstract boolean shouldShowRationale(String permission);

    abstract void requestHostPermissions(int requestCode, String[] permissions);

    /**
     * Receives the finished rationale text from getPermissionGroupLabel.
     */
    abstract void showRationaleDialog(String permissionGroupName);

    abstract FragmentActivity getHostActivity();

    T getHost() {
        return host;
    }

    /**
     * Called only when every requested permission is granted, either at once or from the result
     * callback.
     */
    public interface ResultListener {
        void onAllPermissionsGranted(int requestCode);
    }
}
