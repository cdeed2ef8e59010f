package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.Log;

import java.util.Observable;

/**
 * Network notification class that extends Observable
 * 
 */
public class NetworkNotifier extends Observable {
	private static final String TAG = "NetworkNotifier";
	/**
	 * Eagerly created single instance; the private constructor keeps it the only one.
	 */
	private static final NetworkNotifier notifier = new NetworkNotifier();
	/**
	 * Stays null until the first setNetworkType call.
	 */
	private MxBinderSdk.NetworkType mNetworkType = null;

	private NetworkNotifier() {
	}

	public void setNetworkType(MxBinderSdk.NetworkType type) {
		Log.d(TAG, "setNetworkType(), old type=" + mNetworkType + ", new type=" + type);
		// Only real changes notify; setChanged() must come first or notifyObservers sends nothing.
		if (mNetworkType != type) {
			mNetworkType = type;
			setChanged();
			super.notifyObservers(type);
		}
	}

	/**
	 * Get NetworkNotifier instance
	 * 
	 * @return NetworkNotifier
	 */
	public static NetworkNotifier getInstance() {
		return notifier;
	}

	/**
	 * Get current network type
	 * 
	 * @return {@link MxBinderSdk.NetworkType} current network type
	 */
	public MxBinderSdk.NetworkType getNetworkType() {
		return mNetworkType;
	}
}
