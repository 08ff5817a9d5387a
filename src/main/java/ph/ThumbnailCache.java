/*
 * Resolves the thumbnail folder under the app's configured cache directory on every call and
 * creates it when it is missing.
 */
package ph;

import com.altarel.IMP.ui.application.AppState;

import java.io.File;

import settings.AppSettings;

/**
 * The folder of the story screens' cropped pictures and thumbnails.
 */
public final class ThumbnailCache {

    private static final ThumbnailCache instance = new ThumbnailCache();

    private ThumbnailCache() {
    }

    public static ThumbnailCache getInstance() {
        return instance;
    }

    public File getDirectory() {
        File dir = new File(AppSettings.getConfig().getCacheDirectory(AppState.getInstance().getApplicationContext(), true),
                "thumbnails");
        // Creates any missing parents too; a folder that already exists is left as it is.
        dir.mkdirs();
        return dir;
    }
}
