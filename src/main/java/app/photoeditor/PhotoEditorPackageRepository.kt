/*
 * Fetches custom photo editor packages as JSON over HTTP and caches them in a store under a fixed
 * key. A refresh saves each package set it gets to the store. When the URL is empty, that set is
 * an empty list. Reads return the cached set, or an empty list when nothing is cached.
 */
package app.photoeditor

import com.gallavio.json.JsonParserImpl
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import app.store.StoreHolder

import io.reactivex.Maybe

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

class PhotoEditorPackageRepository(private val store: StoreHolder, private val httpClient: OkHttpClient, private val url: String) {
    private fun getStoredCustomPackages() = store.store.getAsync(PACKAGES_STORE_KEY, CustomPhotoEditorPackages::class.java)

    @Throws(IOException::class)
    private fun requestResponse() = FirebasePerfOkHttpClient.execute(
        httpClient.newCall(
            Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .build()
        )
    )

    // Completes empty on an unsuccessful response or any request or parsing error
    private fun fetchFromNetwork() = Maybe.fromCallable { requestResponse() }
        .filter {
            // An unsuccessful response is dropped by this filter and never reaches the body read,
            // so it has to be closed here.
            if (!it.isSuccessful) it.close()
            it.isSuccessful
        }
        .map { it.body() }
        .flatMap { RxUtils.toMaybe<CustomPhotoEditorPackages>(JsonParserImpl.createDefault().fromJson(it.string(), CustomPhotoEditorPackages::class.java)) }
        .filter { it.packages != null }
        .onErrorComplete()

    private fun saveToStore(packages: CustomPhotoEditorPackages) = store.put(PACKAGES_STORE_KEY, packages)

    /**
     * With an empty url, the empty list emitted here is saved by updateFromRemote and replaces any
     * cached packages.
     */
    private fun updateCustomPackages() = when {
        url.isNotEmpty() -> fetchFromNetwork()
        else -> {
            LogUtils.info(TAG) { "Custom photo editor packages url is empty" }
            Maybe.just(CustomPhotoEditorPackages(listOf()))
        }
    }

    /**
     * Emits the stored packages, or an empty package list when the store completes empty.
     */
    fun getCustomPackages() = getStoredCustomPackages()
        .defaultIfEmpty(CustomPhotoEditorPackages(listOf()))

    /**
     * Network and parse failures have already turned into an empty completion, so nothing is saved
     * and the cache keeps its previous packages.
     */
    fun updateFromRemote() = updateCustomPackages()
        .doOnSuccess {
            LogUtils.info(TAG) { "Custom photo editor packages retrieved" }
            saveToStore(it)
        }
        .doOnError { error -> LogUtils.error(TAG) { "Error retrieving custom photo editor packages" } }

    private companion object {
        private const val TAG = "PhotoEditorPackageRepository"
        private const val PACKAGES_STORE_KEY = "${TAG}_STORE_KEY1"
    }
}
