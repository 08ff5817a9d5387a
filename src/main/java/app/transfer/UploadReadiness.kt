/*
 * Turns seven status streams into a one-shot interrupt signal for uploads. The static rule in
 * canUpload makes the decision, and CombineReadinessFunction adapts it to the seven-argument
 * combiner. readiness feeds the streams through it, keeps only true results, logs, and takes the
 * first one.
 */
package app.transfer

import com.gallavio.battery.BatteryLevelControllerI
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.transfer.TransferControlStatus
import com.gallavio.util.Log
import functional.Supplier
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function7
import io.reactivex.functions.Predicate

/**
 * Watches network, roaming, transfer control, credentials check, battery and forced state
 * of the upload transfer.
 *
 * [readiness] combines the latest values of these observables and emits once, as soon as
 * the upload transfer has to be interrupted.
 */
class UploadReadiness(
    private val networkStatus: Observable<NetworkStatus>,
    private val networkConstraint: Observable<NetworkConstraint>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val controlStatus: Observable<TransferControlStatus>,
    private val credentialsCheckPending: Observable<Boolean>,
    private val batteryStatus: Observable<BatteryLevelControllerI.BatteryStatus>,
    private val wasForced: Observable<Boolean>,
    private val logTag: String
) {

    object InterruptMessage : Supplier<String> {
        override fun get() = "Interrupt!"

    }
    /**
     * Lets only true combine results through, so states that allow uploading produce no emission.
     */
    object IsTrueFilter : Predicate<Boolean> {
        override fun test(it: Boolean): Boolean {
            return it
        }
    }

    companion object UploadReadinessFactory {
        private fun isLow(status: BatteryLevelControllerI.BatteryStatus) =
            BatteryLevelControllerI.BatteryStatus.LOW == status

        /**
         * Returns true when the upload transfer has to be interrupted.
         */
        fun canUpload(networkStatus: NetworkStatus,
                      networkConstraint: NetworkConstraint,
                      roamingConstraint: RoamingConstraint,
                      controlStatus: TransferControlStatus,
                      credentialsCheckPending: Boolean,
                      batteryStatus: BatteryLevelControllerI.BatteryStatus,
                      wasForced: Boolean): Boolean {
            // A pending credentials check interrupts regardless of network, battery or forced
            // state.
            if (credentialsCheckPending) {
                return true
            }
            val disconnected = networkStatus == NetworkStatus.DISCONNECTED
            // Example: CONNECTED_3G with WIFI_ONLY gives true, while CONNECTED_3G with any other
            // network constraint leaves this false.
            val wifiOnlyAndUs3g = networkStatus == NetworkStatus.CONNECTED_3G &&
                    networkConstraint == NetworkConstraint.WIFI_ONLY
            val roamingOffAndRoaming = networkStatus == NetworkStatus.CONNECTED_ROAMING &&
                    roamingConstraint == RoamingConstraint.OFF
            // Forcing overrides only low battery. With LOW and wasForced true, the battery term is
            // false, but a Paused control status or a disconnected network still interrupts. With
            // LOW and wasForced false, the result is true.
            return disconnected || wifiOnlyAndUs3g || roamingOffAndRoaming || controlStatus == TransferControlStatus.Paused || (isLow(batteryStatus) && !wasForced)
        }
    }

    object CombineReadinessFunction : Function7<NetworkStatus, NetworkConstraint, RoamingConstraint, TransferControlStatus, Boolean, BatteryLevelControllerI.BatteryStatus, Boolean, Boolean> {
        override fun apply(networkStatus: NetworkStatus,
                       networkConstraint: NetworkConstraint,
                       roamingConstraint: RoamingConstraint,
                       controlStatus: TransferControlStatus,
                       credentialsCheckPending: Boolean,
                       batteryStatus: BatteryLevelControllerI.BatteryStatus,
                       wasForced: Boolean): Boolean {
            return UploadReadinessFactory.canUpload(networkStatus, networkConstraint, roamingConstraint, controlStatus, credentialsCheckPending, batteryStatus, wasForced)
        }
    }

    fun readiness(): Maybe<Boolean> {
        // combineLatest emits only after each of the seven streams has emitted at least once, and
        // then on every change. distinctUntilChanged stops a repeated value on one stream from
        // recomputing. firstElement completes the Maybe with the first true and disposes the
        // sources; if the combined stream completes without a true, the Maybe completes empty.
        return Observable.combineLatest(networkStatus.distinctUntilChanged(),
                networkConstraint.distinctUntilChanged(),
                roamingConstraint.distinctUntilChanged(),
                controlStatus.distinctUntilChanged(),
                credentialsCheckPending.distinctUntilChanged(),
                batteryStatus.distinctUntilChanged(),
                wasForced.distinctUntilChanged(),
                CombineReadinessFunction)
            .filter(IsTrueFilter)
            .doOnNext(object: Consumer<Boolean> {
                override fun accept(t: Boolean?) {
                    // Runs at most once per subscription, since firstElement stops the stream
                    // after the first true.
                    Log.log(logTag, InterruptMessage)
                }
            })
            .firstElement()
    }
}
