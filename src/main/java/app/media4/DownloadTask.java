/*
 * Base for download tasks that wait on network and device state and queue themselves on the shared
 * DownloadManager. canDownload checks readiness, enqueue hands the task to the manager, and start
 * names the task and passes the inherited label, source URL and headers to its Transfer.
 */
package app.media4;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.NetworkMonitor;

import logging.Logger;

public abstract class DownloadTask extends TransferTask {
	/**
	 * Shared by all instances; each start takes the next number, naming tasks DL0, DL1 and so on.
	 */
	protected static int downloadCounter = 0;

	protected long bytesTransferred;
	protected DownloadManager transferQueue;

	protected DownloadTask() {
		transferQueue = DownloadManager.getInstance();
	}

	public boolean canDownload() {
		boolean net = NetworkMonitor.getInstance().isNetworkAvailable();

		if (!net || (transfer == null)) {
			Logger.w("RP-Transfer", "download waiting for network");
			return false;
        }
        // The device check runs only when TransferManager is not in background; then the target
        // device must exist and report state 3.
        if (!TransferManager.getInstance().isInBackground()) {
            String targetDeviceId = transfer.getTargetDeviceId();
            Device device = DeviceManager.getInstance().getDeviceById(targetDeviceId);
            if ((device == null) || (device.getState() != 3)) {
				Logger.w("RP-Transfer", "download waiting for cloud");
                return false;
            }
		}

		return true;
	}

	public void enqueue() {
		transferQueue.enqueue(this);
	}

	@Override
	public void markDone() {
		super.markDone();
	}

	@Override
	public void run() {
	}

	@Override
	public synchronized void start() {
		super.start();

        name = "DL" + downloadCounter++;
        Transfer transfer = this.transfer;
        if (transfer != null) {
    		transfer.setDownloadInfo(label, sourceUrl, headers);
        }
	}

	public void cancel() {
		if (transfer != null)
			transfer.cancel();
	}

	public void setBytesTransferred(long bytes) {
		bytesTransferred = bytes;
	}
}
