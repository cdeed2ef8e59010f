/*
 * Answers the account manager for the CardDAV sync account type without holding or issuing any
 * credentials of its own. Requests that would edit properties, hand out or label a token, update
 * credentials or check features throw UnsupportedOperationException.
 */
package carddav;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator of the CardDAV sync account. The app adds that account itself, with the
 * signed-in user's session, so the system has no credentials to ask for: every request is
 * unsupported.
 */
public class CarddavAuthenticator extends AbstractAccountAuthenticator {

    /**
     * The context is passed only to the framework base class; this class keeps no state of its
     * own.
     */
    public CarddavAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Unlike the throwing overrides, adding an account answers with no result bundle rather
        // than failing.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Confirming credentials likewise returns no bundle, since the account carries no password
        // to check.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
