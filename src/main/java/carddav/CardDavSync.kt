package carddav

import android.content.Context
import syncadapter.ContactsSyncManager

/**
 * The CardDAV sync of the favourite contacts: its own enabled flag, kept in the app's private
 * settings, and its run, which is a sync of the app's account (added, and made to sync, when the
 * phone has none yet).
 */
class CardDavSync private constructor() {

    fun isEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_ENABLED, false)
    }

    fun startSync(context: Context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()
        ContactsSyncManager.startSync(context)
    }

    /** Ends the sync: the contacts it copied into the phone's address book are removed, and its flag cleared. */
    fun clearSync(context: Context) {
        if (isEnabled(context)) ContactsSyncManager.removeSyncedContacts(context)
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "carddav_sync"
        private const val KEY_ENABLED = "enabled"

        private val instance = CardDavSync()

        @JvmStatic
        fun getInstance(): CardDavSync = instance
    }
}
