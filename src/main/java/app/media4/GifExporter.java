/*
 * Writes an Animation's GIF frames to a file. export schedules exportGif on the injected executor
 * and reports the outcome to the listener. exportGif builds one color histogram from all frames,
 * derives a 256-color median-cut palette from it, quantizes the frames in parallel on a temporary
 * thread pool and writes them to a GifEncoder in order, returning any failure instead of throwing
 * it.
 */
package app.media4;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import com.altarel.IMP.animation.Animation;
import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.BitmapLoader;
import com.altarel.IMP.animation.ColorHistogram;
import com.altarel.IMP.animation.FrameProducer;
import com.altarel.IMP.animation.GifEncoder;
import com.altarel.IMP.animation.IndexedFrame;
import com.altarel.IMP.animation.MedianCutQuantizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Generates the GIF
 */
public class GifExporter implements FrameExporter {
    private final BitmapLoader bitmapLoader;
    /**
     * Runs whole exports; frame quantization uses a separate pool created per export.
     */
    private final ExecutorService executor;

    public GifExporter(BitmapLoader bitmapLoader, ExecutorService executor) {
        this.bitmapLoader = bitmapLoader;
        this.executor = executor;
    }

    /**
     * Merges color counts from every frame into one histogram, so the single quantizer built from
     * it serves all frames alike.
     */
    private ColorHistogram buildHistogram(List<Uri> frames) {
        ColorHistogram histogram = null;
        for (Uri frameUri : frames) {
            Bitmap frameBitmap = bitmapLoader.loadBitmap(frameUri);
            ColorHistogram frameHistogram = new ColorHistogram(readPixels(frameBitmap));
            if (histogram == null) {
                histogram = frameHistogram;
            } else {
                histogram = ColorHistogram.merge(histogram, frameHistogram);
            }
        }
        histogram = histogram.reduce(5);
        return histogram;
    }

    /**
     * Returns null on success, otherwise the I/O, execution or interruption error, or a
     * RuntimeException when the encoder rejects a frame.
     */
    private Throwable exportGif(Animation animation, File saveFile) {
        Logger.w("Animation-export", "Start exporting animation to GIF");
        long measureStartTs = SystemClock.elapsedRealtime();
        final List<Uri> frames = animation.getFrames(AnimationExportType.GIF);
        GifEncoder enc = new GifEncoder();
        FileOutputStream fos = null;
        ThreadPoolExecutor executatorService = null;
        try {
            fos = new FileOutputStream(saveFile);
            enc.start(fos);
            enc.setRepeat(0);
            enc.setDelay(animation.getFrameDelay());

            ColorHistogram histogram = buildHistogram(frames);

            final MedianCutQuantizer quantizer = new MedianCutQuantizer(histogram, 256);

            final FrameProducer frameProducer = new FrameProducer(bitmapLoader, quantizer);
            List<Future<IndexedFrame>> results;
            RuntimeException exception = null;

            // Core and maximum size both equal the processor count and the queue is unbounded, so
            // at most that many frames are quantized at once while the rest wait.
            int qty = Runtime.getRuntime().availableProcessors();
            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
            executatorService = new ThreadPoolExecutor(qty, qty, 1, TimeUnit.SECONDS, queue);
            results = new ArrayList<Future<IndexedFrame>>(20);
            for (final Uri frameUri : frames) {
                Future<IndexedFrame> future = executatorService.submit(new Callable<IndexedFrame>() {
                    @Override
                    public IndexedFrame call() {
                        return frameProducer.produceFrame(frameUri);
                    }
                });
                results.add(future);
            }

            // Futures are read in submission order, so frames reach the encoder in animation order
            // whatever thread finishes first; get blocks for each and wraps a producer failure in
            // ExecutionException.
            for (Future<IndexedFrame> future : results) {
                IndexedFrame enc__result = future.get();
                // A rejected frame stops writing, but the encoder is still finished and the file
                // closed before the error is returned.
                if (!enc.addFrame(enc__result)) {
                    exception = new RuntimeException("Error writing gif");
                    break;
                }
            }

            enc.finish();
            fos.close();
            long finishedTs = SystemClock.elapsedRealtime();
            Logger.e("Animation-export", "Animation exported to GIF in " + (finishedTs - measureStartTs));
            return exception;
        } catch (IOException e) {
            Logger.logException("Animation-export", "Cannot save GIF", e);
            return e;
        } catch (ExecutionException | InterruptedException e) {
            Logger.logException("Animation-export", "Error saving GIF", e);
            return e;
        } finally {
            // Shutdown runs on every path; it lets already submitted frame tasks complete but
            // takes no new ones.
            if (executatorService != null) {
                executatorService.shutdown();
            }
            // Closes the stream again for paths that left the try block before the earlier close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies all pixels row by row with stride equal to width, giving w * h packed color ints.
     */
    private static int[] readPixels(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] retval = new int[w * h];
        bm.getPixels(retval, 0, w, 0, 0, w, h);
        return retval;
    }

    @Override
    public Future<?> export(final Animation animation, final File file, final FileErrorListener listener) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Throwable e = exportGif(animation, file);
                if (listener != null) {
                    listener.onError(file, e);
                }
            }
        });
    }
}
