package com.altarel.IMP.device;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * An autonomous provider of devices.
 */
public abstract class DeviceProvider implements Closeable {

    /**
     * An interface for a device provider listener.
     */
    public static interface DeviceProviderListener {
        /**
         * Called when a device is discovered.
         *
         * @param provider
         *            The discovering provider.
         * @param device
         *            The device.
         */
        public void onDeviceDiscovered(DeviceProvider provider, Device device);
    }

    /**
     * Guards only the listener field.
     */
    private final Object lock = new Object();

    private final Context context;

    private DeviceProviderListener listener;

    /**
     * Constructs a new device provider.
     *
     * @param context
     *            The application context.
     */
    public DeviceProvider(Context context) {
        // Stored as given; DeviceManager passes the application context.
        this.context = context;
    }

    /**
     * Returns the context.
     *
     * @return The context.
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Stops the device provider.
     *
     * @throws IOException
     *             if the provider could not be stopped.
     */
    @Override
    public void close() throws IOException {

    }

    /**
     * Notifies the provider's listener (if any) of the discovery of a device.
     *
     * @param device
     *            The device.
     */
    protected void notifyDeviceFound(Device device) {
        DeviceProviderListener listener;

        // The listener is read once under the lock and called outside it. A setListener(null) made
        // during the call does not stop a notification already under way.
        if ((listener = getListener()) != null) {
            listener.onDeviceDiscovered(this, device);
        }
    }

    /**
     * Sets the provider's listener.
     *
     * @param listener
     *            The listener.
     */
    public final void setListener(DeviceProviderListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Returns the provider's listener.
     *
     * @return The listener.
     */
    public final DeviceProviderListener getListener() {
        synchronized (lock) {
            return listener;
        }
    }

    /**
     * Starts the device provider. This method is called when the provider must start searching
     * for devices.
     */
    public void start() {

    }

    /**
     * Stops the device provider.
     */
    public void stop() {

    }
}
