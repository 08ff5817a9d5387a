package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.UrlImageRequest;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import common.EventBus;
import logging.Logger;
import features.FeatureFlags;
import app.media4.TransferManager;
import session.DeviceSession;
import settings.Preferences;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A common, abstract base class for manipulating devices.
 */
public abstract class Device implements Closeable {

    /**
     * Max bitrate per device type, shared by all instances. Entries are filled lazily from
     * preferences or written by setMaxBitrate.
     */
    static protected HashMap<Integer, Integer> bitrateCache = new HashMap<Integer, Integer>();

    static {
        // the allocated map is not kept
        new HashMap<Integer, Integer>();
    }

    private Context context;
    private int type;
    private String deviceId;
    private String displayName;
    private int state;
    private boolean refreshing;
    /**
     * Allocated on the first setProperty with a non-null value, so it stays null until then;
     * getProperty treats null as an empty map.
     */
    private HashMap<String, Object> properties;
    private URL url = null;
    /**
     * Guards reads of session.
     */
    private Object sessionLock;
    private volatile DeviceSession session;
    /**
     * Guards state. setState posts its change event only after leaving this lock.
     */
    private Object stateLock;

    /** Device types. */
    public static final int DEV_PRIMARY =                   0x0001;
    /**
     * Each type is a single bit, so types can be OR-ed into the masks DeviceManager matches
     * against. For example, 0x0001 | 0x0008 = 0x0009 selects primary and cloud devices.
     */
    public static final int DEV_SECONDARY =                 0x0002;
    public static final int DEV_CLOUD =                     0x0008;
    public static final int DEV_FACEBOOK =                  0x0200;
    public static final int DEV_STICKERS_TRANSIENT_SANDBOX =    0x0400;
    public static final int DEV_STICKERS =                  0x0800;
    public static final int DEV_TWITTER =                   0x1000;
    public static final int DEV_SCRATCHPAD =                0x2000;
    public static final int DEV_APP_SANDBOX =               0x4000;
    public static final int DEV_APP_TRANSIENT_SANDBOX =     0x8000;
    public static final int DEV_GOOGLE =                    0x10000;
    public static final int DEV_DROPBOX =                   0x20000;
    public static final int DEV_VIVO =                      0x40000;

    /** Device States. */
    public static final int DEV_DISCONNECTED =      0;
    /**
     * States are ordered. The sandbox devices treat any value <= DEV_UNREACHABLE as not yet
     * connected.
     */
    public static final int DEV_UNREACHABLE =       1;
    public static final int DEV_REACHABLE =         2;
    public static final int DEV_CONNECTED =         3;

    /** Standard device property tags. */
    public static final String DEV_PROP_ENABLED = "dev.prop.enabled";
    /**
     * Subclasses compare these property values against Boolean.TRUE by reference. Store autoboxed
     * true; a Boolean made with new Boolean(true) would not count.
     */
    public static final String DEV_PROP_AUTOCONNECT = "dev.prop.autoconnect";

    /**
     * Returns the max bitrate associated with the specified device type.
     * @param type The device type.
     * @return The max bitrate or -1 if there's no associated value.
     */
    public static synchronized int maxBitrateForType(int type) {
        // On the first call for the cloud type, any stored cloud bitrate is overwritten with the
        // current default. The preference flag keeps this from running again.
        if (type == DEV_CLOUD && !Preferences.getBoolean("is_cloud_rate_changed", false)) {
            Preferences.putBoolean("is_cloud_rate_changed", true);
            setMaxBitrate(type, defaultMaxBitrate(type));
        }

        // A cache hit skips preferences. A cached -1 for a type with no default is returned as is.
        Integer bitrate = bitrateCache.get(type);

        if (bitrate == null) {
            // Read with getLong and narrowed to int, falling back to the type default. Example:
            // with nothing stored for the cloud type and high bitrate on, this gives 4900.
            bitrate = (int)Preferences.getLong("max_bitrate_for_device_type_" + type,
                    defaultMaxBitrate(type));
            bitrateCache.put(type, bitrate);
        }

        return bitrate;
    }

    /**
     * Only the cloud type and the raw values 128 and 256 have a default: 4900 when the high
     * bitrate flag is on, 2300 when off. Any other type logs a warning and yields -1.
     */
    private static int defaultMaxBitrate(int type) {
        FeatureFlags flags = FeatureFlags.getInstance();
        boolean featureEnabled = flags.isHighBitrateEnabled();

        if (type == DEV_CLOUD || type == 128 || type == 256) {
            return featureEnabled ? 4900 : 2300;
        }
        else {
            Logger.warn("RP-Device", "Cannot determine default max streaming bitrate for device type: " + type);
            return -1;
        }
    }

    /**
     * 32768 defers to the device-type rule, 65536 forces a photo download, and any other value
     * gives a plain download.
     */
    public static Transfer.RequestType requestTypeFor(int type, int reqOptions) {
        Transfer.RequestType requestType;

        if (reqOptions == 32768)
            requestType = downloadRequestType(type);
        else if (reqOptions == 65536)
            requestType = Transfer.RequestType.DOWNLOAD_PHOTO;
        else
            requestType = Transfer.RequestType.DOWNLOAD;

        return requestType;
    }

    /**
     * Only an exact cloud type maps to DOWNLOAD_CLOUD_MP4. Any other value, including a mask with
     * the cloud bit among others, gets DOWNLOAD.
     */
    public static Transfer.RequestType downloadRequestType(int deviceType) {
        Transfer.RequestType requestType = Transfer.RequestType.DOWNLOAD;
        if (deviceType == DEV_CLOUD)
            requestType = Transfer.RequestType.DOWNLOAD_CLOUD_MP4;

        return requestType;
    }

    /**
     * Sets the max bitrate associated with a device type.
     * @param type The device type.
     * @param value The max bitrate.
     */
    public static synchronized void setMaxBitrate(int type, int value) {
        // Writes the cache and the preference together, so later maxBitrateForType calls see the
        // new value without reading preferences.
        bitrateCache.put(type, value);
        Preferences.putInt("max_bitrate_for_device_type_" + type, value);
    }

    /**
     * id, name and context are required. type and initialState are stored unchecked.
     */
    protected Device(Context context, int type, String id, String name, int initialState) {
        if (id == null || name == null || context == null)
            throw new NullPointerException();

        this.context = context;
        this.type = type;
        this.deviceId = id;
        this.displayName = name;
        this.state = initialState;
        this.stateLock = new Object();
        this.sessionLock = new Object();
    }

    /**
     * Returns the device context.
     *
     * @return The device context.
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Returns the device session associated with the device.
     *
     * @return The session or {@code null} if there isn't one.
     */
    public final DeviceSession getSession() {
        synchronized (sessionLock) {
            return session;
        }
    }

    /**
     * Creates a transfer associated with an item on the device.
     *
     * @param item The item for which the transfer should be created.
     * @return A transfer object.
     */
    public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException {
        return TransferManager.getInstance().createTransfer(this, item);
    }

    /**
     * Returns the device description, taken from the device URL, or the display name when
     * there is no URL.
     *
     * @return The device description.
     */
    public synchronized String getDescription() {
        return url != null ? url.toDisplayString() : getDisplayName();
    }

    /**
     * Returns the unique identifier associated with the device.
     *
     * @return The device identifier.
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the max bitrate this device can handle.
     *
     * @return The max bitrate.
     */
    public synchronized int getMaxBitrate() {
        // The bitrate is per type, not per device, so every device of one type shares the value.
        return Device.maxBitrateForType(getType());
    }

    /**
     * Returns the device's name.
     *
     * @return The device name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the devices's state.
     */
    protected void setState(int state) {
        boolean stateChanged = false;
        // oldState keeps -1 only when nothing changed, and in that case nothing is posted.
        int oldState = -1;

        synchronized (stateLock) {
            if (this.state != state) {
                oldState = this.state;
                this.state = state;
                stateChanged = true;
            }
        }

        // Posted after stateLock is released, so listeners run without holding it. The event
        // carries the previous state; the new one is read from the device.
        if (stateChanged)
            EventBus.getInstance().post("dev.state.change", oldState, this);
    }

    /**
     * Returns the device's current state.
     *
     * @return The device's state.
     */
    public final int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Returns the device type.
     *
     * @return The device type.
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns {@code true} if the device can theoretically handle the
     * specified entity.
     *
     * @param entity The entity to test.
     * @return {@code true} if the device can handle the entity, {@code false} otherwise.
     */
    public abstract boolean supportsEntity(MediaEntity entity);

    /**
     * Creates an image request for the specified URL. The default implementation ignores
     * the remaining arguments.
     *
     * @param url
     *            The URL of the image.
     * @param width
     *            The width of the image.
     * @param height
     *            The height of the image.
     * @param isFlagged
     *            Whether or not the image is flagged.
     * @return The image request.
     */
    public UrlImageRequest createImageRequest(URL url, int width, int height,
            boolean isFlagged) {
        // Only the URL is used. Subclasses override this to size or flag the request.
        return new UrlImageRequest(url, 0, true);
    }

    /**
     * Returns whether device is currently performing refresh.
     *
     * @return {@code true} if performing refresh, {@code false} otherwise.
     */
    public final synchronized boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Returns the value for a given property's tag. The value can be any object.
     *
     * @param tag The tag of the property.
     * @return The property value for the specified tag, or {@code null} if there is none.
     */
    public synchronized Object getProperty(String tag) {
        // Null means no property has ever been set to a non-null value.
        return properties == null ? null : properties.get(tag);
    }

    /**
     * Returns a map of additional HTTP headers to specify along with requests,
     * where key = field name and value = string value for setting the field.
     * The default implementation returns an empty map.
     *
     * @return The HTTP headers.
     */
    public Map<String, String> getHeaders(URL url) {
        // Returns a fresh map on every call, so callers may add to it.
        return new HashMap<String, String>();
    }

    /**
     * The default rejects every entity with UnsupportedOperationException. With a null callback it
     * does nothing.
     */
    public void rejectEntity(MediaEntity entity, FailureCallback callback) {
        if (callback != null)
            callback.onFailed(this, new UnsupportedOperationException());
    }

    /**
     * Loads the specified media properties (metadata) for the item.
     * The default implementation invokes the callback with no results.
     *
     * @param item The item.
     * @param type The property request type.
     * @param properties A hashmap of properties.
     * @param batchMode Whether or not batching can be performed by the device. If unsure, set it to {@code false}.
     * @param callback The callback to invoke.
     */
    public void loadMediaProperties(MediaItem item, int type,
            HashMap<MediaProperty, Object> properties, boolean batchMode,
            RequestCallback callback)
    {
        // Null properties with a null abortReason signal an empty result, not an abort.
        if (callback != null)
            callback.onResult(this, null, false, null);
    }

    /**
     * Progressively load the requested media properties for the item.
     * The default implementation invokes the callback with no results.
     *
     * @param item The item.
     * @param type The property type.
     * @param batchMode A boolean {@code true} indicating that batching is allowed.
     * @param callback The callback to invoke.
     */
    public void loadMediaProgress(MediaItem item, int type, boolean batchMode,
            ProgressCallback callback)
    {
        // Reports 0 percent once with no properties; no further progress calls follow.
        if (callback != null)
            callback.onProgress(this, null, false, 0, null);
    }

    /**
     * Returns {@code true} is the device can perform operations on the entity, {@code false}
     * otherwise.
     * <p>
     * Calls either {@link #supportsImage(MediaItem)}, {@link #supportsVideo(MediaItem)},
     * {@link #supportsAudio(MediaItem)}, {@link #canHandleGroup(List)} depending on the entity's
     * type.
     *
     * @param entity The entity to test.
     * @return {@code true} if the device can handle the entity; {@code false} otherwise.
     */
    public final boolean canHandle(MediaEntity entity) {
        // Null or unrecognized entities give false. Kinds are tested in order (photo, video,
        // audio, video story, stickered photo), and the first match decides. Each cast assumes the
        // kind is backed by the matching class; otherwise ClassCastException is thrown.
        boolean value = false;

        if (entity != null) {
            if (entity.isPhoto()) {
                value = supportsImage((MediaItem)entity);
            }
            else if (entity.isVideo()) {
                value = supportsVideo((MediaItem)entity);
            }
            else if (entity.isAudio()) {
                value = supportsAudio((MediaItem)entity);
            }
            else if (entity.isVideoStory()) {
                // Group kinds go through canHandleGroup, which throws unless a subclass overrides
                // it.
                List<MediaItem> items = ((RealTimesGroup)entity).getItems();
                value = canHandleGroup(items);
            }
            else if (entity.isStickeredPhoto()) {
                List<MediaItem> items = ((StickeredPhoto)entity).getItems();
                value = canHandleGroup(items);
            }
        }

        return value;
    }

    /**
     * Returns {@code true} is the device can perform operations on the array of items, which
     * represent a group entity.
     * <p>
     * The default implementation throws an {@link UnsupportedOperationException} exception.
     * <p>
     * The group entities passed to this call are {@link RealTimesGroup}, which
     * represents a Video Story, and {@link StickeredPhoto}.
     *
     * @param items The array of items in the group.
     * @return {@code true} if the device can handle the entity; {@code false} otherwise.
     */
    public boolean canHandleGroup(List<MediaItem> items) {
        throw new UnsupportedOperationException();
    }

    /**
     * By default the device has no cache directory, whatever create is.
     */
    public File getCacheDir(boolean create) {
        return null;
    }

    /**
     * Returns {@code true} if the device supports the specified feature.
     *
     * @param feature The feature to test.
     * @return {@code true} or {@code false}
     */
    public boolean supportsFeature(int feature) {
        return false;
    }

    public boolean supportsRefresh() {
        return false;
    }

    public boolean ownsUrl(URL url) {
        return false;
    }

    public boolean acceptsUrl(URL url) {
        return false;
    }

    public void onDiscoveryMode(int discoveryMode) {
    }

    /**
     * Frees any resources associated with the device.
     * <p>
     * The default implementation does nothing.
     *
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Explicitly requests that a device flush all cached data, including metadata.
     * <p>
     * The default implementation does nothing.
     */
    public void flush() throws IOException {
    }

    /**
     * Called only from canHandle, once the entity is known to be a photo.
     */
    protected abstract boolean supportsImage(MediaItem item);

    protected abstract boolean supportsVideo(MediaItem item);

    protected abstract boolean supportsAudio(MediaItem item);

    @Override
    public String toString() {
        // The state is read under stateLock through getState.
        return "<"
                + "id: " + getDeviceId()
                + ", type: " + typeName(getType())
                + ", state: " + stateName(getState())
                + ">";
    }

    /**
     * Requests media properties for the item. The default implementation calls
     * {@link #loadMediaProperties(MediaItem, int, HashMap, boolean, RequestCallback)}.
     *
     * @param item
     *            The item.
     * @param type
     *            The property request type.
     * @param properties
     *            The caller's partially filled dictionary of properties.
     * @param batchMode
     *            boolean flag indicating if call should process a batch.
     * @param callback
     *            The callback returning with results.
     */
    public void requestMediaProperties(MediaItem item, int type,
            HashMap<MediaProperty, Object> properties, boolean batchMode,
            RequestCallback callback)
    {
        loadMediaProperties(item, type, properties, batchMode, callback);
    }

    /**
     * Sets the value for a given property's tag. The value can be any object.
     * {@link #onPropertyChanged(Object, String)} is called when the value changes.
     *
     * @param value The property value.
     * @param tag The tag.
     */
    public void setProperty(Object value, String tag) {

        Object old = null;

        synchronized (this) {
            // Setting null before any property exists leaves the map unallocated and reports no
            // change.
            if (properties == null && value == null) {
                return;
            }
            if (properties == null) {
                properties = new HashMap<String, Object>();
            }
            // put returns the previous value, or null if the tag was absent or mapped to null.
            old = properties.put(tag, value);
        }

        // Notifies only on a real change, comparing with equals in both directions so
        // null-to-value and value-to-null both count. Setting true twice gives one callback. The
        // callback runs after the lock is released.
        if ((null != old && !old.equals(value))
                || (null != value && !value.equals(old))) {
            onPropertyChanged(value, tag);
        }
    }

    public final void setRefreshing(boolean value) {
        boolean changed = false;
        synchronized (this) {
            if (refreshing != value) {
                changed = true;
            }
            // The event is posted only when the value changes, outside the monitor, with null
            // data; listeners read isRefreshing.
            refreshing = value;
        }
        if (changed) {
            // broadcast refresh state to any listeners
            EventBus.getInstance().post("dev.refreshingStateDidChange", null, this);
        }
    }

    /**
     * Only exact single-bit types have a name. A combined mask such as 0x0009 gives UNKNOWN.
     */
    protected static String typeName(int t)
    {
        switch (t) {
        case DEV_PRIMARY:               return "PRIMARY_LOCAL";
        case DEV_SECONDARY:             return "SECONDARY_LOCAL";
        case DEV_CLOUD:                 return "CLOUD";
        case DEV_FACEBOOK:              return "FACEBOOK";
        case DEV_TWITTER:               return "TWITTER";
        case DEV_SCRATCHPAD:            return "SCRATCHPAD";
        case DEV_APP_SANDBOX:           return "APP_SANDBOX";
        case DEV_APP_TRANSIENT_SANDBOX: return "APP_TRANSIENT_SANDBOX";
        case DEV_GOOGLE:                return "GOOGLE";
        case DEV_STICKERS_TRANSIENT_SANDBOX:
            return "STICKERS_TRANSIENT_SANDBOX";
        case DEV_STICKERS:              return "STICKERS";
        case DEV_DROPBOX:               return "DROPBOX";
        case DEV_VIVO:                  return "VIVO";
        default:                        return "UNKNOWN";
        }
    }

    protected static String stateName(int s)
    {
        switch (s) {
        case DEV_DISCONNECTED:  return "DISCONNECTED";
        case DEV_UNREACHABLE:   return "UNREACHABLE";
        case DEV_REACHABLE:     return "REACHABLE";
        case DEV_CONNECTED:     return "CONNECTED";
        default:                return "UNKNOWN";
        }
    }

    /**
     * Hook called by setProperty after a value changes, without the instance lock held. The
     * default ignores it.
     */
    protected void onPropertyChanged(Object value, String tag) {
    }

    /**
     * Result callback for media properties request.
     *
     */
    public static interface RequestCallback {

        /**
         * Invoked when results for the request are ready.
         * @param device The device for which results are applicable.
         * @param properties The properties result.
         * @param batchMode If the source media component processed the call in "batch mode".
         * @param abortReason An exception reason in case of abort.
         */
        public void onResult(Device device,
                HashMap<MediaProperty, Object> properties, boolean batchMode,
                Exception abortReason);
    }


    /**
     * Progressive callback for media properties request.
     *
     */
    public static interface ProgressCallback {

        /**
         * Invoked as progress of specified request proceeds.
         * @param device The device for which results are applicable.
         * @param properties The properties result.
         * @param batchMode If the source media component processed the call in "batch mode".
         * @param percent The percentage completed.
         * @param abortReason An exception reason in case of abort.
         */

        public void onProgress(Device device,
                HashMap<MediaProperty, Object> properties, boolean batchMode,
                int percent, Exception abortReason);
    }


    /*
     * An interface for handling completion of asynchronous operations.
     */
    public static interface CompletionCallback {

        /**
         * Invoked when the result of an asynchronous operation is received.
         *
         * @param device
         *            The device for which the result is applicable.
         * @param abortReason
         *            The abort reason.
         */

        public void onCompleted(Device device, Exception abortReason);
    }

    /*
     * An interface for handling failure for asynchronous operations.
     */
    public static interface FailureCallback {

        /**
         * Invoked when the result of an asynchronous operation is received.
         *
         * @param device
         *            The device for which the result is applicable.
         * @param reason
         *            The failure reason.
         */

        public void onFailed(Device device, Exception reason);
    }
}
