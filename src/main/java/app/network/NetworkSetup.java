/*
 * Publishes the roaming constraint for transfers from one shared instance. setup() pushes the
 * value read from the configuration, then subscribes to configuration change messages. Each
 * message of type 5 makes it read the configuration again and push the result. Subscribers of
 * getConstraint get the latest value and then only changes; before setup() runs, the stream holds
 * no value.
 */
package app.network;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The user's roaming saver setting as the roaming constraint of transfers: status 2 forbids
 * connections while roaming.
 */
public class NetworkSetup implements BusListener {

    /**
     * Created lazily in getInstance; the method is synchronized, so two threads calling it first
     * still share one instance.
     */
    private static NetworkSetup instance;

    private final BehaviorSubject<RoamingConstraint> constraint = BehaviorSubject.create();

    public static synchronized NetworkSetup getInstance() {
        if (instance == null) {
            instance = new NetworkSetup();
        }
        return instance;
    }

    /**
     * Publishes the current constraint and follows roaming saver changes.
     */
    public void setup() {
        // Pushed before subscribing, so subscribers get a value even if no change message ever
        // arrives.
        constraint.onNext(currentConstraint());
        GlobalEventBus.subscribe(Configuration.ConfigurationChangeMessage.class, this);
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Messages of any other type leave the constraint as it is.
        if (((Configuration.ConfigurationChangeMessage) message).getMessageType() == 5) {
            constraint.onNext(currentConstraint());
        }
    }

    private RoamingConstraint currentConstraint() {
        // Status 2 gives OFF; every other status, such as 0 or 1, gives ON.
        return Controller.getInstance().getConfiguration().getRoamingSaverStatus() == 2
                ? RoamingConstraint.OFF : RoamingConstraint.ON;
    }

    public Observable<RoamingConstraint> getConstraint() {
        // A read that gives the same constraint again, for example ON after ON, is not passed on.
        return constraint.distinctUntilChanged();
    }
}
