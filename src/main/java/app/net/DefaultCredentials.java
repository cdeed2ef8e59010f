package app.net;

import com.evrizo.mobile.android.FeatureFlags2;

public class DefaultCredentials extends Credentials {
    /**
     * Values are read from settings once; missing ones become empty strings.
     */
    public DefaultCredentials() {
        super(
                FeatureFlags2.getInstance().getString(FeatureFlags2.AppSettingKey.UserName, ""),
                FeatureFlags2.getInstance().getString(FeatureFlags2.AppSettingKey.UserDomain, ""),
                FeatureFlags2.getInstance().getString(FeatureFlags2.AppSettingKey.Ticket, ""),
                FeatureFlags2.getInstance().getString(FeatureFlags2.AppSettingKey.ServerAddress, "")
        );
    }

    /**
     * Re-read on every call, not taken from construction.
     */
    @Override
    public String getDomain() {
        return FeatureFlags2.getInstance().getString(FeatureFlags2.AppSettingKey.UserDomain, "");
    }
}
