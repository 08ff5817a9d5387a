package com.altarel.IMP.device;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import settings.AppSettings;

/**
 * A local device that manages items contained within an application's sandbox directory structure.
 *
 */
public class AppSandboxDevice extends Device {

    /**
     * Builds a new app sandbox device.
     *
     * @param context
     *            The context associated with the device.
     */
    public AppSandboxDevice(Context context) {
        // Starts unreachable with autoconnect on. It connects only once DEV_PROP_ENABLED is set to
        // true, through onPropertyChanged.
        super(context, Device.DEV_APP_SANDBOX, "app", "App Sandbox",
                Device.DEV_UNREACHABLE);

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

        // Only disconnected (0) or unreachable (1) devices may auto-connect. Both properties must
        // be the canonical Boolean.TRUE.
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

        // Only a connected device changes state here; it becomes disconnected.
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
     * Returns {@code true} because audio is supported.
     *
     * @return {@code true}
     */
    @Override
    protected boolean supportsAudio(MediaItem item) {
        return true;
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return false;
    }

    @Override
    public File getCacheDir(boolean create) {
        Context context = getContext();
        File cacheDir = null;
        cacheDir = AppSettings.getInstance().getAppSandboxDir(context, create);

        return cacheDir;
    }

    /**
     * Imports an item into the media library and, when a file is given, moves the file to the
     * location pointed by the item's asset URL and has it scanned.
     *
     * @param item
     *            The item to import.
     * @param importedFile
     *            The file to import, or {@code null} if the file already resides in the
     *            location pointed by the item's asset URL.
     * @throws IOException
     */
    public void importFile(MediaItem item, File importedFile) throws IOException {
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        String deviceID = getDeviceId();
        // Canonical destination path. When a file is given, it also keys the new persistent ID.
        String importedFilePath = item.getAssetUrl().getFile().getCanonicalPath();
        String playerEntityID =
                importedFile != null ? MediaScanner.getInstance().persistentIdForPath(importedFilePath)
                        : item.getPersistentID();
        List<MediaEntity> entitiesToRemove =
                mediaLibrary.query(GroupQuery.forPersistentId(playerEntityID, deviceID));

        // If there's already a player entity with the same playerEntityID, delete it.
        if (!entitiesToRemove.isEmpty())
            mediaLibrary.delete(entitiesToRemove);

        item.setDeviceID(deviceID);
        item.setPersistentID(playerEntityID);
        List<MediaItem> list = new ArrayList<MediaItem>();
        list.add(item);

        if (importedFile != null) {
            File destFile = new File(importedFilePath);

            // Any old file at the destination is set aside before the move and restored if the
            // move fails.
            File oldFile = new File(importedFilePath + ".old");
            boolean setAside = destFile.exists() && destFile.renameTo(oldFile);

            // renameTo moves without copying and can fail, for example across filesystems. Failure
            // leaves the source file in place.
            if (importedFile.renameTo(destFile)) {
                if (setAside)
                    oldFile.delete();

                try {
                    // Inserted only after the file is in place. An AbortedException is swallowed
                    // and the file is still scanned.
                    mediaLibrary.insert(deviceID, null, list, null, null, null, 2, null);
                }
                catch (AbortedException ex) {
                }

                // Hands the new path to the Android media scanner, with no completion callback.
                MediaScannerConnection.scanFile(getContext(), new String[] { importedFilePath },
                        null, null);
            }
            else {
                // The file could not be moved: restore any old file and remove the item from the
                // library.
                if (setAside)
                    oldFile.renameTo(destFile);
                mediaLibrary.delete(list);
                throw new IOException("can't move to: " + importedFilePath);
            }
        }
        else {
            // Without a file, the item keeps its own persistent ID and the file is not scanned.
            try {
                mediaLibrary.insert(deviceID, null, list, null, null, null, 2, null);
            }
            catch (AbortedException ex) {
            }
        }
    }

    @Override
    protected void onPropertyChanged(Object value, String tag) {
        if (tag.equals(Device.DEV_PROP_ENABLED)) {
            // Any value other than Boolean.TRUE, including null, disconnects.
            if (value == Boolean.TRUE) {
                autoConnectIfEnabled();
            }
            else {
                disconnect();
            }
        }
    }

    /**
     * Connecting is immediate: properties are ignored, and the callback runs on the caller's
     * thread with no error.
     */
    public void connect(HashMap<String, Object> properties, CompletionCallback callback) {
        if (getState() == Device.DEV_CONNECTED)
            return;

        setState(Device.DEV_CONNECTED);

        if (callback != null)
            callback.onCompleted(this, null);
    }

    public void disconnect() {
        if (getState() != Device.DEV_CONNECTED)
            return;

        setState(Device.DEV_DISCONNECTED);
    }
}
