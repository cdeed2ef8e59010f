package syncadapter

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.ContactsContract
import com.evrizo.mobile.android.auth.AccountAuthenticatorService
import com.evrizo.mobile.android.sync.SyncHelperApi5
import logging.Logger2

/**
 * Account sync of the phone's address book: the sync settings of the app's account on the
 * ContactsContract authority, and the raw contacts that sync wrote under the app's account type.
 */
object ContactsSyncManager {

    private const val TAG = "ContactsSyncManager"

    /** Adds the signed-in user's contacts account when a sync starts without one. */
    private val syncHelper = SyncHelperApi5()

    private fun getAccount(context: Context): Account? {
        return AccountManager.get(context)
            .getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE)
            .firstOrNull()
    }

    /** Asks for a sync of the whole address book; the system runs it when it suits. */
    fun refreshAllContacts(context: Context) {
        val account = getAccount(context) ?: return
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, Bundle())
    }

    /** Asks for a sync to run now. */
    fun refreshContacts(context: Context) {
        val account = getAccount(context) ?: return
        val extras = Bundle()
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras)
    }

    fun isSyncEnabled(context: Context): Boolean {
        val account = getAccount(context) ?: return false
        return ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0 &&
                ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)
    }

    fun startSync(context: Context) {
        if (getAccount(context) == null) {
            // The helper keeps the account it added; one removed since (outside the app) is forgotten first.
            syncHelper.removeSyncAccount(context)
            syncHelper.addSyncAccount(context)
        }
        val account = getAccount(context) ?: return
        Logger2.log(TAG, "startSync")
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
        refreshContacts(context)
    }

    fun cancelSync(context: Context) {
        val account = getAccount(context) ?: return
        Logger2.log(TAG, "cancelSync")
        ContentResolver.cancelSync(account, ContactsContract.AUTHORITY)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false)
    }

    fun hasSyncedContacts(context: Context): Boolean {
        context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID),
            ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
            arrayOf(AccountAuthenticatorService.ACCOUNT_TYPE),
            null
        )?.use { cursor -> return cursor.count > 0 }
        return false
    }

    fun removeSyncedContacts(context: Context) {
        val uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build()
        val deleted = context.contentResolver.delete(
            uri,
            ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
            arrayOf(AccountAuthenticatorService.ACCOUNT_TYPE)
        )
        Logger2.log(TAG, "removeSyncedContacts: $deleted")
    }
}
