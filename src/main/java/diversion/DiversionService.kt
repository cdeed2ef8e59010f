/*
 * Wraps a diversion HTTP API in Volley requests that read, set and clear a diversion number and
 * read, update and delete diversion rules. The nested DiversionUris builds every endpoint from a
 * base URI that ContactsUris supplies. The number calls return cold RxJava Observables, so a
 * request is queued only when one is subscribed. The rule calls and getDiversionNumber are suspend
 * functions: each hands its continuation to a small listener pair, and the coroutine stays
 * suspended until Volley calls one of them. Every request goes to the request queue passed to
 * SessionHolder and gets its own retry policy from createRetryPolicy.
 */
package diversion

import android.net.Uri
import android.text.TextUtils
import app.net.CacheSettings
import app.net.DefaultCredentials
import app.net.SessionHolder
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.evrizo.mobile.android.ContactsUris
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.diversion.model.Diversion
import org.json.JSONObject
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import network.GsonRequest
import network.JsonRequest3
import network.RequestQueueHolder
import network.TextRequest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * As an object, this is built on first access, and that is when the application's request queue is
 * looked up through RequestQueueHolder.
 */
object DiversionService : SessionHolder(DefaultCredentials(), CacheSettings(), RequestQueueHolder.getInstance(EvrizoApplication.getInstance()).getRequestQueue()) {

    /**
     * DiversionUris keeps no state of its own, because its base URI is read again on each access,
     * so one instance serves all calls.
     */
    private var urls: DiversionUris = DiversionUris()

    private class DiversionUris {

        // Read from ContactsUris on every access, so each request uses the current base URI rather than
        // one captured when the object was created.
        internal val diversionApiUri: Uri
            get() = ContactsUris.getDiversionUrl()

        // For lineOrderType "mobile" and diversionRuleType "busy" the result is
        // <base>/rules/mobile/busy. appendPath encodes each value as a single segment, so a "/"
        // inside a value becomes %2F instead of starting a new segment.
        internal fun buildRuleUri(lineOrderType: String, diversionRuleType: String): Uri {
            val uriBuilder = diversionApiUri.buildUpon()
                .appendPath("rules")
            uriBuilder.appendPath(lineOrderType)
            uriBuilder.appendPath(diversionRuleType)
            return uriBuilder.build()
        }

        // A null lineOrderType gives <base>/rules, which fetchDefaultDiversion and
        // updateDiversionRule use. A non-null value adds exactly one more segment.
        internal fun buildRulesUri(lineOrderType: String?): Uri {
            val uriBuilder = diversionApiUri.buildUpon()
                .appendPath("rules")
            if (lineOrderType != null) {
                uriBuilder.appendPath(lineOrderType)
            }
            return uriBuilder.build()
        }

        // The number travels in the query string, not in the request body. appendQueryParameter
        // encodes it, so "+49 12" is sent as %2B49%2012.
        internal fun buildPhoneNumberUri(phoneNumber: String): Uri {
            return diversionApiUri.buildUpon()
                .appendQueryParameter("phoneNumber", phoneNumber)
                .appendQueryParameter("activityScoped", java.lang.Boolean.TRUE.toString())
                .build()
        }
    }

    /**
     * Resumes with an empty string when the response is null or has no "diversion-number" key. The
     * error listener resumes with null, so a caller of getDiversionNumber can tell "no number"
     * ("") apart from a failed request (null).
     */
    private class JsonNumberResponseListener(private val continuation: Continuation<String?>) : Response.Listener<JSONObject> {

        internal fun handleResponse(response: JSONObject?) {
            val number = if (response != null && response.has("diversion-number")) {
                response.getString("diversion-number")
            } else {
                ""
            }

            continuation.resume(number)
        }

        override fun onResponse(response: JSONObject) {
            handleResponse(response)
        }
    }

    /**
     * The response body is ignored: any successful response makes updateDiversionRule return true.
     */
    private class BooleanResultListener(private val continuation: Continuation<Boolean>) : Response.Listener<String> {

        internal fun handleResponse(response: String) {
            continuation.resume(true)
        }

        override fun onResponse(response: String) {
            handleResponse(response)
        }
    }

    /**
     * A non-null VolleyError, which covers HTTP error statuses and timeouts, makes
     * updateDiversionRule return false.
     */
    private class BooleanErrorListener(private val continuation: Continuation<Boolean>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            if (error != null) {
                continuation.resume(false)
            }
        }
    }

    /**
     * Passes the raw response body of the DELETE back unchanged as the result of deleteRule.
     */
    private class StringResponseListener(private val continuation: Continuation<String?>) : Response.Listener<String> {

        internal fun handleResponse(response: String?) {
            if (response != null) {
                continuation.resume(response)
            }
        }

        override fun onResponse(response: String) {
            handleResponse(response)
        }
    }

    /**
     * Null tells the caller of deleteRule that the request failed.
     */
    private class StringErrorListener(private val continuation: Continuation<String?>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            if (error != null) {
                continuation.resume(null)
            }
        }
    }

    private class JsonNumberErrorListener(private val continuation: Continuation<String?>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            if (error != null) {
                continuation.resume(null)
            }
        }
    }

    /**
     * Completes fetchDiversionRule with the Diversion that GsonRequest parsed from the response
     * body.
     */
    private class DiversionResponseListener(private val continuation: Continuation<Diversion?>) : Response.Listener<Diversion> {

        internal fun handleResponse(diversion: Diversion?) {
            if (diversion != null) {
                continuation.resume(diversion)
            }
        }

        override fun onResponse(response: Diversion) {
            handleResponse(response)
        }
    }

    /**
     * A failed fetchDiversionRule returns null, not an exception.
     */
    private class DiversionErrorListener(private val continuation: Continuation<Diversion?>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            if (error != null) {
                continuation.resume(null)
            }
        }
    }

    /**
     * The same pattern, used by fetchDefaultDiversion.
     */
    private class DiversionRuleResponseListener(private val continuation: Continuation<Diversion?>) : Response.Listener<Diversion> {

        internal fun handleResponse(diversion: Diversion?) {
            if (diversion != null) {
                continuation.resume(diversion)
            }
        }

        override fun onResponse(response: Diversion) {
            handleResponse(response)
        }
    }

    /**
     * A failed fetchDefaultDiversion also returns null rather than throwing.
     */
    private class DiversionRuleErrorListener(private val continuation: Continuation<Diversion?>) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
            if (error != null) {
                continuation.resume(null)
            }
        }
    }

    /**
     * Nothing is sent until subscription, and each new subscriber sends another POST. The body is
     * an empty JSON object because the number goes in the query. The Observable emits at most one
     * item.
     */
    fun postDiversionNumber(phoneNumber: String): Observable<String> {
        return Observable.create { emitter ->
            val url = urls.buildPhoneNumberUri(phoneNumber).toString()
            val requestBody = JSONObject()
            val request = JsonRequest3(Request.Method.POST, url, requestBody,
                Response.Listener<JSONObject> { handlePhoneNumberResponse(emitter, it) },
                Response.ErrorListener { handlePhoneNumberError(emitter, it) }).apply { retryPolicy = createRetryPolicy() }
            requestQueue.add(request)
        }
    }

    /**
     * onComplete runs even when no number was found, so a subscriber may see completion with no
     * item.
     */
    private fun handlePhoneNumberResponse(emitter: ObservableEmitter<String>, jsonObject: JSONObject?) {
        if (jsonObject != null && jsonObject.has("diversion-number")) {
            emitter.onNext(jsonObject.getString("diversion-number"))
        }
        emitter.onComplete()
    }

    /**
     * Forwards the VolleyError itself, so subscribers can inspect its network response.
     */
    private fun handlePhoneNumberError(emitter: ObservableEmitter<String>, error: VolleyError?) {
        if (error != null) {
            emitter.onError(error)
        }
    }

    /**
     * Sends a GET to the bare base URI and emits the current diversion number, if the response has
     * one.
     */
    fun fetchDiversionNumber(): Observable<String> {
        return Observable.create { emitter ->
            val url = urls.diversionApiUri.toString()
            // Guards the case where ContactsUris yields no base URI; the Observable then fails
            // without sending anything.
            if (!TextUtils.isEmpty(url)) {
                val request = JsonRequest3(Request.Method.GET, url, null,
                    Response.Listener<JSONObject> { handleDiversionResponse(emitter, it) },
                    Response.ErrorListener { handleDiversionError(emitter, it) }).apply { retryPolicy = createRetryPolicy() }
                requestQueue.add(request)
            } else {
                // tryOnError drops the error if the subscriber has already disposed, instead of
                // passing it to RxJava's global error handler.
                emitter.tryOnError(Throwable("request url is empty"))
            }
        }
    }

    /**
     * This handler, like handleClearDiversionResponse, treats a missing key as "no value" and
     * still completes.
     */
    private fun handleDiversionResponse(emitter: ObservableEmitter<String>, jsonObject: JSONObject?) {
        if (jsonObject != null && jsonObject.has("diversion-number")) {
            emitter.onNext(jsonObject.getString("diversion-number"))
        }
        emitter.onComplete()
    }

    private fun handleDiversionError(emitter: ObservableEmitter<String>, error: VolleyError?) {
        if (error != null) {
            emitter.onError(error)
        }
    }

    /**
     * Sends a DELETE to the base URI with an empty JSON body. It emits a number only if the
     * server's reply still contains "diversion-number".
     */
    fun clearDiversionNumber(): Observable<String> {
        return Observable.create { emitter ->
            val url = urls.diversionApiUri.toString()
            if (!TextUtils.isEmpty(url)) {
                val requestBody = JSONObject()
                val request = JsonRequest3(Request.Method.DELETE, url, requestBody,
                    Response.Listener<JSONObject> { handleClearDiversionResponse(emitter, it) },
                    Response.ErrorListener { handleClearDiversionError(emitter, it) }).apply { retryPolicy = createRetryPolicy() }
                requestQueue.add(request)
            } else {
                // This has the same empty-URI guard as fetchDiversionNumber, so the Observable
                // fails without sending a request.
                emitter.tryOnError(Throwable("Request url is empty"))
            }
        }
    }

    private fun handleClearDiversionResponse(emitter: ObservableEmitter<String>, jsonObject: JSONObject?) {
        if (jsonObject != null && jsonObject.has("diversion-number")) {
            emitter.onNext(jsonObject.getString("diversion-number"))
        }
        emitter.onComplete()
    }

    private fun handleClearDiversionError(emitter: ObservableEmitter<String>, error: VolleyError?) {
        if (error != null) {
            emitter.onError(error)
        }
    }

    /**
     * Allows 30 s, i.e. 30000 ms, per attempt with zero retries, so each request is tried exactly
     * once and the backoff multiplier of 1 never applies. A new policy is made per request because
     * DefaultRetryPolicy keeps a per-request retry count and timeout.
     */
    private fun createRetryPolicy(): RetryPolicy {
        val timeoutMs = TimeUnit.SECONDS.toMillis(30).toInt()
        val maxNumRetries = 0
        val backoffMultiplier = 1f
        return DefaultRetryPolicy(timeoutMs, maxNumRetries, backoffMultiplier)
    }

    /**
     * Returns true on any successful response and false when the body is empty or the request
     * fails. A null lineOrderType sends the PUT to <base>/rules, a non-null one to
     * <base>/rules/{lineOrderType}.
     */
    suspend fun updateDiversionRule(lineOrderType: String?, diversion: Diversion): Boolean {
        return suspendCoroutine { continuation ->
            val requestBody = diversion.toJson(true)
            // Stops before any network call when serialization gives an empty body. The early
            // return keeps the request from being queued after the continuation has already
            // resumed.
            if (TextUtils.isEmpty(requestBody)) {
                continuation.resume(false)
                return@suspendCoroutine
            }
            val url = urls.buildRulesUri(lineOrderType).toString()
            val request = TextRequest(Request.Method.PUT, url, requestBody,
                null, BooleanResultListener(continuation), BooleanErrorListener(continuation))
            request.retryPolicy = createRetryPolicy()
            requestQueue.add(request)
        }
    }

    /**
     * Returns the server's response text on success and null on failure; the rule is named by
     * path, as <base>/rules/{lineOrderType}/{rule}.
     */
    suspend fun deleteRule(lineOrderType: String, rule: String): String? {
        return suspendCoroutine { continuation ->
            val url = urls.buildRuleUri(lineOrderType, rule).toString()
            val request = TextRequest(Request.Method.DELETE, url,
                StringResponseListener(continuation), StringErrorListener(continuation))
            request.retryPolicy = createRetryPolicy()
            requestQueue.add(request)
        }
    }

    /**
     * This is the suspend counterpart of fetchDiversionNumber. An empty URI gives null, the same
     * result as a failed request, and an absent number gives "".
     */
    suspend fun getDiversionNumber(): String? {
        return suspendCoroutine { continuation ->
            val url = urls.diversionApiUri.toString()
            if (!TextUtils.isEmpty(url)) {
                val request = JsonRequest3(Request.Method.GET, url, null,
                    JsonNumberResponseListener(continuation), JsonNumberErrorListener(continuation))
                request.retryPolicy = createRetryPolicy()
                requestQueue.add(request)
            } else {
                continuation.resume(null)
            }
        }
    }

    /**
     * Reads the rule for one line order type from <base>/rules/{lineOrderType} and returns null if
     * the request fails.
     */
    suspend fun fetchDiversionRule(lineOrderType: String): Diversion? {
        return suspendCoroutine { continuation ->
            val url = urls.buildRulesUri(lineOrderType).toString()
            val request = GsonRequest(Request.Method.GET, url, Diversion::class.java,
                DiversionResponseListener(continuation), DiversionErrorListener(continuation))
            request.retryPolicy = createRetryPolicy()
            requestQueue.add(request)
        }
    }

    /**
     * Reads the rule set with no line order type from <base>/rules, using its own listener pair,
     * and returns null on failure.
     */
    suspend fun fetchDefaultDiversion(): Diversion? {
        return suspendCoroutine { continuation ->
            val url = urls.buildRulesUri(null).toString()
            val request = GsonRequest(Request.Method.GET, url, Diversion::class.java,
                DiversionRuleResponseListener(continuation), DiversionRuleErrorListener(continuation))
            request.retryPolicy = createRetryPolicy()
            requestQueue.add(request)
        }
    }
}
