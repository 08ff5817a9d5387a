package app.media4;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NetworkMonitor;

import logging.Logger;

/**
 * <p> An upload task.
 */
public abstract class UploadTask extends TransferTask {

    // The transfer manager this task is queued on.
    protected UploadManager transferManager;

    // A suffix is appended to the task name to make it unique.  It is incremented
    // as each task is started.
    protected static int uploadCounter;

    /**
     * Completion also takes this task off the upload manager's queue, after the base class has
     * finished marking it done.
     */
    @Override
    public void markDone() {
        super.markDone();
        transferManager.removeUpload(this);
    }

    @Override
    public void start() {
        super.start();
        // The counter is static, so all uploads share it and each start gets a new name, even a
        // restart: the first start is "UL0", the next "UL1".
        name = "UL" + uploadCounter++;
        if (transfer != null) {
            transfer.configure(label, fallbackUrl, headers);
        }
    }

    public boolean canUpload()
    {
        // A network connection and a transfer are both required. The device-state check below
        // applies only while the app is in the foreground.
        if(NetworkMonitor.getInstance().isConnected() && transfer != null) {
            if(!TransferManager.getInstance().isInBackground()) {
                String deviceId = transfer.getDeviceId();
                Device device = DeviceManager.getInstance().getDeviceById(deviceId);
                // Check for cloud state
                if(device == null || device.getState() != 3) {
                    Logger.w("RP-Transfer", "upload waiting for cloud");
                    return false;
                }
            }
            return true;
        } else {
            Logger.w("RP-Transfer", "upload waiting for network");
            return false;
        }

    }

    @Override
    public void run() {
        // empty here; subclasses override it
    }

    /**
     * Every upload task is bound to the single UploadManager instance.
     */
    protected UploadTask() {
        transferManager = UploadManager.getInstance();
    }

}
