/*
 * Credentials filled from the app's stored settings: each of the four fields is read once at
 * construction and becomes an empty string when its setting is absent.
 */
package app.net;

import com.evrizo.mobile.android.AppSettings;

public class DefaultCredentials extends Credentials {
    public DefaultCredentials() {
        super(
                AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""),
                AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "")
        );
    }

    /**
     * Rereads the domain setting on every call instead of using the constructor's copy, so it
     * reflects later changes to that setting.
     */
    @Override
    public String getDomain() {
        return AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
    }
}
