package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import settings.AppSettings;

/**
 * A local device that manages items contained within an application's transient sandbox folder.
 *
 */
public class AppTransientDevice extends Device {

    /**
     * Builds a new app transient sandbox device.
     *
     * @param context
     *            The context associated with the device.
     */
    public AppTransientDevice(Context context) {
        // Same connect rules as AppSandboxDevice, but audio is not supported and connect scans the
        // cache directory.
        super(context, Device.DEV_APP_TRANSIENT_SANDBOX, "app_transient",
                "App Transient", Device.DEV_UNREACHABLE);

        setProperty(true, Device.DEV_PROP_AUTOCONNECT);
    }

    /**
     * Auto-connects the device if it is not already connected and the {@link Device#DEV_PROP_ENABLED}
     * property is set to {@code true} and the {@link #DEV_PROP_AUTOCONNECT} property is set to
     * {@code true}.
     *
     * @see #connect(HashMap, CompletionCallback)
     */
    private void autoConnectIfEnabled() {
        int state = getState();

        // Only disconnected or unreachable devices may auto-connect.
        if (state <= Device.DEV_UNREACHABLE) {
            boolean enabled = (getProperty(Device.DEV_PROP_ENABLED) == Boolean.TRUE);
            boolean autoConnect = (getProperty(Device.DEV_PROP_AUTOCONNECT) == Boolean.TRUE);

            if (enabled && autoConnect) {
                connect(null, null);
            }
        }
    }

    /**
     * Stops the device.
     *
     * @see com.altarel.IMP.device.Device#close()
     */
    @Override
    public void close() throws IOException {
        super.close();

        disconnect();
    }

    /**
     * Returns {@code false} because images are not supported.
     *
     * @return {@code false}
     */
    @Override
    public boolean supportsImage(MediaItem item) {
        return false;
    }

    /**
     * Returns {@code false} because videos are not supported.
     *
     * @return {@code false}
     */
    @Override
    public boolean supportsVideo(MediaItem item) {
        return false;
    }

    /**
     * Returns {@code false}.
     *
     * @return {@code false}
     */
    @Override
    protected boolean supportsAudio(MediaItem item) {
        return false;
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return false;
    }

    @Override
    public File getCacheDir(boolean create) {
        Context context = getContext();
        File cacheDir = null;
        cacheDir = AppSettings.getInstance().getAppTransientDir(context, create);

        return cacheDir;
    }

    @Override
    protected void onPropertyChanged(Object value, String tag) {
        if (tag.equals(Device.DEV_PROP_ENABLED)) {
            if (value == Boolean.TRUE) {
                autoConnectIfEnabled();
            }
            else {
                disconnect();
            }
        }
    }

    public void connect(HashMap<String, Object> properties, CompletionCallback callback) {
        if (getState() == Device.DEV_CONNECTED)
            return;

        // State becomes connected before the scan. A scan failure is ignored, so the callback
        // still reports success.
        setState(Device.DEV_CONNECTED);

        // scan the cache directory for this device
        try {
            // getCacheDir(true) asks for the directory to be created before it is scanned.
            MediaScanner.getInstance().scanDirectory(getDeviceId(), getCacheDir(true));
        }
        catch (Exception ex) {
        }

        if (callback != null)
            callback.onCompleted(this, null);
    }

    public void disconnect() {
        if (getState() != Device.DEV_CONNECTED)
            return;

        setState(Device.DEV_DISCONNECTED);
    }
}
