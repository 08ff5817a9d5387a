// Stand-in for the IMG.LY SDK's VideoSource (outside code): reads a video's size and duration
// with MediaMetadataRetriever; video decoding itself is not rebuilt.
package ly.img.android.pesdk.backend.decoder;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import ly.img.android.BitmapUtils;
import ly.img.android.pesdk.backend.model.ImageSize;

public class VideoSource {
    private final Uri uri;
    private boolean read;
    private boolean supported;
    private ImageSize size = ImageSize.ZERO;
    private long durationInMicroseconds = -1;

    private VideoSource(Uri uri) {
        this.uri = uri;
    }

    public static VideoSource create(Uri uri) {
        return new VideoSource(uri);
    }

    public Uri getUri() {
        return uri;
    }

    private synchronized void readInfo() {
        if (read) {
            return;
        }
        read = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(BitmapUtils.getAppContext(), uri);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            supported = "yes".equals(hasVideo);
            if (width != null && height != null) {
                size = new ImageSize(Integer.parseInt(width), Integer.parseInt(height));
            }
            if (duration != null) {
                durationInMicroseconds = Long.parseLong(duration) * 1000L;
            }
        } catch (RuntimeException e) {
            supported = false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isSupportedVideoContainer() {
        readInfo();
        return supported;
    }

    public ImageSize getSize() {
        readInfo();
        return size;
    }

    public long getDurationInMicroseconds() {
        readInfo();
        return durationInMicroseconds;
    }
}
