package storage;

import android.content.Context;

import java.io.File;

/**
 * The app's local storage. init, run at start before the watch folders and workers, makes sure
 * the app's files and cache directories exist.
 */
public class StorageManager {

    private static StorageManager instance;

    private final Context context;

    private StorageManager(Context context) {
        this.context = context;
    }

    public static synchronized StorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new StorageManager(context.getApplicationContext());
        }
        return instance;
    }

    public void init() {
        ensureDirectory(context.getFilesDir());
        ensureDirectory(context.getCacheDir());
    }

    private static void ensureDirectory(File directory) {
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
    }
}
