/*
 * Encodes an Animation into a video file on a supplied ExecutorService, so callers get a Future
 * instead of blocking. export submits a task that calls renderVideo, which builds a VideoRenderer
 * from the shared AnimationHost and writes through the ContentResolver, then reports the outcome
 * to the listener.
 */
package app.media4;

import android.content.ContentResolver;
import android.os.SystemClock;

import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.AnimationHost;
import com.altarel.IMP.animation.Animation;
import com.altarel.IMP.animation.VideoRenderer;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AnimationExporter implements FrameExporter {
    private final AnimationHost animationHost;
    private final ContentResolver contentResolver;
    private final ExecutorService executor;

    public AnimationExporter(AnimationHost animationHost,
                             ContentResolver resolver,
                             ExecutorService executor) {
        this.animationHost = animationHost;
        this.contentResolver = resolver;
        this.executor = executor;
    }

    /**
     * Returns the failure instead of throwing it, or null on success, so the calling task can pass
     * one value to the listener.
     */
    private Throwable renderVideo(File file, Animation animation, FileErrorListener listener) {
        // A task interrupted before it starts reports an InterruptedException and skips encoding.
        if(Thread.currentThread().isInterrupted()) {
            return new InterruptedException();
        }

        try {
            String videoPath = file.toString();
            long start = SystemClock.elapsedRealtime();
            VideoRenderer exporter = new VideoRenderer(this.animationHost, animation.getRenderSource());
            exporter.encode(videoPath, animation.getExportSettings(AnimationExportType.VIDEO), contentResolver, animation.getExportExtras());

            logging.Logger.info("Animation-export", "Animation encoding finished in: "
                    + (SystemClock.elapsedRealtime() - start) + "ms");
            return null;
        } catch (Exception e) {
            logging.Logger.warn("Animation-export", "Cannot save video " + e);
            return e;
        }
    }

    @Override
    public Future<?> export(final Animation animation,
                            final File file,
                            final FileErrorListener listener) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Throwable error = renderVideo(file, animation, listener);
                // onError is called on both paths, and a null error means the file was written;
                // with a null listener the result is dropped.
                if(listener != null) {
                    listener.onError(file, error);
                }
            }
        });
    }
}
