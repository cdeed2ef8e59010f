/*
 * Exposes an Android account authenticator for the application's account type so that the system
 * AccountManager can bind to it. onBind returns the binder of one shared authenticator, and only
 * for the standard authenticator action. The only operation the authenticator supports is adding
 * an account. It does so only when the user configuration is ready, naming the account after the
 * configured user address and storing four settings as its user data. Every other authenticator
 * operation returns null.
 */
package com.evrizo.mobile.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.UserConfigManager;

import logging.Logger2;

public class AccountAuthenticatorService extends Service {
    private static final String TAG = AccountAuthenticatorService.class.getName();
    /**
     * The account type of this authenticator. The sync adapters, SyncHelperApi5 and the
     * authenticator and sync adapter XML use the same value.
     */
    public static final String ACCOUNT_TYPE = "com.evrizo.mobile.android";
    /**
     * Static, so all instances of this service share one authenticator. It keeps the service
     * instance that first created it as its context.
     */
    private static AccountAuthenticatorImpl authenticator = null;

    public AccountAuthenticatorService() {
        super();
    }

    private AccountAuthenticatorImpl getAuthenticator() {
        if (authenticator == null)
            authenticator = new AccountAuthenticatorImpl(this);
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only binds for the authenticator action; any other action gets a null binder.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            return getAuthenticator().getIBinder();
        else
            return null;
    }

    /**
     * Keeps the context so that addAccount can reach the application's AccountManager.
     */
    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private Context context;
        public AccountAuthenticatorImpl(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String s, String s1,
                                 String[] strings, Bundle bundle) throws NetworkErrorException {
            Logger2.info("xyz","Going to add account");
            // reply stays null when the user configuration is not ready or when
            // addAccountExplicitly fails, for example because the account already exists. The
            // account type, features and options arguments are not read.
            Bundle reply = null;
            if (UserConfigManager.getInstance().isReady()) {
                // The account name is the user address from AppSettings, and its type is
                // ACCOUNT_TYPE.
                Account account = new Account(AppSettings.getInstance().getUserAddress(), ACCOUNT_TYPE);

                android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context.getApplicationContext());
                Bundle userdata = new Bundle();

                // User-data keys are the SettingKey enum names, so a reader can fetch them with
                // the same names. A setting that is not stored is saved as an empty string.
                userdata.putString(AppSettings.SettingKey.UserDomain.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""));
                userdata.putString(AppSettings.SettingKey.ServerAddress.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, ""));
                userdata.putString(AppSettings.SettingKey.Ticket.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));
                userdata.putString(AppSettings.SettingKey.UserName.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, ""));

                // No password is stored with the account; the settings in the user data are the
                // only per-account data.
                if (accountManager.addAccountExplicitly(account, null, userdata)) {
                    reply = new Bundle();
                    reply.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
                    reply.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
                }
            }
            return reply;
        }

        /**
         * confirmCredentials and the methods after it all return null and perform no action.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                                         Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s,
                                   Bundle bundle) throws NetworkErrorException {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                                  String[] strings) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                                        String s, Bundle bundle) {
            return null;
        }
    }
}
