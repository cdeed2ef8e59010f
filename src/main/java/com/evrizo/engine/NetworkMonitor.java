/*
 * Watches the device's default network and tells native code when it appears, disappears or
 * changes addresses. A system callback registered by start records each event as a message on a
 * Handler bound to the main looper. That Handler's callback calls
 * enginesdkJNI.NetworkMonitor_onNetworkStateChanged for each of the three message kinds. Events
 * are coalesced on the way: a lost network is reported after a 3-second delay that a new
 * onAvailable cancels, pending property changes are dropped on availability and on loss, and
 * link-property callbacks post only when link addresses or DNS servers differ from the last ones
 * seen. stop unregisters the callback.
 */
package com.evrizo.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrizo.engine.logger.LogUtils;

import java.net.InetAddress;
import java.util.List;

/**
 * registerDefaultNetworkCallback and getDataNetworkType both need API level 24.
 */
@TargetApi(Build.VERSION_CODES.N)
public class NetworkMonitor {
    private static final String LOG_TAG = "NetworkMonitor";

    private static final int MSG_NETWORK_LOST = 0;
    private static final int MSG_NETWORK_AVAILABLE = 1;
    private static final int MSG_NETWORK_PROPERTIES_CHANGED = 2;

    /**
     * Static, so start and stop calls on every instance share one lock.
     */
    private static final Object LIFECYCLE_SYNC = new Object();

    /**
     * Written only under the lock, and set only after registration has succeeded.
     */
    private volatile boolean mStarted = false;
    private SystemNetworkCallback mSystemNetworkCallback;
    private Handler mHandler;
    private Context mContext;

    public NetworkMonitor(Context context) {
        this.mContext = context;
        mSystemNetworkCallback = new SystemNetworkCallback();
        // Posting through this main-looper Handler moves the native notification onto the main
        // thread and lets pending messages be queried, removed or delayed.
        mHandler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_NETWORK_LOST ||
                        msg.what == MSG_NETWORK_AVAILABLE ||
                        msg.what == MSG_NETWORK_PROPERTIES_CHANGED) {
                    String message = msg.what == MSG_NETWORK_LOST ? "NetworkLost" :
                            msg.what == MSG_NETWORK_AVAILABLE ? "NetworkAvailable" :
                                    "NetworkPropertiesChanged";
                    LogUtils.i(LOG_TAG, ": handling " + message + " message");
                    onNetworkStateChanged();
                }
                // Other message codes are ignored but are still reported as handled.
                return true;
            }
        });
    }

    /**
     * The two lists hold the last link addresses and DNS servers seen for the current default
     * network; null means none since the latest onAvailable or onLost.
     */
    class SystemNetworkCallback extends ConnectivityManager.NetworkCallback {
        private List<LinkAddress> mCurrentLinkAddresses = null;
        private List<InetAddress> mCurrentDnsServers = null;

        /**
         * Indexed by the value of getDataNetworkType and used only to name that value in the log.
         */
        private final String[] mNetworkTypeNames = {
                "UNKNOWN",
                "GPRS",
                "EDGE",
                "UMTS",
                "CDMA",
                "EVDO_0",
                "EVDO_A",
                "1XRTT",
                "HSDPA",
                "HSUPA",
                "HSPA",
                "IDEN",
                "EVDO_B",
                "LTE",
                "EHRPD",
                "HSPAP",
                "GSM",
                "TD_SCDMA",
                "IWLAN",
                "LTE_CA",
                "NR"
        };

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            LogUtils.i(LOG_TAG, "NetworkCallback - onAvailable " + network);
            /* reset current addresses and DNS servers */
            mCurrentLinkAddresses = null;
            mCurrentDnsServers = null;
            // Cancels a delayed loss: onLost at 0 ms schedules NetworkLost for 3000 ms, and
            // onAvailable at 1000 ms removes it, so native code sees only NetworkAvailable.
            if (mHandler.hasMessages(MSG_NETWORK_LOST)) {
                LogUtils.i(LOG_TAG, ": NetworkCallback - onAvailable: removing pending NetworkLost messages");
                mHandler.removeMessages(MSG_NETWORK_LOST);
            }
            // Queued property changes are covered by the availability message posted below.
            if (mHandler.hasMessages(MSG_NETWORK_PROPERTIES_CHANGED)) {
                LogUtils.i(LOG_TAG, ": NetworkCallback - onAvailable: removing pending LinkPropertiesChanged messages");
                mHandler.removeMessages(MSG_NETWORK_PROPERTIES_CHANGED);
            }
            mHandler.sendEmptyMessage(MSG_NETWORK_AVAILABLE);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            LogUtils.i(LOG_TAG, "NetworkCallback - onCapabilitiesChanged " + network + ", " + networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            try {
                // getDataNetworkType needs READ_PHONE_STATE; this block only feeds the log, so any
                // failure is logged and the change check below still runs.
                if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = tm.getDataNetworkType();
                    LogUtils.i(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged - current dataNetworkType = " + mNetworkTypeNames[networkType]);
                }
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged: Exception occurred while trying to determine data network type: " + e);
            }

            LogUtils.i(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged " + network + ", " + linkProperties);

            /* Only trigger a network check when the link addresses or DNS servers
            have actually changed since the last callback. */
            try {
                List<LinkAddress> newLinkAddresses = linkProperties.getLinkAddresses();
                List<InetAddress> newDnsServers = linkProperties.getDnsServers();
                boolean networkCheckNeeded = false;
                // Example: after onAvailable, the first call stores addresses A and DNS D. A later
                // call with A and D posts nothing, while one with A and a new DNS E sets the flag
                // and posts once.
                if (mCurrentLinkAddresses != null && !mCurrentLinkAddresses.equals(newLinkAddresses)) {
                    networkCheckNeeded = true;
                    LogUtils.i(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged: link addresses changed");
                }
                // The baseline is replaced on every call, changed or not.
                mCurrentLinkAddresses = newLinkAddresses;

                if (mCurrentDnsServers != null && !mCurrentDnsServers.equals(newDnsServers)) {
                    networkCheckNeeded = true;
                    LogUtils.i(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged: DNS servers changed");
                }
                mCurrentDnsServers = newDnsServers;

                if (networkCheckNeeded) {
                    mHandler.sendEmptyMessage(MSG_NETWORK_PROPERTIES_CHANGED);
                } else {
                    LogUtils.i(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged: Neither link addresses nor DNS changed, not triggering network check.");
                }
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "NetworkCallback - onLinkPropertiesChanged: Exception while trying to decide network recheck: " + e);
            }


        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            LogUtils.i(LOG_TAG, "NetworkCallback - onLosing " + network + ", " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            LogUtils.i(LOG_TAG, "NetworkCallback - onLost " + network);
            mCurrentLinkAddresses = null;
            mCurrentDnsServers = null;
            // A queued property change is dropped because the delayed NetworkLost will report the
            // new state.
            if (mHandler.hasMessages(MSG_NETWORK_PROPERTIES_CHANGED)) {
                LogUtils.i(LOG_TAG, ": NetworkCallback - onLost: removing pending LinkPropertiesChanged messages");
                mHandler.removeMessages(MSG_NETWORK_PROPERTIES_CHANGED);
            }
            /* Note: send delayed so that a new network becoming available
             * shortly afterwards can cancel the pending NetworkLost message.
             */
            final int sendDelayMs = 3000;
            mHandler.sendEmptyMessageDelayed(MSG_NETWORK_LOST, sendDelayMs);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            LogUtils.i(LOG_TAG, "NetworkCallback - onUnavailable");
        }
    }

    public void start() {
        synchronized (LIFECYCLE_SYNC) {
            // Registers at most once; if ConnectivityManager is unavailable, mStarted stays false,
            // so a later start retries.
            if (!mStarted) {
                LogUtils.i(LOG_TAG, "Starting NetworkMonitor");
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.registerDefaultNetworkCallback(mSystemNetworkCallback);
                    mStarted = true;
                }
            }
        }
    }

    public void stop() {
        synchronized (LIFECYCLE_SYNC) {
            // Unregisters only a callback that start registered; mStarted is cleared only after
            // that call succeeds.
            if (mStarted) {
                LogUtils.i(LOG_TAG, "Stopping NetworkMonitor");
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(mSystemNetworkCallback);
                    mStarted = false;
                }
            }
        }
    }

    /**
     * Constant true; the value does not depend on device state or API level.
     */
    public boolean isEventDrivenSupported() {
        return true;
    }

    /**
     * The call passes only this monitor, so the native side gets no indication of which of the
     * three events occurred.
     */
    private void onNetworkStateChanged() {
        enginesdkJNI.NetworkMonitor_onNetworkStateChanged(this);
    }
}
