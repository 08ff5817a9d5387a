/*
 * No-op Cast used when casting is not configured: capability and connection queries answer false,
 * device type and status return -1, the device name is empty, and actions and listener calls do
 * nothing.
 */
package cast.ui;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.storage.StorageRecord;
import app.sync.refresh.RefreshablePlugin;

public class NullCast extends Cast {
	@Override
	public boolean canCastItem(StorageRecord item, RefreshablePlugin plugin) {
		return false;
	}

	@Override
	public boolean canCastItemById(Long id, RefreshablePlugin plugin) {
		return false;
	}

	/**
	 * False here makes CastMenuHelper hide the media-route item before the device name is read.
	 */
	@Override
	public boolean isCasting() {
		return false;
	}

	@Override
	public void play() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void seek() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public void prepareItem(RefreshablePlugin plugin, StorageRecord item) {

	}

	@Override
	public void startCast() {

	}

	@Override
	public void pauseCast() {

	}

	@Override
	public void stopCast() {

	}

	@Override
	public int getDeviceType() {
		return -1;
	}

	@Override
	public void addListener(CastListener castListener) {

	}

	@Override
	public void removeListener(CastListener castListener) {

	}

	@Override
	public void uploadItem(RefreshablePlugin plugin, StorageRecord item) {

	}

	@Override
	public void release() {

	}

	@Override
	public int getStatus() {
		return -1;
	}

	@Override
	public String getDeviceName() {
		return "";
	}

	@Override
	public boolean isConnected() {
		return false;
	}
}
