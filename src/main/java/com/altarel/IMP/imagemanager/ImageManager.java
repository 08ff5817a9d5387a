package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the images of media items from their URLs, decoded down to the requested size.
 */
public final class ImageManager {

    private static final ImageManager instance = new ImageManager();

    private ExecutorService requests;

    private static final String VIDEO_FRAME_SCHEME = "videoframe";

    private ImageManager() {
    }

    /** Starts the worker that runs requestImage's loads (the photo editor's start). */
    public static synchronized void initialize(Context context) {
        if (instance.requests == null) {
            instance.requests = Executors.newSingleThreadExecutor();
        }
    }

    /** Stops the worker; loads still queued are dropped. */
    public static synchronized void release() {
        if (instance.requests != null) {
            instance.requests.shutdownNow();
            instance.requests = null;
        }
    }

    /**
     * Loads the image on the worker and tells the listener there, with the result or the error;
     * a request cancelled before it runs is dropped unheard.
     */
    public synchronized ImageRequest requestImage(URL url, int width, int height, int flags, ImageRequestOptions options,
            final ImageRequestListener listener) {
        final ImageRequest request = new ImageRequest(url, width, height, flags, options);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCancelled()) {
                    return;
                }
                try {
                    ImageResult result = loadImageWithOptions(request.getUrl(), request.getWidth(),
                            request.getHeight(), request.getFlags(), request.getOptions());
                    listener.imageRequestDidComplete(request, result,
                            result == null ? new IOException("No image at " + request.getUrl()) : null);
                } catch (Exception e) {
                    listener.imageRequestDidComplete(request, null, e);
                }
            }
        });
        return request;
    }

    public void cancelRequest(ImageRequest request) {
        request.cancel();
    }

    /**
     * The URL of a video file's frame at a time (microseconds); quality is how the frame is
     * picked, as MediaMetadataRetriever's option (2 the nearest sync frame, 3 the nearest frame).
     */
    public URL getVideoFrameURL(String videoPath, long timeUs, int quality) {
        return new URL(VIDEO_FRAME_SCHEME, "", videoPath + "?t=" + timeUs + "&q=" + quality);
    }

    public ExifInterface readExif(Context context, URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new ExifInterface(in);
        }
    }

    public static ImageManager getInstance() {
        return instance;
    }

    /** The artwork URL of an entity made by the app (collage, stickered photo) at a time. */
    public static URL createArtworkURL(MediaEntity entity, long time) {
        return new URL("artwork", "entity", entity.getPersistentID() + "?t=" + time);
    }

    public ImageResult loadImage(URL url, int width, int height, int flags) throws IOException {
        return loadImageWithOptions(url, width, height, flags, new ImageRequestOptions());
    }

    /** Null when there is no URL, or it needs the network and the options don't allow it. */
    public ImageResult loadImageWithOptions(URL url, int width, int height, int flags, ImageRequestOptions options)
            throws IOException {
        if (url == null || !options.isNetworkAllowed() && url.getScheme().startsWith("http")) {
            return null;
        }
        if (VIDEO_FRAME_SCHEME.equals(url.getScheme())) {
            return loadVideoFrame(url.getPath(), width, height);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = url.openStream()) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = Math.max(1, options.getSampleSize());
        while (!options.isFullResolution() && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = url.openStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        return bitmap != null ? new ImageResult(bitmap) : null;
    }

    /** Starts the worker if none runs (the story editor initializes, then starts the manager). */
    public synchronized void start() {
        if (requests == null) {
            requests = Executors.newSingleThreadExecutor();
        }
    }

    /** Decodes the frame a getVideoFrameURL path names, scaled to fit the size asked for. */
    private ImageResult loadVideoFrame(String framePath, int width, int height) throws IOException {
        int query = framePath.lastIndexOf("?t=");
        int quality = framePath.lastIndexOf("&q=");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(framePath.substring(0, query));
            long timeUs = Long.parseLong(framePath.substring(query + 3, quality));
            Bitmap frame = retriever.getScaledFrameAtTime(timeUs, Integer.parseInt(framePath.substring(quality + 3)),
                    width, height);
            return frame != null ? new ImageResult(frame) : null;
        } catch (RuntimeException e) {
            throw new IOException("No frame in " + framePath, e);
        } finally {
            retriever.release();
        }
    }
}
