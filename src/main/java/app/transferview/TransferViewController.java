/*
 * Gives TransferViewModel concrete types: ItemInfo queue items, TransferItemInfoData metadata and
 * UploadState as view state. A single constructor forwards fifteen arguments to the base unchanged
 * and in order. The exceptions are the force-upload Supplier, which becomes a method reference,
 * and the converter, which is wrapped in a casting lambda.
 */
package app.transferview;

import functional.Supplier;
import functions.ValueMapper;
import app.transfer.ItemMapper;
import app.transfer.ItemSupplier;
import app.transfer.ObjectSource;
import app.transfer.TransferItemInfoData;
import app.transfer.TransferPendingInfo;
import app.transfer.TransferState;
import app.transfer.TransferViewModel;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferViewIntent;

import io.reactivex.Observable;

/**
 * Binds TransferViewModel to ItemInfo queue items, TransferItemInfoData metadata and UploadState view
 * state; the base class does all the work.
 */
public class TransferViewController extends TransferViewModel<ItemInfo, TransferItemInfoData, UploadState> {
    /**
     * remoteBlockingStatusSource and activationSource are both Observable<Boolean>, so swapping
     * them still compiles, and the order the base expects must be kept. forceUploadFlag::get asks
     * the supplier afresh each time the base reads it. The lambda casts the state to
     * TransferState<TransferItemInfoData> for converter, and at runtime that cast checks only the
     * TransferState class.
     */
    public TransferViewController(ItemSupplier<ItemInfo> transferQueueManager, ItemMapper<ItemInfo, TransferItemInfoData> metadataSource, Observable<TransferEvent<ItemInfo>> transferEventsSource, Observable<TransferPendingInfo<ItemInfo>> transferPendingSource, Observable<NetworkStatus> networkStatusSource, Observable<NetworkConstraint> networkConstraintSource, Observable<RoamingConstraint> roamingConstraintSource, Observable<TransferControlStatus> transferControlStatusSource, Observable<Boolean> remoteBlockingStatusSource, Observable<BatteryLevelControllerI.BatteryStatus> batteryStatusSource, Observable<Boolean> activationSource, Supplier<Boolean> forceUploadFlag, ValueMapper<? super TransferState<TransferItemInfoData>, ? extends UploadState> converter, Observable<TransferViewIntent> intentsSource, ObjectSource intentHandlerFactory) {
        super(transferQueueManager, metadataSource, transferEventsSource, transferPendingSource, networkStatusSource, networkConstraintSource, roamingConstraintSource, transferControlStatusSource, remoteBlockingStatusSource, batteryStatusSource, activationSource, forceUploadFlag::get, s -> converter.invoke((TransferState<TransferItemInfoData>) s), intentsSource, intentHandlerFactory);
    }
}
