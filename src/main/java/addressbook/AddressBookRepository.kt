package addressbook

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.evrizo.mobile.android.ContactsUris
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.carddav.model.AddressBookSettings
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger2
import network.RequestQueueHolder
import network.TextRequest
import java.util.concurrent.TimeUnit

/**
 * The address book settings on the server (ContactsUris.getAddressBookUrl). Both calls wait for
 * the reply on the IO dispatcher: the reply is delivered on the main thread, which must stay free.
 */
object AddressBookRepository {

    private const val TAG = "AddressBookRepository"
    private const val TIMEOUT_SECONDS = 30L

    private val gson = Gson()

    /** GETs the settings; null when there is no session or the request fails. */
    suspend fun fetchSettings(): AddressBookSettings? = withContext(Dispatchers.IO) {
        val url = ContactsUris.getAddressBookUrl() ?: return@withContext null
        try {
            val reply = execute(Request.Method.GET, url.toString(), null)
            gson.fromJson(reply, AddressBookSettings::class.java)
        } catch (e: Exception) {
            Logger2.error(TAG, "fetchSettings failed: $e")
            null
        }
    }

    /** PUTs the settings; null when there is no session, else whether the server took them. */
    suspend fun saveSettings(settings: AddressBookSettings): Boolean? = withContext(Dispatchers.IO) {
        val url = ContactsUris.getAddressBookUrl() ?: return@withContext null
        try {
            execute(Request.Method.PUT, url.toString(), settings.toJson(true))
            true
        } catch (e: Exception) {
            Logger2.error(TAG, "saveSettings failed: $e")
            false
        }
    }

    private fun execute(method: Int, url: String, body: String?): String {
        val future = RequestFuture.newFuture<String>()
        val request = TextRequest(method, url, body, null, future, future)
        RequestQueueHolder.getInstance(EvrizoApplication.getInstance()).add(request)
        return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }
}
