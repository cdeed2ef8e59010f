/*
 * Cache policy whose TTL comes from stored app settings, falling back to the inherited default
 * TTL.
 */
package app.net;

import com.evrizo.mobile.android.AppSettings;

import network.CachePolicy;

public class CacheSettings extends CachePolicy {

    public CacheSettings() {
        setCacheTtl(AppSettings.getInstance().getLong(AppSettings.SettingKey.CacheTtl, getCacheTtl()));
    }
}
