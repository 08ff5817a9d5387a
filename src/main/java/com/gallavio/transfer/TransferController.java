/*
 * Decides, from several reactive signals, when an upload run may begin, and starts the runner when
 * it may. start() merges two streams. combinedTransferState() re-runs canTransfer with the latest
 * value of eight inputs whenever any of them changes. wakeupStream() turns wakeup times into retry
 * signals while the source still has pending items. The merged booleans are throttled and
 * delivered on the Android main thread to onTransferAllowed, which starts the TransferRunner on
 * true. When no queued item fits the current network, canTransfer asks the WakeupScheduler to wake
 * on the other connection type.
 */
package com.gallavio.transfer;

import app.transfer.NextItemResolver;
import app.transfer.TransferRunner;
import app.transfer.TransferSource;
import app.transfer.UploadState;
import app.transfer.WakeupScheduler;

import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to various signals and validate if/when a transfer can be started
 */
public class TransferController {

    /**
     * All fields are final and set once, so everything canTransfer sees arrives through these
     * streams or through transferSource.
     */
    private final Observable<NetworkStatus> networkStatus;
    private final Observable<NetworkConstraint> networkConstraint;
    private final Observable<RoamingConstraint> roamingConstraint;
    private final TransferSource transferSource;
    private final TransferRunner transferRunner;
    private final WakeupScheduler wakeupScheduler;
    private final Observable<TransferControlStatus> transferControlStatus;
    private final Observable<Boolean> credentialsPending;
    private final Observable<BatteryStatus> batteryStatus;
    private final Observable<Boolean> enabled;
    /**
     * May be null; wakeupStream then contributes no signals, and only the combined state can start
     * a transfer.
     */
    private final Observable<Long> wakeupTimes;
    private final String logTag;

    public TransferController(Observable<NetworkStatus> networkStatus, Observable<NetworkConstraint> networkConstraint, Observable<RoamingConstraint> roamingConstraint, TransferSource transferSource, TransferRunner transferRunner, WakeupScheduler wakeupScheduler, Observable<TransferControlStatus> transferControlStatus, Observable<Boolean> credentialsPending, Observable<BatteryStatus> batteryStatus, Observable<Boolean> enabled, Observable<Long> wakeupTimes, String logTag) {
        this.networkStatus = networkStatus;
        this.networkConstraint = networkConstraint;
        this.roamingConstraint = roamingConstraint;
        this.transferSource = transferSource;
        this.transferRunner = transferRunner;
        this.wakeupScheduler = wakeupScheduler;
        this.transferControlStatus = transferControlStatus;
        this.credentialsPending = credentialsPending;
        this.batteryStatus = batteryStatus;
        this.enabled = enabled;
        this.wakeupTimes = wakeupTimes;
        this.logTag = logTag;
    }

    /**
     * Checks run in a fixed order and the first one that decides wins. Empty pending items or a
     * pending credentials check block the transfer. A pause-forced next item allows it at once,
     * skipping the Paused, roaming, battery and server-full checks. Example: on CONNECTED_ROAMING
     * with roaming OFF, a pause-forced next item still yields true, because that check comes
     * first.
     */
    private boolean canTransfer(NetworkStatus networkStatus, NetworkConstraint networkConstraint, RoamingConstraint roamingConstraint,
                                List<UploadState> pendingItems, TransferControlStatus transferControlStatus, Boolean credentialsPending,
                                BatteryStatus batteryStatus, Boolean batterySaverEnabled) {

        if (pendingItems.isEmpty()) {
            Log.debug(logTag, () -> noPendingMessage());
            return false;
        }

        if (credentialsPending) {
            Log.debug(logTag, () -> credentialsPendingMessage());
            return false;
        }

        // The item is resolved for the current network status and constraint; null means nothing
        // queued fits them, and that case is handled only after the roaming and battery checks.
        UploadState nextItem = NextItemResolver.forSource(transferSource).nextItem(networkStatus, networkConstraint);

        if (nextItem != null) {
            if (nextItem.isPauseForced()) {
                return true;
            }

            // Paused blocks only when a next item exists; with no item, control goes on to the
            // wakeup scheduling below.
            if (transferControlStatus == TransferControlStatus.Paused) {
                return false;
            }
        }

        if ((roamingConstraint == RoamingConstraint.OFF) &&
                (networkStatus == NetworkStatus.CONNECTED_ROAMING)) {
            Log.debug(logTag, () -> roamingBlockedMessage());
            return false;
        }

        // batterySaverEnabled receives the latest value of the enabled stream, because
        // combineLatest hands its sources to canTransfer by position.
        if ((batteryStatus == BatteryStatus.LOW) && (!batterySaverEnabled)) {
            Log.debug(logTag, () -> batteryLowMessage());
            return false;
        }

        if (nextItem == null) {
            Log.debug(logTag, () -> noNextItemMessage());
            // Wakes on the other connection type: CONNECTED_3G waits for CONNECTED_WIFI, and any
            // other status, including CONNECTED_WIFI, waits for CONNECTED_3G.
            NetworkStatus wakeupStatus = NetworkStatus.CONNECTED_3G.equals(networkStatus) ? NetworkStatus.CONNECTED_WIFI : NetworkStatus.CONNECTED_3G;
            Log.debug(logTag, () -> wakeupMessage(wakeupStatus, networkStatus));
            wakeupScheduler.scheduleWakeup(wakeupStatus);
            return false;
        }
        // Reached only with a next item that is not pause-forced: a full server blocks, and
        // otherwise the transfer may start.
        return nextItem.isServerFull() == false;
    }

    /**
     * Both streams feed one subscriber, so a wakeup can start a transfer even when none of the
     * combined inputs has changed.
     */
    private Observable<Boolean> transferSignals() {
        return Observable.merge(combinedTransferState(), wakeupStream());
    }

    private Observable<Boolean> combinedTransferState() {
        // combineLatest waits until all eight sources have emitted once, then calls canTransfer
        // with the newest value of each whenever any of them emits. distinctUntilChanged stops
        // repeated equal values from forcing a re-evaluation. The source order must match
        // canTransfer's parameter order.
        return Observable.combineLatest(
                networkStatus.distinctUntilChanged(), networkConstraint.distinctUntilChanged(),
                roamingConstraint.distinctUntilChanged(), pendingItems(),
                transferControlStatus.distinctUntilChanged(), credentialsPending.distinctUntilChanged(),
                batteryStatus.distinctUntilChanged(), enabled.distinctUntilChanged(),
                this::canTransfer);
    }

    /**
     * False does nothing here; this class never stops the runner, it only starts it.
     */
    private void onTransferAllowed(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            Log.debug(logTag, () -> startingMessage());
            transferRunner.start();
        }
    }

    /**
     * The argument is ignored; the signature only fits the Rx filter, and the answer comes from
     * the source at the moment the wakeup arrives.
     */
    private boolean hasPendingItem(Boolean aBoolean) throws Exception {
        return transferSource.hasPending();
    }

    /**
     * Runs as a side effect before the wakeup value is passed on toward onTransferAllowed.
     */
    private void refreshItems(Boolean aBoolean) throws Exception {
        transferSource.refresh();
    }

    private static String wakeupMessage(NetworkStatus wakeupStatus, NetworkStatus networkStatus) {
        return "Scheduling network wakeup with status: " +
                wakeupStatus + " (current status is " + networkStatus +")";
    }

    /**
     * Not de-duplicated here, unlike the other inputs, so each list the source emits re-runs
     * canTransfer.
     */
    private Observable<List<UploadState>> pendingItems() {
        return transferSource.observeAll();
    }

    /**
     * Wakeup times pass RxUtils.observeIncreasing and the identity predicate, then are dropped
     * when the source has nothing pending; values that remain trigger a refresh and reach
     * onTransferAllowed.
     */
    private Observable<Boolean> wakeupStream() {
        return wakeupTimes != null ?
                RxUtils.observeIncreasing(wakeupTimes.distinctUntilChanged())
                        .filter(RxUtils.IDENTITY_PREDICATE)
                        .filter(this::hasPendingItem)
                        .doOnNext(this::refreshItems)
                : Observable.empty();
    }

    /**
     * throttleLast passes only the newest value of each 200 ms window, so bursts of changes
     * collapse into one decision. An error is logged and, by Rx rules, ends the subscription. The
     * caller owns the returned Disposable and disposes it to stop listening.
     */
    public Disposable start() {
        return transferSignals()
                .throttleLast(200, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTransferAllowed, RxUtils.LOG_ERROR);
    }

    private static String startingMessage() {
        return "Starting transfer";
    }

    private static String noPendingMessage() {
        return "There are no pending transfers";
    }

    private static String credentialsPendingMessage() {
        return "Credentials check pending";
    }

    private static String roamingBlockedMessage() {
        return "Transfer blocked due to roaming constraint";
    }

    private static String batteryLowMessage() {
        return "Battery is low, transfer paused";
    }

    private static String noNextItemMessage() {
        return "There is no next item given the current network status and constraint";
    }

}
