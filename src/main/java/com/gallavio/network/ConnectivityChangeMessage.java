package com.gallavio.network;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted on the event bus each time the network status is dispatched.
 */
public class ConnectivityChangeMessage extends BusMessage {

    private final NetworkStatus networkStatus;

    public ConnectivityChangeMessage(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
