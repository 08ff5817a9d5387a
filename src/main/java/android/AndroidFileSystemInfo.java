/*
 * Implements FileSystemInfo for Android using the app Context, Environment and StatFs. It reports
 * the private storage path, the shared storage root and its mount state, block counts and sizes
 * for a path, and whether two paths lie on the same storage. Each size query builds a fresh StatFs
 * for the given path, so results reflect the file system at the time of the call. isSameStorage
 * relies on getSdCardRoot and on a separate card path that depends on the device model.
 */
package android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.platform.FileSystemInfo;

import com.gallavio.util.LogUtils;

import java.io.File;

public class AndroidFileSystemInfo implements FileSystemInfo {

    private final Context context;

    public AndroidFileSystemInfo(Context context) {
        this.context = context;
    }

    private String getExternalSdPath() {
        // One device model reports its secondary card at a fixed mount point; every other model is
        // assumed to mount it as external_sd under the shared storage root.
        if("ADR6300".equalsIgnoreCase(Build.MODEL)) {
            return "/mnt/emmc";
        } else {
            return getSdCardRoot() + File.separator + "external_sd";
        }
    }

    private StatFs statFs(String value) {
        return new StatFs(value);
    }

    @Override
    public String getPrivateStoragePath() {
        return context.getFilesDir().getPath();
    }

    @Override
    public long getAvailableBytes(String path) {
        return statFs(path).getAvailableBytes();

    }

    @Override
    public String getSdCardRoot() {
        try{
            return Environment.getExternalStorageDirectory().toString();
        } catch (Throwable e) {
            LogUtils.errorLazy("AndroidFileSystemInfo",
                    AndroidFileSystemInfo::sdCardRootErrorMessage, e);
        }
        return null;
    }

    @Override
    public long getTotalUsableBlocks(String path) {
        // Subtracts from the total the blocks that are free but not available to the app. Example:
        // 1000 total, 100 free and 80 available gives 1000 - (100 - 80) = 980.
        return statFs(path).getBlockCountLong() - (statFs(path).getFreeBlocksLong() - getAvailableBlocks(path));
    }

    @Override
    public long getAvailableBlocks(String path) {
        return statFs(path).getAvailableBlocksLong();
    }

    @Override
    public boolean isSameStorage(String firstPath, String secondPath) {
        String path = getSdCardRoot();
        String path2 = getExternalSdPath();
        // When the card path sits under the storage root, a prefix test on the root alone would
        // place both paths on one storage, so the card path is tested instead.
        if(path2.startsWith(path)) {
            // external sd is on internal storage, so we need to create a check for that.
            boolean startsWith1 = firstPath.startsWith(path2);
            boolean startsWith2 = secondPath.startsWith(path2);
            if (startsWith1 && startsWith2) {
                return true;
            }
            // Same storage when both paths are on the card or neither is.
            return !startsWith1 && !startsWith2;
        }
        // both paths must be either on the storage root or both outside of it
        boolean startsWith = firstPath.startsWith(path);
        boolean startsWith1 = secondPath.startsWith(path);
        if(startsWith && startsWith1) {
            return true;
        }
        // Example with root /sdcard and card /mnt/emmc: /sdcard/a and /data/b differ in prefix, so
        // the result is false.
        return !startsWith && !startsWith1;
    }

    @Override
    public boolean isSdCardMounted() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        // Requires both the mounted state and a storage directory the app can read and write.
        return state.equals("mounted") && isUsable(externalStorageDirectory);
    }

    @Override
    public long getBlockSize(String path) {
        return statFs(path).getBlockSizeLong();
    }

    public boolean isUsable(File f) {
        return f != null && f.canRead() && f.canWrite();
    }

    private static String sdCardRootErrorMessage() {
        return "Failed to retrieve sd card root";
    }
    
}
