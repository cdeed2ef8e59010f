package app.net;

import com.evrizo.mobile.android.FeatureFlags2;

import network.RequestQueueProvider;

public class CacheSettings extends RequestQueueProvider {

    /**
     * Keeps the inherited TTL when no CacheTtl setting exists.
     */
    public CacheSettings() {
        setCacheTtl(FeatureFlags2.getInstance().getLong(FeatureFlags2.AppSettingKey.CacheTtl, getCacheTtl()));
    }
}
