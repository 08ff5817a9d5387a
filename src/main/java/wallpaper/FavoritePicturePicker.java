package wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.gallavio.domain.service.ImageLoader;
import com.gallavio.media.model.MetadataResponse;
import com.gallavio.media.model.PictureMetadata;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import picture.FavoritePicturesFetcher;

/**
 * Picks one of the user's favourite cloud pictures at random and sets it as the lock-screen
 * wallpaper. Both calls block, so they run on a worker thread.
 */
public class FavoritePicturePicker {

    private final Context context;
    private final FavoritePicturesFetcher fetcher;
    private final ImageLoader imageLoader;
    private final Random random = new Random();

    public FavoritePicturePicker(Context context, FavoritePicturesFetcher fetcher, ImageLoader imageLoader) {
        this.context = context;
        this.fetcher = fetcher;
        this.imageLoader = imageLoader;
    }

    /**
     * Null when there is no favourite or its picture can't be loaded.
     */
    public Bitmap pickRandomFavorite() {
        MetadataResponse response = fetcher.fetchFavoritePictures();
        List<PictureMetadata> pictures = response.getPicture();
        if (pictures == null || pictures.isEmpty()) {
            return null;
        }
        PictureMetadata picture = pictures.get(random.nextInt(pictures.size()));
        String url = picture.getViewurl();
        // A relative view url is taken against the media server url of the response.
        if (url != null && !url.startsWith("http") && response.getMediaServerUrl() != null) {
            url = response.getMediaServerUrl() + url;
        }
        if (url == null) {
            return null;
        }
        return imageLoader.loadBitmap(url, null).blockingGet();
    }

    public void setLockScreenWallpaper(Bitmap wallpaper) {
        try {
            WallpaperManager.getInstance(context).setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK);
        } catch (IOException e) {
            Log.error("FavoritePicturePicker", () -> "Cannot set the lock screen wallpaper", e);
        }
    }
}
