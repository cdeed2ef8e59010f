package links

import android.os.Handler
import android.os.Message
import com.android.volley.Request
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.ContactsUris
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLink
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLinksIds
import com.google.gson.Gson
import logging.Logger2
import network.TextRequest

/**
 * The user's external links (analytics dashboard, admin portal) from
 * ContactsUris.getUserLinksUrl(): GET links gives {"linkIds":[id...]}, GET links/{id} gives
 * {"linkId", "url"} with a url that is valid for the user now. The ids "uc-analytics" and
 * "admin-portal" are stored as LINK_UC_ANALYTICS and LINK_ADMIN_PORTAL. Results are posted to the
 * caller's handler: what 1000 with ExternalLinksIds, what 1001 with ExternalLink; link ids also go
 * to the holder's handler.
 */
object ExternalLinksManager {

    private const val TAG = "ExternalLinksManager"
    const val LINK_IDS_LOADED = 1000
    const val LINK_RESOLVED = 1001
    private const val UC_ANALYTICS_ID = "uc-analytics"
    private const val ADMIN_PORTAL_ID = "admin-portal"

    private val gson = Gson()

    @JvmField
    val holder = LinkHolder()

    /** A screen that wants link-id updates while it shows, and its link requests; registering fetches the ids. */
    class LinkHolder {
        var handler: Handler? = null
            set(value) { field = value; if (value != null) fetchLinkIds(value) }

        fun requestLink(linkId: String, handler: Handler?) {
            resolveLink(linkId, handler)
        }
    }

    fun fetchLinkIds(handler: Handler?) {
        val url = ContactsUris.getUserLinksUrl() ?: return
        val request = TextRequest(Request.Method.GET, url.toString(), { response ->
            val ids = gson.fromJson(response, ExternalLinksIds::class.java)
            if (ids != null) {
                val settings = AppSettings.getInstance()
                settings.setString(AppSettings.SettingKey.LINK_UC_ANALYTICS,
                    ids.getLinkIds().firstOrNull { it.equals(UC_ANALYTICS_ID, ignoreCase = true) })
                settings.setString(AppSettings.SettingKey.LINK_ADMIN_PORTAL,
                    ids.getLinkIds().firstOrNull { it.equals(ADMIN_PORTAL_ID, ignoreCase = true) })
                handler?.let { Message.obtain(it, LINK_IDS_LOADED, ids).sendToTarget() }
                holder.handler?.takeIf { it !== handler }?.let { Message.obtain(it, LINK_IDS_LOADED, ids).sendToTarget() }
            }
        }, { error -> Logger2.error(TAG, "link ids failed: $error") })
        EvrizoApplication.getInstance().requestQueueHolder.requestQueue.add(request)
    }

    fun resolveLink(linkId: String, handler: Handler?) {
        val url = ContactsUris.getUserLinksUrl() ?: return
        val request = TextRequest(Request.Method.GET,
            url.buildUpon().appendPath(linkId).build().toString(), { response ->
                val link = gson.fromJson(response, ExternalLink::class.java)
                if (link != null) {
                    handler?.let { Message.obtain(it, LINK_RESOLVED, link).sendToTarget() }
                }
            }, { error -> Logger2.error(TAG, "link $linkId failed: $error") })
        EvrizoApplication.getInstance().requestQueueHolder.requestQueue.add(request)
    }
}
