/*
 * Keeps one queue of on-screen alerts and tells the UI, by broadcast, which one to show. Each show
 * method first drops queued alerts that have the same key, then adds the new Alert and calls
 * updateQueue. updateQueue broadcasts the queue head when it differs from the last one sent, or a
 * remove intent when the queue is empty. AlertComparator sets the order: AlertType constants
 * declared later win, and within one type the lower code wins. Action alerts also register a
 * callback by key, which dispatchAction later runs; toasts bypass the queue.
 */
package com.evrizo.mobile.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class EvrizoAlertsManager {

    private static EvrizoAlertsManager instance = null;

    /**
     * Alert broadcasts and remove broadcasts both use this action; receivers tell them apart by
     * the "Alert" parcelable extra or the boolean "remove" extra.
     */
    public static String alertsAction = "com.evrizo.android.alertsmanager";

    /**
     * A PriorityQueue's iterator is not in priority order, so only peek gives the alert that
     * should be shown.
     */
    private PriorityQueue<Alert> queue;

    /**
     * Only showActionAlert adds entries; removeAlert and the other show methods leave existing
     * entries in place.
     */
    private HashMap<String, AlertCallback> callbacks = new HashMap<String, AlertCallback>();

    /**
     * The last alert broadcast; updateQueue compares it with the queue head by reference.
     */
    private Alert currentAlert = null;

    private EvrizoAlertsManager() {
        queue = new PriorityQueue<>(10, new AlertComparator());
    }

    public static EvrizoAlertsManager getInstance() {
        if (instance == null) {
            instance = new EvrizoAlertsManager();
        }
        return instance;
    }

    private void updateQueue() {
        if (queue.size() == 0) {
            currentAlert = null;
            broadcastRemove();
            return;
        }

        // This is a reference comparison: re-adding an alert with the same key creates a new
        // object, so it is broadcast again even when its content is identical.
        if (queue.peek() != currentAlert) {
            currentAlert = queue.peek();

            broadcostAlert(currentAlert);
        }
    }

    private void broadcostAlert(Alert alert) {
        Intent alertsIntent = new Intent(alertsAction);
        alertsIntent.putExtra("Alert", alert);

        EvrizoApplication.getInstance().sendBroadcast(alertsIntent);
    }

    private void broadcastRemove() {
        Intent alertsIntent = new Intent(alertsAction);
        alertsIntent.putExtra("remove", true);

        EvrizoApplication.getInstance().sendBroadcast(alertsIntent);
    }

    /**
     * removes alert from the queue
     *
     * @param key
     */
    public void removeAlert(String key) {
        // Removes every queued alert with this key, not just the first; if none of them was the
        // head, updateQueue sends nothing.
        Iterator<Alert> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.key.equals(key)) {
                iterator.remove();
            }
        }

        updateQueue();
    }

    /**
     * marks the current alert dismissed
     */
    public void dismissCurrent() {
        // Clearing currentAlert makes updateQueue broadcast the queue head again even when it is
        // the same alert, because nothing is removed from the queue here.
        currentAlert = null;
        updateQueue();
    }

    public void showActionAlert(String key, String message, boolean cancelable,
                                String actionLabel, int reqCode, AlertCallback callback) {
        // Unlike the other show methods, this also drops the key's old callback before the new one
        // is registered below.
        Iterator<Alert> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.key.equals(key)) {
                iterator.remove();
                callbacks.remove(key);
            }
        }

        // Action alerts use the type with the highest rank, so they go ahead of any queued error,
        // warning or info alert.
        Alert alert = new Alert(AlertType.TYPE_INFO_DUBBLE_ACTION, message, key, 0, cancelable,
                actionLabel, reqCode);

        queue.add(alert);
        callbacks.put(key, callback);

        updateQueue();
    }

    /**
     * Shows error alert with predefined code
     *
     * @param key        - identifier to override previous alert
     * @param message    - message text to be displayed
     * @param cancelable - if dialog can be dismissed
     */
    public void showErrorAlert(String key, String message, boolean cancelable) {
        // Example: key WARNING_701 gives code 1 and WARNING_702 gives code 2; WARNING_NETWORK and
        // any other key give 0, which ranks first among errors.
        int code = 0;
        if (WarningCode.WARNING_NETWORK.name().equals(key)) {
            code = 0;
        } else if (WarningCode.WARNING_701.name().equals(key)) {
            code = 1;
        } else if (WarningCode.WARNING_702.name().equals(key)) {
            code = 2;
        }

        Iterator<Alert> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.key.equals(key)) {
                iterator.remove();
            }
        }

        Alert alert = new Alert(AlertType.TYPE_ERROR, message, key, code, cancelable, null, -1);

        queue.add(alert);
        updateQueue();
    }

    /**
     * Shows info alert
     *
     * @param key        - identifier to override previous alert
     * @param message    - message text to be displayed
     * @param cancelable - if dialog can be dismissed
     */
    public void showInfoAlert(String key, String message, boolean cancelable) {
        Iterator<Alert> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.key.equals(key)) {
                iterator.remove();
            }
        }

        // Info ranks below warnings and errors, so it is shown only while no higher type is
        // queued.
        Alert alert = new Alert(AlertType.TYPE_INFO, message, key, 0, cancelable, null, -1);

        queue.add(alert);
        updateQueue();
    }

    public void showWarningAlert(String key, String message, boolean cancelable) {
        Iterator<Alert> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.key.equals(key)) {
                iterator.remove();
            }
        }

        // Warnings rank above info and below errors.
        Alert alert = new Alert(AlertType.TYPE_WARNING, message, key, 0, cancelable, null, -1);

        queue.add(alert);
        updateQueue();
    }

    public void dispatchAction(String key, Bundle extra) {
        // A key with no registered callback is ignored silently; the callback runs on the caller's
        // thread.
        if (callbacks != null && callbacks.size() > 0) {
            AlertCallback saved = callbacks.get(key);
            if (saved != null) {
                saved.onAction(extra);
            }
        }

    }

    public void showToastResource(int resId, int length) {
        showToastMessage(EvrizoApplication.getInstance().getString(resId), length);
    }

    @SuppressLint("InflateParams")
    public void showToast(String message) {
        showToastMessage(message, Toast.LENGTH_LONG);
    }

    public void showToastMessage(final String message, final int length) {

        // Shown at once, outside the alert queue; Toast.makeText needs a thread with a Looper,
        // normally the main thread.
        Toast toast = Toast.makeText(EvrizoApplication.getInstance(), message, length);

        toast.show();
    }

    public interface AlertCallback {
        void onAction(Bundle extra);
    }

    /**
     * Declaration order sets priority, because AlertComparator ranks later constants first:
     * TYPE_INFO_DUBBLE_ACTION comes before TYPE_ERROR, which comes before TYPE_WARNING.
     */
    public enum AlertType {
        TYPE_TOAST,
        TYPE_INFO,
        TYPE_INFO_ACTION,
        TYPE_CONFIRMATION,
        TYPE_WARNING,
        TYPE_ERROR,
        TYPE_INFO_DUBBLE_ACTION;

        /* *
         * helper method is converting string to enum
         *
         * @param string
         * @return AlertType
         */
        public static AlertType stringToEnum(String string) {
            // An unknown name falls back to TYPE_INFO instead of throwing, so a parcel with an
            // unexpected type still reads.
            AlertType ret = AlertType.TYPE_INFO;
            try {
                ret = AlertType.valueOf(string);
            } catch (IllegalArgumentException e) {
            }
            return ret;
        }
    }

    public enum WarningCode {
        WARNING_701,
        WARNING_702,
        WARNING_NETWORK;
    }

    public static class Alert implements Parcelable {

        public AlertType type;

        public String message;
        public String key;
        public int code;
        public boolean cancelable;
        public String actionLabel;
        /**
         * Non-action alerts pass -1 as well.
         */
        public int requestCode = -1;

        public Alert(AlertType type, String message, String key, int code, boolean cancelable, String actionLabel, int reqCode) {
            this.type = type;
            this.message = message;
            this.key = key;
            this.code = code;
            this.cancelable = cancelable;
            this.actionLabel = actionLabel;
            this.requestCode = reqCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // code is not written, so an Alert read back from a parcel always has code 0.
            out.writeStringArray(new String[]{type.name(), message, key, actionLabel});
            out.writeBooleanArray(new boolean[]{cancelable});
            out.writeIntArray(new int[]{requestCode});
        }

        public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
            public Alert createFromParcel(Parcel in) {
                return new Alert(in);
            }

            public Alert[] newArray(int size) {
                return new Alert[size];
            }
        };

        public Alert(Parcel in) {
            // Reads in the same order writeToParcel writes; each array must be the same length as
            // the one written, here 4 strings, 1 boolean and 1 int.
            String[] data = new String[4];
            in.readStringArray(data);
            actionLabel = data[3];
            key = data[2];
            message = data[1];
            type = AlertType.stringToEnum(data[0]);

            boolean[] cancel = new boolean[1];
            in.readBooleanArray(cancel);

            cancelable = cancel[0];

            int[] reqCode = new int[1];
            in.readIntArray(reqCode);
            requestCode = reqCode[0];
        }
    }

    public class AlertComparator implements Comparator<Alert> {
        @Override
        public int compare(Alert a, Alert b) {

            // Example: for an error (ordinal 5) and a warning (ordinal 4), compare(error, warning)
            // returns -1, so the error becomes the head.
            if (a.type.ordinal() < b.type.ordinal()) {
                return 1;
            }
            if (a.type.ordinal() > b.type.ordinal()) {
                return -1;
            }

            //case of equal type
            if (a.code < b.code) {
                // Among equal types the lower code comes first: a WARNING_NETWORK error (code 0)
                // is shown before a WARNING_701 error (code 1).
                return -1;
            }
            if (a.code > b.code) {
                return 1;
            }

            return 0;
        }

    }
}
