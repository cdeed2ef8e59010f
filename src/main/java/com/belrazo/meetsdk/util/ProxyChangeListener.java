/*
 * Forwards the system proxy-change broadcast to a Delegate. create builds an instance with its
 * delegate. start registers a receiver for PROXY_CHANGE_ACTION on the application context, and
 * stop removes it. Each of these two calls checks the receiver field, so calling either one twice
 * in a row has no further effect.
 */
package com.belrazo.meetsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ProxyChangeListener {
    private Context context;
    private ProxyChangeReceiver receiver;

    private Delegate delegate;

    public interface Delegate {
        public void proxySettingsChanged();
    }


    private ProxyChangeListener(Context context){
        this.context = context;
    }

    /**
     * Runs for each matching broadcast and ignores any other action.
     */
    private class ProxyChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(android.net.Proxy.PROXY_CHANGE_ACTION)) {
                notifyProxyChanged();
            }
        }
    }

    private void registerReceiver() {
        // Already registered, so a second start does nothing.
        if (receiver != null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.Proxy.PROXY_CHANGE_ACTION);
        receiver = new ProxyChangeReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if(receiver == null)
            return;
        // unregister on the same context the receiver was registered with
        context.getApplicationContext().unregisterReceiver(receiver);
        // Resetting the field lets start register again after stop.
        receiver = null;
    }

    public static ProxyChangeListener create(Context context, Delegate delegate){
        ProxyChangeListener listener = new ProxyChangeListener(context);
        listener.delegate = delegate;
        return listener;
    }

    private void notifyProxyChanged() {
        // With a null delegate, a broadcast has no effect.
        if(delegate!= null)
            delegate.proxySettingsChanged();
    }

    public void start(){
        registerReceiver();
    }

    public void stop(){
        unregisterReceiver();
    }
}
