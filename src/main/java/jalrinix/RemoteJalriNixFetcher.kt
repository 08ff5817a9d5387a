/*
 * Downloads a JSON hint from url and emits it only if it is active, its trigger type is enabled in
 * the round-robin handler, and it differs from the copy stored under KEY_HINT. The emitted hint
 * then replaces that stored copy, so the same hint is not emitted again until its type or dates
 * change. An empty url, an HTTP failure, a parse failure or any failing filter all give an empty
 * Maybe.
 */
package jalrinix

import app.store.StoreHolder
import com.gallavio.client.controller.NotificationTriggerFactory
import com.gallavio.client.controller.RoundRobinNativeNotificationHandler
import com.gallavio.jalrinix.model.JalriNix
import com.gallavio.jalrinix.model.RemoteJalriNix
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.Log
import com.gallavio.util.toMaybe
import com.gallavio.util.toNullable
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Maybe
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RemoteJalriNixFetcher(
    private val httpClient: OkHttpClient,
    private val url: String,
    private val roundRobinNativeNotificationHandler: RoundRobinNativeNotificationHandler,
    private val store: StoreHolder
) {

    companion object {
        private const val KEY_HINT = "JalriNixRepository_STORE_KEY1"
    }

    private val logTag = "RemoteJalriNixHelper"

    fun retrieveJalriNix(): Maybe<JalriNix> =
        if (url.isEmpty()) {
            Log.info(logTag) { "Remote feature hint url is empty" }
            Maybe.empty()
        } else {
            // saveHint runs only when a hint passes every filter, so rejected hints never change
            // the stored copy.
            fetchRemoteHint()
                .filter { it.feature != null }
                .map { it.feature!! }
                .filter { it.isActive && isTriggerAllowed(it.featureType) }
                .filter { hasChanged(it) }
                .doOnSuccess { saveHint(it) }
        }

    private fun loadStoredHint(): JalriNix? =
        store.store.getOptional(KEY_HINT, JalriNix::class.java).toNullable()

    /**
     * Only the type, start date and end date are compared, so changes to other fields do not count
     * as a change.
     */
    private fun hasChanged(hint: JalriNix): Boolean =
        loadStoredHint().let {
            it == null
                    || it.featureType != hint.featureType
                    || it.startDate != hint.startDate
                    || it.endDate != hint.endDate
        }

    /**
     * A blocking call, made on whatever thread subscribes. The no-cache header asks for a fresh
     * response.
     */
    private fun executeRequest(): Response =
        FirebasePerfOkHttpClient.execute(
            httpClient.newCall(
                Request.Builder()
                    .url(url)
                    .addHeader("Cache-Control", "no-cache")
                    .build()
            )
        )

    /**
     * Unsuccessful responses are closed before being filtered out. onErrorComplete turns any
     * network or parsing exception into an empty result.
     */
    private fun fetchRemoteHint(): Maybe<RemoteJalriNix> =
        Maybe.fromCallable { executeRequest() }
            .filter { it.isSuccessful.also { ok -> if (!ok) it.close() } }
            .map { it.body() }
            .flatMap { response ->
                JsonParserImpl.createDefault()
                    .fromJson(response.string(), RemoteJalriNix::class.java)
                    .toMaybe()
            }
            .onErrorComplete()

    /**
     * A null type is never allowed.
     */
    private fun isTriggerAllowed(type: NotificationTriggerFactory.Type?): Boolean =
        type != null && roundRobinNativeNotificationHandler.isEnabled(type)

    private fun saveHint(hint: JalriNix) {
        Log.debug(logTag) { "Storing remote feature hint: ${hint.featureType}" }
        store.put(KEY_HINT, hint)
    }
}
