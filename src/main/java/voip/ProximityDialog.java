/*
 * Covers the screen with a full-screen black dialog and ties a proximity wake lock to proximity
 * sensor readings. createWakeLock must run first and creates the lock only when the device
 * supports that wake-lock level; without it sensor readings change nothing. While resumed, the
 * fragment listens to the proximity sensor and to key presses, and volume keys stop the sound
 * while the primary call is ringing. dismissAfter closes the dialog on a timer, and onDestroy
 * releases and drops the lock.
 */
package voip;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.EvrizoApplication;

import java.util.Timer;
import java.util.TimerTask;

public class ProximityDialog extends DialogFragment implements SensorEventListener, DialogInterface.OnKeyListener {
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;

    public ProximityDialog() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Readings from -3 to 3 inclusive acquire the lock and anything else releases it, e.g. 0
        // acquires and 5 releases.
        if (sensorEvent.values[0] >= -3 && sensorEvent.values[0] <= 3) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }
    /**
     * The null checks make acquire and release do nothing until createWakeLock has succeeded and
     * after onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Runs on the Timer's background thread after the given milliseconds; cancelling the timer
     * inside the task ends that thread, and any exception from dismissing is swallowed.
     */
    public void dismissAfter(long time) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }, time);
    }

    void createWakeLock() {
        // The lock is created at most once; later calls keep the existing lock, and nothing is
        // created while detached or when the level is unsupported.
        if (wakeLock == null && getActivity() != null) {
            final PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "exampleapp:voip_view");
                // Not reference counted, so one release frees the lock however many times
                // onSensorChanged acquired it.
                wakeLock.setReferenceCounted(false);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A bare RelativeLayout in a black, match-parent window gives an empty full-screen surface
        // with no title.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog wrapper = new Dialog(getActivity());
        wrapper.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wrapper.setContentView(relativeLayout);
        if (null != wrapper.getWindow()) {
            wrapper.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            wrapper.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Below Android 8.1 these window flags wake the screen, show it over the lock screen
            // and keep it on; from 8.1 onward they are not added here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                //noinspection deprecation
                wrapper.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        return wrapper;
    }

    @Override
    public void onDestroy() {
        // Released before being set to null, so a held lock is not left acquired once the fragment
        // is gone.
        releaseWakeLock();
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
        // Only volume keys while the primary call is ringing are consumed, silencing the ringing
        // sound; every other key returns false so the dialog handles it as usual.
        if (null != getActivity() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            final Call call = CallManager.getInstance().getPrimaryCall();
            if (call != null && call.getCallState() == Call.CallStates.Ringing) {
                EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().stopSound();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensor events stop here, so the lock stays as the last reading left it until onResume
        // registers again.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is set on every resume because the dialog exists only after
        // onCreateDialog.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (getDialog() != null) {
            getDialog().setOnKeyListener(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // proximitySensor stays null when no sensor service is returned.
        sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

}
