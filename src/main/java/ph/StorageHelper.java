package ph;

import android.os.Environment;

import com.altarel.IMP.ui.application.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The device's storage volumes as the story devices see them: the primary external storage and
 * the app's folders on the other volumes.
 */
public final class StorageHelper {

    private static final StorageHelper instance = new StorageHelper();

    private StorageHelper() {
    }

    public static StorageHelper getInstance() {
        return instance;
    }

    /** The primary shared storage. */
    public static File getDefaultDir() {
        return Environment.getExternalStorageDirectory();
    }

    /** The roots of the app's external folders on every mounted volume. */
    public Collection<File> getExternalDirs() {
        Collection<File> dirs = new ArrayList<>();
        for (File dir : AppState.getInstance().getApplication().getExternalFilesDirs(null)) {
            if (dir != null) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    /** The volume name (file system id) of the path: "primary" on the primary storage, else its root folder name. */
    public String getVolumeName(String path) {
        String primary = getDefaultDir().getPath();
        if (path.startsWith(primary)) {
            return "primary";
        }
        String[] parts = path.split("/");
        return parts.length > 2 ? parts[2] : null;
    }

    public boolean isReadOnlyVolume(File root) {
        return root.exists() && !root.canWrite();
    }

    /** Names of the cache folders a device keeps under its root, the preferred first. */
    public String[] getDirNames(int kind) {
        return new String[] { ".realtimes_cache", "RealTimes/.cache" };
    }
}
