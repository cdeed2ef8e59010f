/*
 * Serves push configuration from one process-wide settings object that is loaded lazily. Callers
 * take the single instance and ask either for a client by package name or for the project info.
 * Each lookup runs inside a Runnable given to TaskRunner.execute and loads the settings through
 * SettingsLoader on first use. It then reports through a Callback with exactly one of onFound or
 * onNotFound.
 */
package app.belrazo.push;

import android.text.TextUtils;

import com.evrizo.mobile.android.belrazo.push.model.Client;
import com.evrizo.mobile.android.belrazo.push.model.BelrazoPushSettings;
import com.evrizo.mobile.android.belrazo.push.model.ProjectInfo;

import java.util.List;

import tasks.TaskRunner;

public class PushClientCache {

    private static PushClientCache instance;
    /**
     * Stays null until a load succeeds, and a load that yields null is tried again on the next
     * lookup.
     */
    private BelrazoPushSettings settings;

    private SettingsLoader loader = null;

    private PushClientCache() {
        loader = new SettingsLoader();
    }

    public static PushClientCache getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new PushClientCache();
        }
        return instance;
    }

    private void ensureSettingsLoaded() {
        if (settings == null) {
            // Gson returns null for the empty string that SettingsLoader gives on a read failure,
            // so settings stays null and both lookups report not found.
            settings = loader.loadSettings();
        }
    }

    public void findClient(final String clientId, final Callback<Client> callback) {
        TaskRunner.execute(new Runnable() {

            @Override
            public void run() {
                ensureSettingsLoaded();
                Client client = null;
                if (settings != null) {
                    List<Client> clients = settings.getClients();
                    for (Client c : clients) {
                        // The first client whose Android package name equals clientId wins, and
                        // TextUtils.equals also treats two nulls as equal.
                        if (TextUtils.equals(c.getClientInfo().getAndroidClientInfo().getPackageName(), clientId)) {
                            client = c;
                            break;
                        }
                    }
                }

                if (client != null) {
                    callback.onFound(client);
                } else {
                    callback.onNotFound();
                }
            }
        });

    }

    public void fetchProjectInfo(final Callback<ProjectInfo> callback) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                ensureSettingsLoaded();
                if (settings != null) {
                    ProjectInfo info = settings.getProjectInfo();
                    if (info != null) {
                        callback.onFound(info);
                    } else {
                        callback.onNotFound();
                    }
                } else {
                    callback.onNotFound();
                }
            }
        });
    }

    public interface Callback<T> {

        public void onFound(T instance);

        public void onNotFound();
    }
}
