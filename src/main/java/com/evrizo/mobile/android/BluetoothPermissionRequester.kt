/*
 * Requests the Bluetooth permission group on Android 12 (S) and later, but only while the count
 * stored for this tag is below requestLimit. The init block registers a multiple-permission
 * launcher, and its result goes to the companion's onPermissionResult. If any permission was
 * refused, that handler shows one of two dialogs. The rationale dialog can relaunch the request.
 * The denial dialog offers the app settings screen. The count is raised only by dialog buttons:
 * Cancel in either dialog, or Settings in the denial dialog.
 */
package com.evrizo.mobile.android

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Helper class to request bluetooth permission */
class BluetoothPermissionRequester(
    registry: ActivityResultRegistry,
    activityContext: AppCompatActivity,
    private val tag: String,
    private val requestLimit: Int
) {
    /**
     * Assigned in the init block, so it is set before any method of the instance can run.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>>

    fun requestPermissionIfNeeded() {
        if (!DeviceCapabilities.isBluetoothSupported() ||
            PermissionManager.getInstance().hasBluetoothPermissions(EvrizoApplication.getInstance())
        ) {
            return
        }
        // The count is stored per group and tag, so requesters with different tags have separate
        // limits. For example, with requestLimit 2, counts 0 and 1 launch the request, and a count
        // of 2 stops it.
        val currentRequestCount = PermissionManager.getInstance().getRequestCount(
            PermissionManager.PermissionGroup.Bluetooth, tag
        )
        val shouldLimitPermissions = currentRequestCount >= requestLimit
        // Below S nothing is launched, so no result arrives and no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !shouldLimitPermissions) {
            permissionLauncher.launch(PermissionManager.getInstance().getBluetoothPermissions())
        }
    }

    private fun showDeniedDialog(context: Context?) {
        if (context != null) {
            // no rationale to show: offer to open the app settings instead
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setMessage(R.string.bluetooth_permission_denial)
            dialogBuilder.setTitle(R.string.bluetooth_permission)
            dialogBuilder.setPositiveButton(
                R.string.go_to_settings
            ) { _: DialogInterface?, _: Int ->
                PermissionManager.getInstance().openAppSettings()
                // Opening settings also counts as a request, the same as Cancel.
                PermissionManager.getInstance().incrementRequestCount(PermissionManager.PermissionGroup.Bluetooth, tag)
            }
            dialogBuilder.setNegativeButton(
                R.string.button_cancel
            ) { _: DialogInterface?, _: Int ->
                PermissionManager.getInstance().incrementRequestCount(PermissionManager.PermissionGroup.Bluetooth, tag)
            }
            dialogBuilder.show()
        }
    }

    private fun showRationaleDialog(context: Context?) {
        if (context != null) {
            // explain why the permission is needed and offer to ask again
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setMessage(R.string.bluetooth_permission_reason)
            dialogBuilder.setTitle(R.string.bluetooth_permission)
            // Retry relaunches the request without raising the count or checking the limit.
            dialogBuilder.setPositiveButton(
                R.string.button_retry
            ) { _: DialogInterface?, _: Int ->
                permissionLauncher.launch(
                    PermissionManager.getInstance().getBluetoothPermissions()
                )
            }
            dialogBuilder.setNegativeButton(
                R.string.button_cancel
            ) { _: DialogInterface?, _: Int ->
                PermissionManager.getInstance().incrementRequestCount(PermissionManager.PermissionGroup.Bluetooth, tag)
            }
            dialogBuilder.show()
        }
    }

    companion object {
        /**
         * Handles the permission result and decides which dialog to show.
         */
        private fun onPermissionResult(
            activityContext: AppCompatActivity,
            bluetoothPermissionRequester: BluetoothPermissionRequester,
            result: Map<String, Boolean>
        ) {
            // allGranted takes each value in turn and stops at the first false. It ends true only
            // if every permission was granted. An empty map leaves it false.
            var allGranted = false
            for (grant in result.values) {
                allGranted = grant
                if (!allGranted) {
                    break
                }
            }
            if (!allGranted) {
                // The rationale check applies only on S and later. On older versions the flow
                // always falls through to the denial dialog.
                val isCorrectVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                val shouldShowRationale: Boolean = if (isCorrectVersion) {
                    PermissionManager.getInstance().shouldShowBluetoothRationale(activityContext)
                } else {
                    false
                }
                // When the system says no rationale should be shown after a refusal, the user is
                // offered the settings route instead of a retry.
                if (!shouldShowRationale) {
                    bluetoothPermissionRequester.showDeniedDialog(activityContext)
                } else {
                    bluetoothPermissionRequester.showRationaleDialog(activityContext)
                }
            }
        }
    }

    /**
     * The callback passes this instance and the constructor's activity to the companion handler,
     * so the dialogs are built on that activity.
     */
    init {
        permissionLauncher = registry.register(
            "Bluetooth Permission", ActivityResultContracts.RequestMultiplePermissions()
        ) { result: Map<String, Boolean> ->
            onPermissionResult(
                activityContext, this, result
            )
        }
    }
}
