/*
 * Hands out OkHttp clients derived from one shared base client, each adding header injection and
 * the restricted TLS connection spec.
 */
package app.http

import com.evrizo.mobile.android.DateFormatter
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

object HttpClientHolder {
    private val client = OkHttpClient()

    fun getClient() =
        client.newBuilder()
            .addInterceptor(HeaderInterceptor(DateFormatter.getUserAgentHeader()))
            .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS))
            .build()

}
