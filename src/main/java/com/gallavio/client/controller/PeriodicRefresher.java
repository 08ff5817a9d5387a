/*
 * Runs a task on a daemon thread in response to folder change notifications, at most once per
 * interval. onFoldersChanged notifies the worker, which leaves its wait, sleeps the interval, runs
 * the task and waits again; stop sets the stop flag and interrupts it.
 */
package com.gallavio.client.controller;

import com.gallavio.util.LogUtils;

public class PeriodicRefresher implements FolderChangeListener {

    protected RefreshThread worker;

    public PeriodicRefresher(Runnable task) {
        worker = new RefreshThread(task);
        worker.start();

        // Wait until the worker thread is waiting for notifications
        while (!worker.isReady()) {
            try {
                Thread.yield();
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onFoldersChanged() {
        RefreshThread currentWorker = this.worker;
        if (currentWorker != null) {
            currentWorker.wakeUp();
        }
    }

    public void stop() {
        RefreshThread currentWorker = this.worker;
        if (currentWorker != null) {
            currentWorker.requestStop();
            // The interrupt ends a wait or sleep at once so the loop sees stopRequested.
            worker.interrupt();
            worker = null;
        }
    }

    private static class RefreshThread extends Thread {

        /**
         * Throttle interval in milliseconds.
         */
        private long intervalMillis = 1000;

        private volatile boolean stopRequested = false;

        private volatile boolean ready = false;

        private final Object lock = new Object();

        private Runnable task;

        public RefreshThread(Runnable taskLabel) {
            setDaemon(true);
            task = taskLabel;
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * Takes lock, so while the worker runs the task or is between setting ready and waiting,
         * this blocks until it waits; a notify during the sleep finds no waiter and is dropped,
         * but the pending refresh covers it.
         */
        public void wakeUp() {
            synchronized(lock) {
                lock.notify();
            }
        }


        @Override
        public void run() {
            boolean refreshFlag = false;
            while(!stopRequested) {
                try {
                    synchronized(lock) {
                        if (!ready) {
                            ready = true;
                        }
                        // Example: a wake-up ends the wait and sets refreshFlag, the worker sleeps
                        // 1000 ms, then this branch runs the task once however many notifies came
                        // meanwhile.
                        if (refreshFlag) {
                            refreshFlag = false;
                            task.run();
                        }
                        lock.wait();
                        refreshFlag = true;
                    }
                    // Throttle refreshes to at most one per interval
                    Thread.sleep(intervalMillis);
                    // An interrupt during the wait leaves refreshFlag false; during the sleep it
                    // is already true, so the task still runs on the next pass unless a stop was
                    // requested.
                    refreshFlag = true;
                } catch (InterruptedException e) {
                    // ignore
                } catch (Throwable t) {
                    LogUtils.error("MetadataTableBasicUpdater", "Exception, while handling pending changes", t);
                }
            }
        }
    }
}
