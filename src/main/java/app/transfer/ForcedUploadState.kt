/*
 * Keeps a persisted "forced" flag for uploads in a Store under a fixed key, and clears that flag
 * by itself once the battery reports charging or OK. One shared instance is built on the first
 * obtain call. The init block subscribes to the battery status immediately, so the automatic
 * clearing starts with that first call.
 */
package app.transfer

import app.store.Store
import com.gallavio.battery.BatteryLevelControllerI
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class ForcedUploadState private constructor(
    private val store: Store,
    batteryLevelController: BatteryLevelControllerI
) {

    companion object {
        private const val FORCED_STORE_KEY = "forced_upload_store_key"

        @Volatile private var instance: ForcedUploadState? = null

        @JvmStatic
        fun obtain(store: Store, batteryLevelController: BatteryLevelControllerI): ForcedUploadState {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and later calls ignore their arguments and return the first instance.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val forcedUploadState = ForcedUploadState(store, batteryLevelController)
                    instance = forcedUploadState
                    forcedUploadState
                }
            }
        }
    }

    /**
     * The error fallback sits after the filter, so a battery stream error sends OK straight to the
     * consumer. The flag is then cleared once and the stream ends.
     */
    init {
        // Clears the forced state as soon as the battery is charging or OK.
        batteryLevelController.batteryStatusObservable
            .distinctUntilChanged()
            .filter(BatteryChargingFilter)
            .onErrorReturn(BatteryErrorFallback)
            .subscribe(object: Consumer<BatteryLevelControllerI.BatteryStatus> {
                override fun accept(t: BatteryLevelControllerI.BatteryStatus?) {
                    setForced(false)
                }
            })
    }

    /**
     * Whether the upload transfer should transfer the next item as "forced", even if the battery/network status.
     */
    fun isForced() = store.getOrDefault(FORCED_STORE_KEY, Boolean::class.java, false)

    /**
     * The forced status as observable.
     */
    fun forcedStatus() = store.observe(FORCED_STORE_KEY, Boolean::class.java, false)

    /**
     * Sets the forced state.
     */
    fun setForced(forced: Boolean) = store.put(FORCED_STORE_KEY, forced)

    object BatteryChargingFilter : Predicate<BatteryLevelControllerI.BatteryStatus> {
        override fun test(status: BatteryLevelControllerI.BatteryStatus): Boolean {
            // Any other status leaves the forced flag untouched.
            return status == BatteryLevelControllerI.BatteryStatus.CHARGING ||
                    status == BatteryLevelControllerI.BatteryStatus.OK
        }

    }
    object BatteryErrorFallback : Function<Throwable, BatteryLevelControllerI.BatteryStatus> {
        override fun apply(t: Throwable) = BatteryLevelControllerI.BatteryStatus.OK
    }
}
