package com.altarel.IMP.device;

import android.content.Context;
import android.util.Pair;

import com.altarel.util.URL;

import common.EventBus;
import app.media4.LocalDevice;
import app.media4.RtaCloudDevice;
import app.media4.StorageMountMonitor;
import session.DeviceProviderAdapter;
import session.SessionStore;
import settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DeviceManager implements DeviceProvider.DeviceProviderListener {

    /**
     * Number of init calls not yet matched by release. Updated under the class monitor.
     */
    private static volatile int refCount = 0;

    private static DeviceManager instance;

    /**
     * Releases a reference to the device manager. When the last reference is released,
     * the singleton instance is cleared and shut down.
     */
    public static void release() {
        DeviceManager value;

        synchronized (DeviceManager.class) {
            // An unmatched release drives the count to zero or below. It is clamped to 0, and an
            // existing instance is shut down once.
            refCount--;

            value = null;
            if (refCount <= 0) {
                value = instance != null ? instance : null;
                refCount = 0;
                instance = null;
            }
        }

        if (value != null) {
            try {
                // Shutdown runs after the class lock is released, so init is not held up; errors
                // are ignored.
                value.shutdown();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Initializes the device manager with auto-connect set to true.
     *
     * @param context The context.
     */
    public static void init(Context context) {
        // manualConnect false turns autoconnect on for the cloud and primary local devices.
        init(context, false);
    }

    public synchronized static void init(Context context, boolean manualConnect) {
        // Only the first init creates the instance. Later contexts are ignored until the count
        // returns to zero.
        if (refCount == 0) {
            instance = new DeviceManager(context.getApplicationContext(), manualConnect);
        }
        refCount++;
    }

    /**
     * Returns the singleton instance of the device manager.
     *
     * @return The singleton instance of the device manager.
     */
    public static DeviceManager getInstance() {
        // Null before init and after the last release.
        return instance;
    }

    private ArrayList<DeviceProvider> providers = new ArrayList<DeviceProvider>();
    /**
     * devices and devicesById are replaced with new copies on discovery and removal, so lists read
     * earlier are not changed by those calls.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    private HashMap<String, Device> devicesById = new HashMap<String, Device>();
    private boolean refreshing;
    private boolean started;

    /**
     * Providers are only built here; devices appear once setRefreshing(true) starts them. The
     * cloud device exists only when cloud is enabled in settings.
     */
    private DeviceManager(Context context, boolean manualConnect) {

        // setup the app-sandbox device
        Device device = new AppSandboxDevice(context);
        DeviceProvider provider = new DeviceProviderAdapter(context, device);
        provider.setListener(this);

        providers.add(provider);

        // setup the transient app-sandbox device
        device = new AppTransientDevice(context);
        provider = new DeviceProviderAdapter(context, device);
        provider.setListener(this);

        providers.add(provider);

        // setup a stickers device
        device = new StickerDevice(context);
        provider = new DeviceProviderAdapter(context, device);
        provider.setListener(this);

        providers.add(provider);

        // monitor storage mounts
        provider = new StorageMountMonitor(context);
        provider.setListener(this);

        providers.add(provider);

        device = new RtaCloudDevice(context);
        provider = new DeviceProviderAdapter(context, device);
        provider.setListener(this);

        providers.add(provider);

        // setup the cloud device
        if (AppSettings.getInstance().isCloudEnabled()) {
            device = new CloudDevice(context);
            device.setProperty(Boolean.valueOf(!manualConnect), Device.DEV_PROP_AUTOCONNECT);
            provider = new DeviceProviderAdapter(context, device);
            provider.setListener(this);

            providers.add(provider);
        }

        // setup the primary local device
        device = new PrimaryLocalDevice(context);
        device.setProperty(Boolean.valueOf(!manualConnect), Device.DEV_PROP_AUTOCONNECT);
        provider = new DeviceProviderAdapter(context, device);
        provider.setListener(this);

        providers.add(provider);
    }

    private ArrayList<Pair<String, Device>> getSortedFileDevices() {

        // Only devices whose type is in this mask and that are LocalDevice instances are used.
        List<Device> devices = getDevicesMatching(
                Device.DEV_PRIMARY | Device.DEV_SECONDARY | Device.DEV_STICKERS_TRANSIENT_SANDBOX
                | Device.DEV_APP_TRANSIENT_SANDBOX);

        ArrayList<Pair<String, Device>> result = new ArrayList<Pair<String, Device>>();

        for (Device device : devices) {
            // Skip devices that are not local file devices.
            if (!(device instanceof LocalDevice))
                continue;
            File rootDir = ((LocalDevice) device).getRoot();
            String rootFolder;

            try {
                rootFolder = rootDir.getCanonicalPath();
            }
            catch (Exception ex) {
                // Falls back to the absolute path when the canonical one cannot be resolved.
                rootFolder = rootDir.getAbsolutePath();
            }
            result.add(new Pair<String, Device>(rootFolder, device));
        }

        // sort from longest to shortest path (more qualified paths have precedence on shorter ones
        // in the match)
        Collections.sort(result, new Comparator<Pair<String, Device>>() {

            @Override
            public int compare(Pair<String, Device> pair1, Pair<String, Device> pair2) {
                // For example, a 20-character root sorts before a 9-character one, so nested roots
                // are tried first.
                return pair2.first.length() - pair1.first.length();
            }
        });

        return result;
    }

    private void shutdown() {

        ArrayList<DeviceProvider> providersToClose = null;
        ArrayList<Device> devicesToClose = null;

        synchronized (this) {
            // Stops providers through setRefreshing while this lock is held, before they are
            // closed.
            setRefreshing(false);
            started = false;

            providersToClose = new ArrayList<DeviceProvider>(providers);
            devicesToClose = new ArrayList<Device>(devices);
            providers.clear();
            devices.clear();
        }

        for (DeviceProvider provider : providersToClose) {
            try {
                // The listener is cleared first, so a discovery made during close does not reach
                // this manager.
                provider.setListener(null);
                provider.close();
            }
            catch (Exception ex) {
            }
        }
        for (Device device : devicesToClose) {
            try {
                device.close();
            }
            catch (Exception ex) {
            }
        }

        SessionStore.reset();
    }

    /*
     * DeviceProviderListener override.
     */
    @Override
    public void onDeviceDiscovered(DeviceProvider provider, Device device) {
        synchronized (this) {
            // Discoveries are dropped unless refreshing or started. A device whose ID is already
            // known is ignored.
            if (!refreshing && !started)
                return;

            String id = device.getDeviceId();

            if (getDeviceById(id) != null)
                return;

            // Copy-on-write: holders of the old list or map keep an unchanged snapshot.
            ArrayList<Device> newList = new ArrayList<Device>(devices);
            newList.add(device);

            HashMap<String, Device> newMap = new HashMap<String, Device>(devicesById);
            newMap.put(id, device);

            devices = newList;
            devicesById = newMap;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("device", device);

        // Posted after the lock is released, with the device under the "device" key.
        EventBus.getInstance().post("devman.didDiscoverDevice", data, this);
    }

    /**
     * Returns the device that owns the specified URL.
     *
     * @param url
     *            The URL.
     * @return The device that owns the URL or {@code null}.
     */
    public synchronized Device findDeviceForUrl(URL url) {
        for (Device device : devices) {
            if (device.ownsUrl(url)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Retrieves a device by its unique identifier.
     *
     * @param id
     *            The device identifier.
     * @return The device or {@code null} if there is none matching the identifier.
     */
    public synchronized Device getDeviceById(String id) {
        return devicesById.get(id);
    }

    /**
     * Both a shared type bit and the connected state are required; a mask of 0 matches nothing.
     */
    public synchronized ArrayList<String> getConnectedIds(int deviceMask) {
        ArrayList<String> results = new ArrayList<String>(devices.size());

        for (Device device : devices) {
            if ((device.getType() & deviceMask) != 0 && device.getState() == Device.DEV_CONNECTED) {
                results.add(device.getDeviceId());
            }
        }

        return results;
    }

    /**
     * Sets the refreshing state for device discovery. When set to {@code true}, the device
     * providers are started; setting it to {@code false} stops them.
     *
     * @param value
     *            {@code
     * true} or {@code false}
     */
    public void setRefreshing(boolean value) {

        ArrayList<DeviceProvider> providersToUpdate = null;

        synchronized (this) {
            // Providers are started or stopped only when the value changes, from a snapshot,
            // outside the lock.
            if (refreshing != value) {
                refreshing = value;

                providersToUpdate = new ArrayList<DeviceProvider>(providers);
            }
        }

        if (providersToUpdate != null) {
            for (DeviceProvider provider : providersToUpdate) {
                if (value)
                    provider.start();
                else
                    provider.stop();
            }
        }
    }

    public synchronized ArrayList<Device> getDevicesByType(int deviceMask) {
        ArrayList<Device> results = new ArrayList<Device>(devices.size());

        for (Device device : devices) {
            if ((device.getType() & deviceMask) != 0 && device.getState() == Device.DEV_CONNECTED) {
                results.add(device);
            }
        }

        return results;
    }

    /**
     * Returns a file device given its file system ID.
     *
     * @param deviceId
     *            The device's file system identifier.
     * @return The {@link LocalDevice} or {@code null} if there isn't a matching device with the
     *         specified ID.
     */
    public synchronized LocalDevice findFileDevice(String deviceId) {
        for (Device device : devices) {
            if ((device.getType() & (Device.DEV_PRIMARY | Device.DEV_SECONDARY
                    | Device.DEV_STICKERS_TRANSIENT_SANDBOX | Device.DEV_APP_TRANSIENT_SANDBOX)) != 0
                    && device instanceof LocalDevice) {
                LocalDevice localDevice = (LocalDevice) device;

                // Compares the file system ID, not getDeviceId. A null deviceId throws when a
                // candidate is reached.
                if (deviceId.equals(localDevice.getFsId())) {
                    return localDevice;
                }
            }
        }

        return null;
    }

    /**
     * Matches by identity. An unknown device leaves the contents unchanged, though the collections
     * are still copied.
     */
    public void onDeviceRemoved(DeviceProvider provider, Device device) {
        if (device == null)
            return;

        synchronized (this) {
            ArrayList<Device> newList = new ArrayList<Device>(devices.size());

            for (Device localDevice : devices) {
                if (localDevice != device)
                    newList.add(localDevice);
            }

            devices = newList;
            devicesById = new HashMap<String, Device>(devicesById);
            devicesById.remove(device.getDeviceId());
        }
    }

    public synchronized Device getAppSandboxDevice() {
        for (Device device : devices) {
            // Exact type match, unlike the bit test in findDeviceByType.
            if (device.getType() == Device.DEV_APP_SANDBOX)
                return device;
        }

        return null;
    }

    /**
     * Returns a device for the specified type.
     *
     * @param deviceType
     *            The type.
     * @return The device or {@code null}
     */
    public synchronized Device findDeviceByType(int deviceType) {
        for (Device device : devices) {
            // First device in discovery order that shares any bit with the mask.
            if ((device.getType() & deviceType) != 0)
                return device;
        }
        return null;
    }

    public synchronized LocalDevice findFileDeviceForPath(String path) throws IOException {

        ArrayList<Pair<String, Device>> deviceList = getSortedFileDevices();
        // Canonicalized like the roots. The match is the root itself or a path below it, so a root
        // of /a/b does not match /a/bc/x.
        path = new File(path).getCanonicalPath();

        for (Pair<String, Device> pair : deviceList) {
            if (path.equals(pair.first) || path.startsWith(pair.first.endsWith(File.separator)
                    ? pair.first : pair.first + File.separator)) {
                return (LocalDevice) pair.second;
            }
        }

        return null;
    }

    public synchronized Device getAppTransientDevice() {
        for (Device device : devices) {
            if (device.getType() == Device.DEV_APP_TRANSIENT_SANDBOX)
                return device;
        }

        return null;
    }

    public synchronized ArrayList<Device> getDevicesMatching(int deviceMask) {
        ArrayList<Device> results = new ArrayList<Device>(devices.size());

        for (Device device : devices) {
            if ((device.getType() & deviceMask) != 0)
                results.add(device);
        }

        return results;
    }
}
