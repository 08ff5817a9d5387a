package com.gallavio.battery

import io.reactivex.Observable

/**
 * Battery level and battery saver state of the device, read by transfers to pause on low battery.
 */
interface BatteryLevelControllerI {

    enum class BatteryStatus {
        OK, LOW, CHARGING
    }

    enum class BatterySaverStatus {
        ON, OFF
    }

    val batteryStatus: BatteryStatus

    val batteryStatusObservable: Observable<BatteryStatus>

    val batterySaverStatus: BatterySaverStatus

    val batterySaverStatusObservable: Observable<BatterySaverStatus>
}
