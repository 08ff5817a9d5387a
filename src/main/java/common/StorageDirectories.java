package common;

import com.altarel.IMP.ui.application.AppState;

import java.io.File;

import settings.AppSettings;

/**
 * The folders the story screens write to.
 */
public final class StorageDirectories {

    private static final StorageDirectories instance = new StorageDirectories();

    private StorageDirectories() {
    }

    public static StorageDirectories getInstance() {
        return instance;
    }

    /** Where exported stories' artwork is written: "exports" in the story cache folder. */
    public File getExportDirectory() {
        File dir = new File(AppSettings.getConfig().getCacheDirectory(AppState.getInstance().getApplicationContext(), true),
                "exports");
        dir.mkdirs();
        return dir;
    }
}
