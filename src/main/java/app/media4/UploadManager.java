/*
 * Runs uploads with a bounded number active at once, through a single process-wide instance
 * created on first use. A dedicated worker thread loops in run. While fewer than
 * maxConcurrentUploads are active, it takes the first pending task that reports canUpload, records
 * it as active and hands it to a thread pool. Both lists are guarded by lock, whose notifyAll
 * wakes the worker after changes. close stops the worker and pool and clears the singleton, so a
 * later getInstance builds a fresh manager.
 */
package app.media4;

import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Media Upload Manager
 *
 */
public class UploadManager implements Runnable, Closeable {

    private static UploadManager instance;

    /**
     * Returns an instance of the UploadManager
     */
    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Thread pool that runs the uploads
     */
    private ThreadPoolExecutor executor;

    /**
     * Worker thread that starts new uploads when corresponding upload slots are available
     */
    private Thread worker;
    /**
     * Cleared by close to end the worker loop; volatile because it is written outside lock.
     */
    private volatile boolean running;

    private final Object lock = new Object();
    private int maxConcurrentUploads = 5;
    private ArrayList<UploadTask> pendingUploads = new ArrayList<UploadTask>();
    private ArrayList<UploadTask> activeUploads = new ArrayList<UploadTask>();

    /**
     * With no core threads and a SynchronousQueue, each task goes straight to an idle pool thread
     * or a new one, and idle threads end after 60 seconds.
     */
    private UploadManager() {
        // create thread pool
        executor = new UploadExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

        executor.setThreadFactory(new UploadThreadFactory());

        // Start the upload manager's worker thread
        worker = new Thread(this, "UploadManager");
        running = true;
        worker.start();
    }

    /**
     * Cancels all uploads
     */
    private void cancelAll() {
        synchronized (lock) {
            for (UploadTask transfer : new ArrayList<UploadTask>(pendingUploads)) {
                transfer.markDone();
            }

            for (UploadTask transfer : new ArrayList<UploadTask>(activeUploads)) {
                transfer.markDone();
            }
        }
    }

    /**
     * Remove one particular UploadTask.
     *
     * @param upload The UploadTask to remove.
     */
    public void removeUpload(UploadTask upload) {
        synchronized (lock) {
            pendingUploads.remove(upload);
            activeUploads.remove(upload);
            // Wakes the worker so it can fill a freed slot without waiting out its timeout.
            lock.notifyAll();
        }
    }

    private UploadTask takeNextUpload() {
        UploadTask ret;
        synchronized (lock) {
            while (running) { // if the manager is shutting down, return null
                if (!pendingUploads.isEmpty() && activeUploads.size() < maxConcurrentUploads)
                {
                    for (UploadTask transfer : pendingUploads) {
                        // Tasks that cannot upload yet stay pending in their place. The loop
                        // returns right after removing, so the for-each never continues over a
                        // changed list.
                        if(!transfer.canUpload()) {
                            continue;
                        }
                        ret = transfer;
                        pendingUploads.remove(ret);
                        return ret;
                    }
                }

                try {
                    // The half-second timeout makes the worker recheck canUpload even when nothing
                    // notifies it.
                    lock.wait(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException{
        logging.Logger.info("RP-Transfer", "closing Upload Manager");

        // Cleared before waking the worker, so its wait loop exits and run ends.
        running = false;
        cancelAll();
        synchronized (lock) {
            pendingUploads.clear();
            activeUploads.clear();
            lock.notifyAll();
        }

        try {
            worker.interrupt();
            // join waits until run has returned, so no task reaches the pool after shutdownNow.
            worker.join();
        } catch (InterruptedException e) {
            // ignore
        }
        worker = null;

        executor.shutdownNow();
        executor = null;

        synchronized (UploadManager.class) {
            instance = null;
        }

    }

    @Override
    public void run() {
        UploadTask upload;
        while ((upload = takeNextUpload()) != null) {
            logging.Logger.info("RP-Transfer", "time in upload queue: " + (SystemClock.elapsedRealtime() - upload.getTotalSize()));
            synchronized (lock) {
                // Added to the active list before the pool runs it, so the concurrency limit
                // already counts it.
                activeUploads.add(upload);
            }
            executor.execute(upload);

            logging.Logger.info("RP-Transfer", "Starting new upload: " + upload);
        }
    }

    private class UploadExecutor extends ThreadPoolExecutor
    {
        UploadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                        TimeUnit unit, BlockingQueue<Runnable> workQueue)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        /**
         * The pool calls start on the task's thread just before it runs and pause after it ends,
         * even when it throws.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            ((TransferTask)r).pause();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            ((TransferTask)r).start();
        }
    }

    private static class UploadThreadFactory implements ThreadFactory {
        private static int threadNumber = 1;

        @Override
        public Thread newThread(Runnable r) {
            String name = "Upload-" + threadNumber++;
            return new Thread(r, name);
        }
    }
}
