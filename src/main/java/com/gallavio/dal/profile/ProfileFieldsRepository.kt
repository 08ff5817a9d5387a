package com.gallavio.dal.profile

import com.gallavio.client.controller.ServerCaps
import com.gallavio.profile.model.Field
import com.gallavio.util.Log
import app.store.Store
import profile.repository.ProfileRepository
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import functional.Supplier
import java.io.Serializable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers
import common.Optional

/**
 * Repository implementation for managing user profile fields.
 *
 * Provides reactive operations for retrieving profile fields with caching based on
 * a configurable Time To Live (TTL). The cache is refreshed from the remote source
 * when it has expired, while previously fetched profile fields are read locally.
 *
 * This implementation handles both local storage operations and remote profile
 * field retrieval, accounting for server capabilities. It supports the case where
 * the profile fields API is not available.
 *
 * @property profileClient Repository client for fetching profile fields from remote server
 * @property serverCapsProvider Provider for server capabilities and supported features
 * @property store Persistent storage for caching profile fields data locally
 * @property cacheDurationMillis Duration in milliseconds for which cached data remains valid
 * @property currentTimeProvider Provider for current system time
 */
class ProfileFieldsRepository @JvmOverloads constructor(
    private val profileClient: ProfileRepository,
    private val serverCapsProvider: Supplier<ServerCaps>,
    private val store: Store,
    private val cacheDurationMillis: Long = CACHE_TTL_MILLIS,
    private val currentTimeProvider: Supplier<Long> = Supplier { System.currentTimeMillis() },
) : ProfileFieldsSource {

    /**
     * Reads cached profile fields from persistent storage.
     *
     * @return List of cached profile fields, or empty list if no cache exists
     */
    private fun readCachedFields(): List<Field> {
        // A missing entry yields an empty list, which getEditableState turns into UNKNOWN.
        val profileFields =
            store.getOrDefault(
                CACHED_PROFILE_FIELDS_KEY,
                ProfileFields::class.java,
                ProfileFields.createEmpty(),
            )
        return profileFields.fields
    }

    private fun readSupportedFlag(): Optional<Boolean> {
        return store.getOptional(CACHED_PROFILE_FIELDS_SUPPORTED_KEY, Boolean::class.java)
    }

    /**
     * Reads cached last cached update for profile fields.
     *
     * @return Maybe that emits profile fields cache last cached update
     */
    private fun readLastUpdate(): Maybe<Long> {
        return store.getAsync(CACHED_PROFILE_FIELDS_LAST_UPDATE_KEY, Long::class.java)
    }

    private fun fetchProfileFields(): Completable {
        // Fetch profile fields from remote source
        return Maybe.just(1)
            .flatMap {
                // Server caps are read when the chain runs, not when the repository is built.
                if (serverCapsProvider.get().isSupported(ServerCaps.Feature.PROFILE_FIELDS_API)) {
                    profileClient.listProfileFields().map { fields ->
                        ProfileFields(fields)
                    }.toMaybe()
                } else {
                    Log.debug(TAG) { "Profile fields API not supported by the server" }
                    // Fields and last-update time are not written on this path, so it does not
                    // reset the TTL.
                    saveSupportedFlag(false)
                    Maybe.empty()
                }
            }
            .doOnError { exception ->
                Log.error(TAG, { "Failed to refresh profile fields" }, exception)
            }
            .onErrorComplete()
            .flatMapCompletable {
                saveInCache(it)
            }
    }

    /**
     * Checks if the cached profile fields have exceeded their TTL and need refresh.
     */
    private fun isCacheExpired(): Single<Boolean> {
        // No stored timestamp counts as expired, so the first refresh always fetches.
        return readLastUpdate()
            .flatMap { lastUpdate ->
                val difference = lastUpdate + cacheDurationMillis
                val result = difference < currentTimeProvider.get()
                Maybe.just(result)
            }
            .toSingle(true)
    }

    private fun saveInCache(fields: ProfileFields): Completable {
        return Completable
            .fromAction {
                Log.info(TAG) { "Refreshing cached profile fields" }
                // Store refreshed fields in cache
                store.put(CACHED_PROFILE_FIELDS_KEY, fields)
                // The TTL counts from when the fetched data was stored, not from when the request
                // started.
                store.put(CACHED_PROFILE_FIELDS_LAST_UPDATE_KEY, currentTimeProvider.get())
                // A successful fetch turns an earlier false flag back to true.
                saveSupportedFlag(true)
            }
    }

    private fun saveSupportedFlag(value: Boolean) {
        store.put(CACHED_PROFILE_FIELDS_SUPPORTED_KEY, value)
    }

    private fun toEditableState(editable: Boolean): EditableState =
        when {
            editable -> EditableState.EDITABLE
            else -> EditableState.UNEDITABLE
        }

    override fun getEditableState(): EditableState {
        val supportedOptional = readSupportedFlag()

        // Absent until a refresh has finished with either outcome.
        if (supportedOptional.isPresent()) {
            if (supportedOptional.get()) {
                // Editability of the whole profile follows the email field alone.
                val editableField = readCachedFields()
                    .firstOrNull { field ->
                        field.name == PROFILE_FIELD_EMAIL
                    }

                return editableField?.let { field ->
                    toEditableState(field.editable)
                } ?: run {
                    // Supported, but the email field is not in the cache.
                    EditableState.UNKNOWN
                }
            } else {
                return EditableState.NOT_SUPPORTED
            }
        } else {
            return EditableState.UNKNOWN
        }
    }

    override fun refresh() {
        // Returns nothing to the caller; the outcome shows only through later getEditableState
        // reads.
        isCacheExpired().flatMapCompletable { isCacheExpired ->
            if (isCacheExpired) {
                Log.debug(TAG) { "Refreshing profile fields from remote" }
                fetchProfileFields()
            } else {
                Completable.complete()
            }
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Wrapper for profile fields cache storage.
     *
     * @property fields List of profile fields to be stored in the cache
     * @see Serializable for persistent storage compatibility
     */
    internal data class ProfileFields(
        val fields: List<Field>,
    ) : Serializable {

        companion object {

            fun createEmpty(): ProfileFields {
                return ProfileFields(emptyList())
            }
        }
    }

    private companion object {

        const val TAG = "ProfileFieldsRepository"

        /**
         * 24 h is 86,400,000 ms, the default TTL.
         */
        val CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(24)

        const val CACHED_PROFILE_FIELDS_KEY = "profile_fields"
        /**
         * Derived keys are "profile_fields_last_update" and "profile_fields_supported".
         */
        const val CACHED_PROFILE_FIELDS_LAST_UPDATE_KEY = "${CACHED_PROFILE_FIELDS_KEY}_last_update"
        const val CACHED_PROFILE_FIELDS_SUPPORTED_KEY = "${CACHED_PROFILE_FIELDS_KEY}_supported"

        const val PROFILE_FIELD_EMAIL = "email"
    }
}
