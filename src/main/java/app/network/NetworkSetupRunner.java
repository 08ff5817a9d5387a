/*
 * Publishes the network constraint for transfers through a BehaviorSubject. run() pushes the value
 * from the configuration and subscribes to configuration change messages; each message of type 6
 * reads the configuration again and pushes the result. getNetworkConstraint can also be called
 * directly for a one-off read without the stream. getConstraint replays the latest value and then
 * passes on only changes.
 */
package app.network;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The user's bandwidth saver setting as the network constraint of transfers: 0 any network,
 * 1 Wi-Fi only, 2 Wi-Fi only for large items.
 */
public class NetworkSetupRunner implements BusListener {

    /**
     * Only getInstance stores an instance here; create() on its own builds a separate object each
     * time.
     */
    private static NetworkSetupRunner instance;

    private final BehaviorSubject<NetworkConstraint> constraint = BehaviorSubject.create();

    public static synchronized NetworkSetupRunner getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    /**
     * Returns a new, unsubscribed instance on every call; its stream stays empty until its own
     * run() is called.
     */
    public static NetworkSetupRunner create() {
        return new NetworkSetupRunner();
    }

    /**
     * Publishes the current constraint and follows bandwidth saver changes.
     */
    public void run() {
        constraint.onNext(getNetworkConstraint());
        GlobalEventBus.subscribe(Configuration.ConfigurationChangeMessage.class, this);
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Messages of every other type are ignored.
        if (((Configuration.ConfigurationChangeMessage) message).getMessageType() == 6) {
            constraint.onNext(getNetworkConstraint());
        }
    }

    public NetworkConstraint getNetworkConstraint() {
        // Status 1 maps to WIFI_ONLY and 2 to WIFI_ONLY_LARGE_ITEMS. Any other value, such as 0 or
        // 7, falls through to ANY.
        switch (Controller.getInstance().getConfiguration().getBandwidthSaverStatus()) {
            case 1:
                return NetworkConstraint.WIFI_ONLY;
            case 2:
                return NetworkConstraint.WIFI_ONLY_LARGE_ITEMS;
            default:
                return NetworkConstraint.ANY;
        }
    }

    public Observable<NetworkConstraint> getConstraint() {
        // Repeats are dropped, so two reads of status 1 in a row give a single WIFI_ONLY.
        return constraint.distinctUntilChanged();
    }
}
