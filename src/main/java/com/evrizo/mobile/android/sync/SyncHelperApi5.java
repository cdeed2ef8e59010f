/*
 * Manages the Android account that contact sync runs under, and triggers contact sync for it.
 * addSyncAccount makes sure an account named after the configured user address exists and
 * registers it for automatic and daily periodic sync. hasSyncAccount and removeSyncAccount look up
 * or delete accounts of the app's type, and all three set or clear the cached account field.
 * forceLocalSync throttles non-immediate requests, then asks for an expedited sync from a Timer
 * thread.
 */
package com.evrizo.mobile.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.auth.AccountAuthenticatorService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import contactsync.ContactsSyncUtil;

import logging.Logger2;

import synchelper.SyncHelper;

public class SyncHelperApi5 extends SyncHelper {

    /**
     * Cached account. addSyncAccount re-queries AccountManager unless the cache holds an account
     * for a different user.
     */
    private Account account;
    private Timer timer = new Timer();
    /**
     * 600,000 ms. forceLocalSync skips a non-immediate request that arrives sooner than this after
     * the last requested sync.
     */
    private final long minSyncIntervalMillis =
            TimeUnit.MINUTES.toMillis(10);
    /**
     * Written on the Timer thread and read on the caller's thread, hence volatile. The value 0
     * means no sync has been requested yet, so the first call is never throttled.
     */
    private volatile long lastSyncTime = 0;
    private static final long SYNC_PERIOD_SECONDS =
            TimeUnit.HOURS.toSeconds(24);


    @Override
    public void addSyncAccount(Context ctx) {
        AccountManager accountManager = AccountManager.get(ctx.getApplicationContext());
        // The lookup runs when nothing is cached, or when the cache matches the user, to confirm
        // the account still exists. A cached account for another user skips the lookup and is
        // replaced below.
        if (account == null || account.name.equals(AppSettings.getInstance().getUserAddress())) {
            account = null;
            Account[] accounts = accountManager.getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
            for (Account accnt : accounts) {
                if (accnt.name.equals(AppSettings.getInstance().getUserAddress()))
                    account = accnt;
            }
        }

        if (null != account) {
            if (account.name.equals(AppSettings.getInstance().getUserAddress()))
                // already added
                return;
            else {
                // Reached only with a cached account named for a different user, which is removed
                // before the new account is added.
                accountManager.removeAccount(account, null, null);
                account = null;

                //force wizard to show
                SharedPreferences prefs = ctx.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE);
                // Sets show to true only when the key already exists. If the wizard preferences
                // never stored it, nothing is written.
                if(prefs.contains("show")) {

                    Logger2.info("SyncHelperApi5", "show wizard");

                    SharedPreferences.Editor editor = ctx.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("show", true);
                    editor.apply();
                }
            }

        }

        Account newAccount = new Account(AppSettings.getInstance().getUserAddress(), AccountAuthenticatorService.ACCOUNT_TYPE);
        Bundle userData = new Bundle();

        // add userData
        userData.putString(AppSettings.SettingKey.UserDomain.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, ""));
        userData.putString(AppSettings.SettingKey.ServerAddress.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, ""));
        userData.putString(AppSettings.SettingKey.Ticket.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));
        userData.putString(AppSettings.SettingKey.UserName.name(), AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, ""));

        // Adds the account with no password. Its user data carries domain, server address, ticket
        // and user name, each an empty string when unset.
        accountManager.addAccountExplicitly(newAccount, null, userData);
        account = newAccount;
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), SYNC_PERIOD_SECONDS);

    }

    @Override
    public void requestSyncIfAccountExists(Context appCtx) {
        if (hasSyncAccount(appCtx)) {
            forceLocalSync(appCtx, false);
        }
    }

    @Override
    public boolean hasSyncAccount(Context ctx) {
        AccountManager accountManager = AccountManager.get(ctx.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
        for (Account accnt : accounts) {
            if (accnt.name.equals(AppSettings.getInstance().getUserAddress())) {
                // Caches the match as a side effect. When no account matches, the previous cache
                // is left as it is.
                account = accnt;
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeSyncAccount(Context ctx) {
        AccountManager accountManager = AccountManager.get(ctx.getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        for (Account accnt : accounts) {
            // Removes every account of the app's type, whatever its name, then cancels its pending
            // contact sync and marks it not syncable.
            if (accnt.type.equals(AccountAuthenticatorService.ACCOUNT_TYPE)) {
                Logger2.info("SyncHelperApi5", "removeSyncAccount -> " + accnt.type);
                accountManager.removeAccountExplicitly(accnt);
                ContentResolver.cancelSync(accnt, ContactsContract.AUTHORITY);
                ContentResolver.setIsSyncable(accnt, ContactsContract.AUTHORITY, 0);
            }
        }
        account = null;
    }

    public void forceLocalSync(final Context appCtx,boolean immediate) {

        if (!ContactsSyncUtil.Companion.isSyncEnabled()){
                return;
        }
        // Example: a last request at time t and a call at t plus 4 minutes gives 240,000 ms. That
        // is below 600,000, so a non-immediate call returns here.
        long timeSinceLastSync = System.currentTimeMillis() - lastSyncTime;
        if (!immediate && timeSinceLastSync < minSyncIntervalMillis)
            return;

        Logger2.debug("SyncHelperApi5", "forceLocalSync...start timer!");
        try {
            final WeakReference<Context> contextRef = new WeakReference<>(appCtx);
            // A cancelled Timer cannot schedule again, so the old one is cancelled, dropping any
            // task not yet run, and then replaced.
            if (timer != null){
                timer.cancel();
                timer.purge();
            }
            timer = null;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger2.debug("SyncHelperApi5", "forceLocalSync...Start sync now!!!");
                    AccountManager accountManager = AccountManager.get(contextRef.get());
                    Account[] accounts = accountManager.getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
                    if (accounts.length > 0) {
                        // Falls back to the first account of the type. The loop switches to the
                        // one named after the user address, and the last match wins.
                        Account currentAccount = accounts[0];
                        for (Account accnt : accounts) {
                            if (accnt.name.equals(AppSettings.getInstance().getUserAddress())) {
                                currentAccount = accnt;
                            }
                        }
                        ContentResolver.setIsSyncable(currentAccount, ContactsContract.AUTHORITY, 1);
                        ContentResolver.setSyncAutomatically(currentAccount, ContactsContract.AUTHORITY, true);
                        Bundle params = new Bundle();
                        params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        ContentResolver.requestSync(currentAccount, ContactsContract.AUTHORITY, params);
                        // Set only after a request is sent, so with no account of the type the
                        // throttle never engages.
                        lastSyncTime = System.currentTimeMillis();
                    }
                }
            }, 0);
        }catch (Exception e){
            Logger2.info("SyncHelperApi5","forceLocalSync..."+ e);
            e.printStackTrace();
        }
    }
}
