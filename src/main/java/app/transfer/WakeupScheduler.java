package app.transfer;

import com.gallavio.network.NetworkStatus;

/**
 * Asks to be woken up when the device gets onto a network of the given kind.
 */
public interface WakeupScheduler {
    void scheduleWakeup(NetworkStatus networkStatus);
}
