/*
 * Adds a User-Agent header to every outgoing request and, unless the request carries the skip tag,
 * an Authorization header as well, then passes the rebuilt request on down the chain.
 */
package app.http

import com.evrizo.mobile.android.ContactsUris
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val userAgent: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        // Requests tagged "ignoreAuthHeader" are sent without the Authorization header
        if (oldRequest.tag() == "ignoreAuthHeader") {
            // header() replaces any existing value, so a User-Agent set by the caller is
            // overwritten.
            val request = oldRequest.newBuilder()
                .header("User-Agent", userAgent)
                .build()
            return chain.proceed(request)
        } else {
            val request = oldRequest.newBuilder()
                .header("User-Agent", userAgent)
                .header("Authorization", ContactsUris.getBearerAuthHeader())
                .build()
            return chain.proceed(request)
        }
    }

}
