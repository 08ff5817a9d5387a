package session;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceProvider;

/**
 * Provides one fixed device: starting the provider enables the device and reports it found,
 * stopping it disables the device; closing closes the device.
 */
public class DeviceProviderAdapter extends DeviceProvider {

    private final Device device;

    public DeviceProviderAdapter(Context context, Device device) {
        super(context);
        this.device = device;
    }

    @Override
    public void start() {
        device.setProperty(Boolean.TRUE, Device.DEV_PROP_ENABLED);
        notifyDeviceFound(device);
    }

    @Override
    public void stop() {
        device.setProperty(Boolean.FALSE, Device.DEV_PROP_ENABLED);
    }

    @Override
    public void close() throws java.io.IOException {
        device.close();
    }
}
