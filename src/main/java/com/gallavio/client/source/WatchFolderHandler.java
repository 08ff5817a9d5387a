/*
 * Decides which media buckets (folders) are watched or selected for automatic upload. It also
 * keeps one update timestamp per watched path. All state lives in the Configuration of the
 * Controller singleton, and every timestamp write is followed by a change notification. Subclasses
 * supply the work started when a bucket is enabled.
 */
package com.gallavio.client.source;

import android.os.Build;
import android.os.Environment;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class WatchFolderHandler {

	/**
	 * Watched ids first, then auto-upload ids. A bucket in both lists appears twice.
	 */
	public List<Integer> getAllBucketIds(){
        List<Integer> buckets = new ArrayList<Integer>();
        buckets.addAll(getWatchedBucketIds());
        buckets.addAll(Controller.getInstance().getConfiguration().getAutoUploadBucketIds());
        return buckets;
	}
    /**
     * A bucket id here is the hashCode of the lower-cased directory name, so names differing only
     * in case map to the same id.
     */
    public List<Integer> getWatchedBucketIds(){
        return Controller.getInstance().getUtils().getScanningDirectories()
                .stream()
                .map(name -> name.toLowerCase().hashCode())
                .collect(Collectors.toList());
    }

	public List<String> getBucketNames() {
	    return Controller.getInstance().getUtils().getKnownCameraFolders();
    }
	
	/**
	 * Stays empty until automatic import is enabled, whatever ids the configuration holds.
	 */
	public List<Integer> getSelectedBucketIds(){
        if (!isFirstScanDone()) {
            return new ArrayList<Integer>(); // Empty list
        }
        return Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
    }

	/**
	 * Falls back to the current time when the path has no stored timestamp.
	 */
	public long getLastModified(String watchedBucketPath) {
		return Controller.getInstance().getConfiguration().getWatchFolderUpdateTimestamp(watchedBucketPath, System.currentTimeMillis());
	}
	
	/**
	 * Stores now for a path without a timestamp. Otherwise it rewrites the same value and still
	 * sends the change notification.
	 */
	public void refreshTimestamp(String watchedBucketPath) {
		saveTimestamp(watchedBucketPath, getLastModified(watchedBucketPath));
	}
	protected boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
	/**
	 * Checks run in order. From Android Q on, the display name is looked up in the known camera
	 * folders. Before Q, the id is looked up in the hashed scanning directories. Then the
	 * auto-upload ids are checked. Finally, the path is watched if it contains the public DCIM
	 * folder name, ignoring case. For example, ".../DCIM/Camera" matches.
	 */
	public boolean isWatched(Integer bucketId, String bucketDisplayName, String bucketPath) {
        Log.traceLazy("WatchFolderHandler", () -> describeBucket(bucketId, bucketDisplayName));
        List<String> bucketNames;
        if(isAndroidQOrLater()){
            bucketNames = getBucketNames();
            if (bucketNames.contains(bucketDisplayName)){
                return true;
            }
        } else {
            if (getWatchedBucketIds().contains(bucketId)){
                return true;
            }
        }
        if(Controller.getInstance().getConfiguration().getAutoUploadBucketIds().contains(bucketId)){
            return true;
        }
        if(bucketPath != null) {
            return bucketPath.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(
                     Environment.DIRECTORY_DCIM).getName().toLowerCase());
        }
        return false;
    }

    public boolean isFirstScanDone() {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }
	public void updateTimestamp(String watchedBucketPath) {
		saveTimestamp(watchedBucketPath, System.currentTimeMillis());
	}
	/**
	 * Enabling adds the id only if it is absent. Disabling removes every copy. The list is written
	 * back in both cases, and only enabling starts the subclass's work.
	 */
	public Completable setBucketEnabled(Integer bucketId, boolean newState) {

		List<Integer> selectedBucketIds = Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
		if (newState) {
			if (!selectedBucketIds.contains(bucketId)) {
				selectedBucketIds.add(bucketId);
			}
		} else {
			// bucketId is an Integer, so this calls remove(Object) and not remove(int index). The
			// loop ends once no copy is left.
			while (selectedBucketIds.remove(bucketId)) { }
		}
		Controller.getInstance().getConfiguration().setAutoUploadBucketIds(selectedBucketIds);
		if (newState) {
			return createBucketCompletable(bucketId);
		}
		return Completable.complete();
	}
	protected abstract Completable createBucketCompletable(int bucket);

    /**
     * The notification follows the write so listeners see the new value.
     */
    public void saveTimestamp(String watchedBucketPath, long value) {
        Configuration c = Controller.getInstance().getConfiguration();
        c.setWatchFolderUpdateTimestamp(watchedBucketPath, value);
        c.notifyConfigurationChanged();
    }
    /**
     * Forgets the saved timestamp of a path that is no longer watched.
     */
    public void remove(String watchedBucketPath) {
        Configuration c = Controller.getInstance().getConfiguration();
        c.removeWatchFolderUpdateTimestamp(watchedBucketPath);
        c.notifyConfigurationChanged();
    }
    private static String describeBucket(Integer bucketId, String bucketDisplayName) {
	    return "Bucket id="+bucketId+", name="+bucketDisplayName;
    }
}
