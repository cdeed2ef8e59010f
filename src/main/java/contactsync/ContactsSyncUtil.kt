/*
 * Keeps the phone contact-sync mode in AppSettings under SettingKey.ContactSync, stored as an enum
 * ordinal, and turns changes of that mode into calls on ContactsSyncManager, CardDavSync and
 * AddressBookRepository. When FeatureCardDavConfig is on, a mode change first saves
 * AddressBookSettings with the matching SyncConfigType. The sync is started or refreshed only if
 * that save returns true. When the flag is off, sync is started or cancelled directly. The suspend
 * functions need a coroutine, and the Async wrappers supply one on Dispatchers.IO.
 */
package contactsync

import android.text.TextUtils
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.AppSettings.ContactSyncMode
import com.evrizo.mobile.android.AppSettings.SettingKey
import com.evrizo.mobile.android.EvrizoApplication
import addressbook.AddressBookRepository
import syncadapter.ContactsSyncManager
import logging.Logger2
import carddav.CardDavSync
import callbacks.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import results.EmptyResponse

/**
 * Holds no state of its own: every member sits in the companion object, so calls share only what
 * AppSettings and the managers keep.
 */
class ContactsSyncUtil {
    companion object {


        /**
         * Posted only by stopSync, and unlike the two helpers below it goes through
         * ContactsSyncManager.refreshAllContacts.
         */
        private fun scheduleAllContactsRefresh() {
            Logger2.log("ContactsSyncUtil", "triggering Refresh for syncAllContacts")
            ContactsSyncManager.refreshAllContacts(EvrizoApplication.getInstance())
        }

        /**
         * Used by syncAllContacts when sync is already enabled; it calls the same
         * ContactsSyncManager.refreshContacts as refreshContacts and differs only in its log text.
         */
        private fun refreshAllContactsNow() {
            Logger2.log("ContactsSyncUtil", "triggering Refresh for syncAllContacts")
            ContactsSyncManager.refreshContacts(EvrizoApplication.getInstance())
        }

        private fun refreshContacts() {
            Logger2.log("ContactsSyncUtil", "triggering Refresh")
            ContactsSyncManager.refreshContacts(EvrizoApplication.getInstance())
        }

        /**
         * Acts only when no mode is stored yet, so getInt returns the -1 default; any stored mode,
         * OFF included, is kept, so calls after the first change nothing.
         */
        fun   initializeSyncStatus() {
            val setting: Int = AppSettings.getInstance().getInt(
                SettingKey.ContactSync,
                -1
            )
            if (setting == -1) {

                // The older SyncFavorites flag picks the starting mode: true stores FAVORITES,
                // while false clears CardDavSync state and stores OFF.
                if(AppSettings.getInstance().getBoolean(SettingKey.SyncFavorites,false))
                {
                    setSyncStatus(ContactSyncMode.CONTACT_SYNC_FAVORITES)
                    AppSettings.getInstance().commitChanges()
                }else{
                    CardDavSync.getInstance().clearSync(EvrizoApplication.getInstance())
                    setSyncStatus(ContactSyncMode.CONTACT_SYNC_OFF)
                }
            }
        }

        /**
         * CONTACT_SYNC (Phone sync):
         * - CONTACT_SYNC_ALL, syncing all contacts
         * - CONTACT_SYNC_FAVORITES, syncing starred contacts
         * - CONTACT_SYNC_OFF
         */
        fun isSyncingAllContacts(): Boolean {
            // Needs both the system-level switch from ContactsSyncManager and a stored mode of
            // ALL; either one alone gives false.
            return ContactsSyncManager.isSyncEnabled(EvrizoApplication.getInstance()) && getSyncStatus() == ContactSyncMode.CONTACT_SYNC_ALL
        }

        fun isSyncingFavorites(): Boolean {
            // The stored mode decides only when CardDav config is on and sync is enabled; in every
            // other case, including config on with sync off, the result is whether CardDavSync
            // itself is enabled.
            if (isCardDavEnabled()) {
                if (ContactsSyncManager.isSyncEnabled(EvrizoApplication.getInstance())) {
                    val contactSyncStatus = getSyncStatus()
                    return contactSyncStatus == ContactSyncMode.CONTACT_SYNC_FAVORITES
                }
            }

            return CardDavSync.getInstance().isEnabled(EvrizoApplication.getInstance())
        }


        suspend fun migrateFavouriteSyncingOverCardDav() {
            if (isCardDavEnabled()) {
                // Runs only while no SyncConfigType is stored, so after one successful fetch later
                // calls do nothing; a null fetch returns early and leaves the type empty, so the
                // next call tries again.
                if (TextUtils.isEmpty(
                        AppSettings.getInstance().getString(SettingKey.SyncConfigType, "")
                    )
                ) {
                    val addressBookSettings: com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings =
                        AddressBookRepository.fetchSettings() ?: return

                    AppSettings.getInstance().setPendingValue(
                        SettingKey.SyncConfigType,
                        addressBookSettings.syncConfigType.name
                    )
                    // OrgId is stored directly while SyncConfigType is a pending value; a null
                    // orgId makes the !! throw NullPointerException before anything below runs.
                    AppSettings.getInstance().setLong(
                        SettingKey.OrgId, addressBookSettings.orgId!!
                    )

                    // The fetched type and org id are kept whatever the mode, but only a device in
                    // favourites mode goes on to rewrite the server config.
                    if (getSyncStatus() != ContactSyncMode.CONTACT_SYNC_FAVORITES) {
                        return
                    }

                    CardDavSync.getInstance().clearSync(EvrizoApplication.getInstance())

                    // Keeps org id and username from the fetched settings, replaces the type with
                    // FAVOURITES and passes null as the fourth argument.
                    val newAddressBookSettings: com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings =
                        com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings(
                            addressBookSettings.orgId,
                            addressBookSettings.username,
                            com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings.SyncConfigType.FAVOURITES,
                            null
                        )

                    val success: Boolean? =
                        AddressBookRepository.saveSettings(newAddressBookSettings)

                    // A null or false save leaves sync unstarted, yet the SyncConfigType stored
                    // above still keeps this migration from running again.
                    if (success == true) {
                        ContactsSyncManager.startSync(EvrizoApplication.getInstance())
                    }
                }
            }
        }

        fun stopSync() {
            // Takes the removal path when the query methods report either phone mode active;
            // otherwise it cancels the ContactsSyncManager sync and clears CardDavSync directly.
            if ((isCardDavEnabled() && isSyncingFavorites()) || isSyncingAllContacts()) {
                var delayInMillis = 0
                // With synced contacts present they are removed and the refresh is posted 1000 ms
                // later; with none the delay stays 0.
                if (ContactsSyncManager.hasSyncedContacts(EvrizoApplication.getInstance())) {
                    ContactsSyncManager.removeSyncedContacts(EvrizoApplication.getInstance())
                    delayInMillis = 1000
                    Logger2.log("ContactsSyncUtil", "removedSyncedContacts and cancelSync")
                }

                EvrizoApplication.runOnMainThreadDelayed(
                        { scheduleAllContactsRefresh() },
                    delayInMillis
                )
            } else {
                ContactsSyncManager.cancelSync(EvrizoApplication.getInstance())
                CardDavSync.getInstance().clearSync(EvrizoApplication.getInstance())
            }

            // Stored after both branches, so the mode ends as OFF even when nothing was syncing.
            setSyncStatus(ContactSyncMode.CONTACT_SYNC_OFF)
        }


        fun getSyncStatus(): ContactSyncMode {
            val syncStatus: Int = AppSettings.getInstance().getInt(
                SettingKey.ContactSync,
                ContactSyncMode.CONTACT_SYNC_OFF.ordinal
            )
            // The stored int is the ordinal written by setSyncStatus, so reordering
            // ContactSyncMode's constants changes what saved values mean; with no value stored the
            // default OFF ordinal maps back to OFF, and a value outside 0 until values().size
            // would throw ArrayIndexOutOfBoundsException.
            return ContactSyncMode.values()[syncStatus]
        }


        suspend fun syncAllContacts() {
            Logger2.log("ContactsSyncUtil", "syncAllContacts()")
            // The mode is stored before any server call, so a failed save still leaves ALL stored.
            setSyncStatus(ContactSyncMode.CONTACT_SYNC_ALL)

            var delayInMillis: Int = 0
            if (ContactsSyncManager.hasSyncedContacts(EvrizoApplication.getInstance())) {
                ContactsSyncManager.removeSyncedContacts(EvrizoApplication.getInstance())
                delayInMillis = 1000
                Logger2.log("ContactsSyncUtil", "cancelSync")
            }

            // Without CardDav config the address book is not used: CardDavSync is cleared,
            // ContactsSyncManager is started, and delayInMillis goes unused.
            if (!isCardDavEnabled()) {
                CardDavSync.getInstance().clearSync(EvrizoApplication.getInstance())
                ContactsSyncManager.startSync(EvrizoApplication.getInstance())
                return
            }

            // OrgId and UserName are read from settings and sent unchanged, whatever they hold.
            val orgId: Long = AppSettings.getInstance().getLong(
                SettingKey.OrgId,
                0L
            )
            val username: String = AppSettings.getInstance().getString(
                SettingKey.UserName,
                ""
            )

            val addressBookSettings: com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings =
                com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings(
                    orgId,
                    username,
                    com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings.SyncConfigType.ALL,
                    null
                )

            val success: Boolean? = AddressBookRepository
                .saveSettings(addressBookSettings)

            // After a true save, sync is started if it is off; otherwise a refresh is posted after
            // delayInMillis, which is 0 or 1000 ms. A null or false result stops here with the
            // mode still ALL.
            if (success == true) {
                if (!ContactsSyncManager.isSyncEnabled(EvrizoApplication.getInstance())) {
                    ContactsSyncManager.startSync(EvrizoApplication.getInstance())
                } else {
                    EvrizoApplication.runOnMainThreadDelayed(
                         {
                            refreshAllContactsNow()
                        },
                        delayInMillis
                    )
                }
            }
        }

        suspend fun syncFavoriteContacts() {
            Logger2.log("ContactsSyncUtil", "syncFavoriteContacts()")
            setSyncStatus(ContactSyncMode.CONTACT_SYNC_FAVORITES)

            var delayInMillis: Int = 0
            if (ContactsSyncManager.hasSyncedContacts(EvrizoApplication.getInstance())) {
                ContactsSyncManager.removeSyncedContacts(EvrizoApplication.getInstance())
                delayInMillis = 1000
                Logger2.log("ContactsSyncUtil", "cancelSync")
            }

            // Unlike syncAllContacts, this path cancels the ContactsSyncManager sync and starts
            // CardDavSync, which isSyncingFavorites then reports through its fallback.
            if (!isCardDavEnabled()) {
                ContactsSyncManager.cancelSync(EvrizoApplication.getInstance())
                CardDavSync.getInstance().startSync(EvrizoApplication.getInstance())
                return
            }

            val orgId: Long = AppSettings.getInstance().getLong(
                SettingKey.OrgId,
                0L
            )
            val username: String = AppSettings.getInstance().getString(
                SettingKey.UserName,
                ""
            )

            // Built as in syncAllContacts, but the type is FAVOURITES.
            val addressBookSettings: com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings =
                com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings(
                    orgId,
                    username,
                    com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings.SyncConfigType.FAVOURITES,
                    null
                )

            val success: Boolean? = AddressBookRepository
                .saveSettings(addressBookSettings)

            // Same outcome rules as in syncAllContacts, except that the posted refresh is
            // refreshContacts.
            if (success == true) {
                if (!ContactsSyncManager.isSyncEnabled(EvrizoApplication.getInstance())) {
                    ContactsSyncManager.startSync(EvrizoApplication.getInstance())
                } else {
                    EvrizoApplication.runOnMainThreadDelayed(
                        { refreshContacts() },
                        delayInMillis
                    )
                }
            }
        }

        fun setSyncStatus(contactsSyncStatus: ContactSyncMode) {
            // Writes the ordinal that getSyncStatus indexes back into values().
            AppSettings.getInstance()
                .setInt(SettingKey.ContactSync, contactsSyncStatus.ordinal)
        }

        /**
         * Either phone sync mode, favorites or all contacts, counts as enabled.
         */
        fun isSyncEnabled(): Boolean {
            return isSyncingFavorites() || isSyncingAllContacts()
        }

        /**
         * After an upgrade the mode is derived once from the old SyncFavorites flag, and a sync
         * that is on is refreshed so the address book follows the new version.
         */
        fun handleAppUpgrade() {
            initializeSyncStatus()
            if (isSyncEnabled()) {
                refreshContacts()
            }
        }

        /**
         * Runs syncAllContacts off the main thread and reports to the callback when it is done.
         */
        fun syncAllContactsAsync(callback: Callback<EmptyResponse>) {
            // Each call makes a new CoroutineScope that nothing holds, so the job can't be
            // cancelled from here; the callback runs through callback.context.execute only after
            // syncAllContacts returns, and not at all if it throws.
            CoroutineScope(Dispatchers.IO).launch {
                syncAllContacts()
                callback.context.execute { callback.onResult(EmptyResponse.INSTANCE) }
            }
        }

        /**
         * Runs syncFavoriteContacts off the main thread and reports to the callback when it is
         * done.
         */
        fun syncFavoriteContactsAsync(callback: Callback<EmptyResponse>) {
            // Same scope and callback rules as syncAllContactsAsync.
            CoroutineScope(Dispatchers.IO).launch {
                syncFavoriteContacts()
                callback.context.execute { callback.onResult(EmptyResponse.INSTANCE) }
            }
        }

        /**
         * With the address book configured on the server (CardDav config), the settings offer
         * just favourites only and all contacts.
         */
        fun isSimplifiedSyncMode(): Boolean {
            return isCardDavEnabled()
        }

        /**
         * All contacts come from the CardDAV address book: its feature or its URL must be set.
         */
        fun isAllContactsSyncAvailable(): Boolean {
            // True if the FeatureCardDav flag is set or a non-empty CardDavURL is stored; a
            // missing URL yields the null default, which TextUtils.isEmpty counts as empty.
            return AppSettings.getInstance().getBoolean(SettingKey.FeatureCardDav, false) ||
                !TextUtils.isEmpty(AppSettings.getInstance().getString(SettingKey.CardDavURL, null))
        }

        /**
         * In the simplified mode favourites come from the CardDAV address book too.
         */
        fun isFavouritesSyncAvailable(): Boolean {
            // For example, without CardDav config this is true whatever the URL; with it,
            // favourites need the same flag or URL as all contacts.
            return !isSimplifiedSyncMode() || isAllContactsSyncAvailable()
        }

        fun isCardDavEnabled(): Boolean {
            // FeatureCardDavConfig, false by default, chooses the server-config path in each sync
            // method above.
            return AppSettings.getInstance().getBoolean(SettingKey.FeatureCardDavConfig, false)
        }
    }
}
