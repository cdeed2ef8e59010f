package http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.evrizo.mobile.android.ConnectionListener;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered ConnectionListeners, on the main thread, when a network with internet
 * access comes or goes. The network is watched only while the app is in the foreground, between
 * onAppStarted and onAppStopped.
 */
public class NetworkWatcher {

    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * As a network callback hears of the network that is up when it registers, a listener added
     * while the network is watched and has internet access is told onConnected at once.
     */
    public void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (networkCallback != null && DateFormatter.isNetworkAvailable(EvrizoApplication.getInstance())) {
                listener.onConnected();
            }
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void onAppStarted(Context context) {
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            private final Set<Network> available = new HashSet<>();

            @Override
            public void onAvailable(Network network) {
                available.add(network);
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                available.remove(network);
                if (available.isEmpty()) {
                    notifyListeners(false);
                }
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivity(context).registerNetworkCallback(request, networkCallback);
    }

    public void onAppStopped(Context context) {
        if (networkCallback != null) {
            connectivity(context).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private void notifyListeners(final boolean connected) {
        EvrizoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) {
                    if (connected) {
                        listener.onConnected();
                    } else {
                        listener.onDisconnected();
                    }
                }
            }
        });
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
