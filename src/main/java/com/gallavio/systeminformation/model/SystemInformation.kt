/*
 * Gson-mapped system information whose settings arrive as raw strings. Getters expose them and
 * parse them again on every read. Numeric settings fall back to -1 when missing or unparseable,
 * flags fall back to false, and the version is cut at its first dash.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.concurrent.TimeUnit

class SystemInformation : Serializable {

    companion object {
        /**
         * Returned by sapiVersion when the raw version is null or empty, so that getter never
         * actually yields null.
         */
        const val SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN"
    }

    @SerializedName("subscription.disable-upgrade.plan-names")
    private var rawDisableUpgradePlans: String? = null

    @SerializedName("folders.move-updates-limit")
    private var rawFoldersMoveUpdatesLimit: String? = null

    @SerializedName("folders.softdelete-updates-limit")
    private var rawFoldersSoftDeleteUpdatesLimit: String? = null

    @SerializedName("trash.cleanup.items-expire-time-in-minutes")
    private var rawTrashExpireTimeInMinutes: String? = null

    /**
     * Minutes before trash items expire, or -1 when absent or not a whole number; catching
     * Throwable covers the NumberFormatException from toLong.
     */
    private val trashExpireTimeInMinutes: Long
        get() {
            return try {
                rawTrashExpireTimeInMinutes?.toLong() ?: -1
            } catch (ex: Throwable) {
                -1
            }
        }

    val disabledUpgradePlans: List<String>
        get() {
            // Splits on commas without trimming, so "a, b" yields "a" and " b", and an empty
            // string yields one empty entry.
            return rawDisableUpgradePlans?.split(',') ?: emptyList()
        }

    val foldersMoveUpdatesLimit: Long
        get() {
            return try {
                rawFoldersMoveUpdatesLimit?.toLong() ?: -1
            } catch (ex: Throwable) {
                -1
            }
        }

    val foldersSoftDeleteUpdatesLimit: Long
        get() {
            return try {
                rawFoldersSoftDeleteUpdatesLimit?.toLong() ?: -1
            } catch (ex: Throwable) {
                -1
            }
        }

    @SerializedName("sapiversion")
    private var rawSapiVersion: String? = null

    val sapiVersion: String?
        get() {
            return if (rawSapiVersion.isNullOrEmpty()) {
                SAPI_VERSION_UNKNOWN
            } else {
                val dashIndex = rawSapiVersion!!.indexOf("-")
                return if (dashIndex >= 0) {
                    // Keeps only the part before the first dash, e.g. "2.5-beta" becomes "2.5".
                    rawSapiVersion!!.substring(0, dashIndex)
                } else {
                    rawSapiVersion
                }
            }
        }

    val trashExpireTimeInDays: Long
        get() {
            // Division truncates toward zero: 2880 minutes gives 2 days, 1439 gives 0, and the -1
            // fallback also gives 0.
            return TimeUnit.MINUTES.toDays(trashExpireTimeInMinutes)
        }

    @SerializedName("email-mandatory-for-sapi-and-syncml.enabled")
    private var rawMandatoryEmail: String? = null

    val isMandatoryEmail: Boolean
        get() {
            // True only when the raw text equals "true", ignoring case; any other text or null
            // gives false.
            return rawMandatoryEmail?.toBoolean() ?: false
        }

    @SerializedName("logininfo")
    var loginInfo: LoginInfo = LoginInfo()

    @SerializedName("sapi.upload.endpoint")
    var uploadUrl: String? = null

    @SerializedName("sapi.upload.max-size-in-mb")
    private var rawUploadMaxFileSizeInMb: String? = null

    val uploadMaxFileSizeInMb: Long
        get() {
            return try {
                rawUploadMaxFileSizeInMb?.toLong() ?: -1
            } catch (ex: Throwable) {
                -1
            }
        }

    @SerializedName("unique-country-code")
    var singleCountryCode: String? = null

    val isSingleCountryCode: Boolean
        get() {
            // False for both a null and an empty country code.
            return singleCountryCode?.isNotEmpty() ?: false
        }

    @SerializedName("features")
    var features: List<String> = listOf()

}
