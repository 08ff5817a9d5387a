package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * The phone's own gallery. Its items carry "gendev" URLs naming a file on the phone. It connects
 * once it is enabled with autoconnect on.
 */
public class PrimaryLocalDevice extends Device {

    public PrimaryLocalDevice(Context context) {
        super(context, DEV_PRIMARY, "gendev", android.os.Build.MODEL, DEV_UNREACHABLE);
    }

    /** gendev://host/path -> file:///path */
    public static URL resolveUrl(URL url) {
        return new URL("file", "", url.getPath());
    }

    @Override
    protected void onPropertyChanged(Object value, String tag) {
        connectWhileEnabled(this, tag);
    }

    /** A device of the phone or the cloud is connected while it is enabled with autoconnect on. */
    static void connectWhileEnabled(Device device, String tag) {
        if (DEV_PROP_ENABLED.equals(tag) || DEV_PROP_AUTOCONNECT.equals(tag)) {
            boolean on = device.getProperty(DEV_PROP_ENABLED) == Boolean.TRUE
                    && device.getProperty(DEV_PROP_AUTOCONNECT) == Boolean.TRUE;
            device.setState(on ? DEV_CONNECTED : DEV_DISCONNECTED);
        }
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return entity instanceof MediaItem;
    }

    @Override
    protected boolean supportsImage(MediaItem item) {
        return true;
    }

    @Override
    protected boolean supportsVideo(MediaItem item) {
        return true;
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        return false;
    }
}
