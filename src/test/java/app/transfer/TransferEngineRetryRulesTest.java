/*
 * Drives TransferEngine with stub collaborators, each test through one call to run. The stubs are
 * a Queue of Entry objects, each returning a preset TransferResult when executed, a network
 * observer fixed on Wi-Fi, a constraint accepting any network, and a retry scheduler that records
 * each requested delay. Every test queues two entries and then checks three things: the flags the
 * engine set, which entries it removed and which retries it asked for. Because getNext skips only
 * removed, failed and server-full entries, an unflagged entry left pending would be handed out
 * again; the tests that end the run show it by the second entry never executing.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.connectivity.NetworkStatusObserver;
import app.network.NetworkSetupRunner;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.transfer.TransferResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import transfer.InfoListener;

/**
 * The rules by which the transfer engine (UploadWorker's and DownloadWorker's job) settles each
 * queued transfer: which outcomes ask for a retry, which drop the entry and which stop the run.
 * The queue here answers as the app's queues do: the next entry is the first one not failed and
 * not stopped on a full server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app itself is not started
public class TransferEngineRetryRulesTest {

    /**
     * Filled by the scheduler lambda in run as "delay unit", e.g. "15 MINUTES"; JUnit creates a
     * new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> retries = new ArrayList<>();

    @Test
    public void aFailedTransferIsFlaggedAndRetriedOnceAfterFifteenMinutesWhileTheRunGoesOn() {
        // SUCCESS after FAILED shows that the run continues: the failed entry is flagged, so
        // getNext moves past it to the second entry.
        Queue queue = run(TransferResult.FAILED, TransferResult.SUCCESS);

        assertTrue(queue.entries.get(0).failed);
        // One failure yields exactly one scheduled retry, 15 minutes out.
        assertEquals(List.of("15 MINUTES"), retries);
        // Only the successful entry is removed; the failed one stays queued with its flag set.
        assertEquals(List.of(queue.entries.get(1)), queue.removed);
    }

    @Test
    public void anEntryThatCannotSucceedIsFlaggedOrDroppedWithoutRetry() {
        // Both results end the entry without a retry, but differently: the first is kept and
        // flagged failed, while the oversized one is removed from the queue.
        Queue queue = run(TransferResult.NOT_RECOVERABLE_ERROR, TransferResult.EXCEEDS_MAX_SIZE);

        assertTrue(queue.entries.get(0).failed);
        assertEquals(List.of(queue.entries.get(1)), queue.removed);
        assertTrue(retries.isEmpty());
    }

    @Test
    public void aFullStorageStopsTheRunAndKeepsTheEntryForWhenSpaceIsFreed() {
        Queue queue = run(TransferResult.STORAGE_FULL, TransferResult.SUCCESS);

        // STORAGE_FULL sets the server-full flag and, through updateDeviceFull, the device-full
        // flag on the same entry.
        assertTrue(queue.entries.get(0).serverFull);
        assertTrue(queue.entries.get(0).deviceFull);
        // getNext would now skip the server-full entry and return the second, so its not executing
        // shows that the engine stopped rather than moving on.
        assertFalse(queue.entries.get(1).executed);
        assertTrue(queue.removed.isEmpty());
        assertTrue(retries.isEmpty());
    }

    @Test
    public void anInterruptedTransferStopsTheRunAndLeavesItsEntryPending() {
        Queue queue = run(TransferResult.INTERRUPTED, TransferResult.SUCCESS);

        // INTERRUPTED sets no flag, so entry 0 is still eligible; the second entry not executing
        // shows that the run ended instead of continuing.
        assertFalse(queue.entries.get(0).failed);
        assertFalse(queue.entries.get(1).executed);
        assertTrue(queue.removed.isEmpty());
        assertTrue(retries.isEmpty());
    }

    /** Runs the engine, online on Wi-Fi, over one queued entry per result. */
    private Queue run(TransferResult... results) {
        // One entry per result, in order, so entries.get(i) pairs with the i-th argument.
        Queue queue = new Queue();
        for (TransferResult result : results) {
            queue.entries.add(new Entry(result));
        }
        // Status and constraint are fixed, so the outcome of each test depends only on the queued
        // results.
        NetworkStatusObserver wifi = new NetworkStatusObserver() {
            @Override
            public NetworkStatus getStatus() {
                return NetworkStatus.CONNECTED_WIFI;
            }
        };
        NetworkSetupRunner anyNetwork = new NetworkSetupRunner() {
            @Override
            public NetworkConstraint getNetworkConstraint() {
                return NetworkConstraint.ANY;
            }
        };
        // The first argument maps an entry to its transfer: a task that marks the entry executed
        // and returns its preset result. The scheduler argument records each delay and unit, and
        // execute returns before the assertions read the queue.
        new TransferEngine<InfoListener, Entry>(entry -> () -> {
            entry.executed = true;
            return entry.result;
        }, queue, wifi, anyNetwork, (delay, unit) -> retries.add(delay + " " + unit), "test").execute();
        return queue;
    }

    /**
     * Never forced or pause-forced; each setter just records the value the engine hands it, so the
     * tests can read it back.
     */
    private static final class Entry implements UploadState {
        final TransferResult result;
        boolean executed;
        boolean failed;
        boolean serverFull;
        boolean deviceFull;

        Entry(TransferResult result) {
            this.result = result;
        }

        @Override public boolean isForced() { return false; }
        @Override public boolean isPauseForced() { return false; }
        @Override public void setFailed(boolean failed) { this.failed = failed; }
        @Override public boolean isServerFull() { return serverFull; }
        @Override public void setServerFull(boolean serverFull) { this.serverFull = serverFull; }
        @Override public void updateDeviceFull(boolean val) { this.deviceFull = val; }
    }

    private static final class Queue implements TransferSource<Entry> {
        final List<Entry> entries = new ArrayList<>();
        final List<Entry> removed = new ArrayList<>();

        @Override public Entry getNext() {
            // Null once every entry is removed, failed or server-full; e.g. after FAILED on entry
            // 0 and SUCCESS on entry 1, nothing is left to hand out.
            return entries.stream().filter(e -> !removed.contains(e) && !e.failed && !e.serverFull).findFirst().orElse(null);
        }
        @Override public Entry getNextForced() { return getNext(); }
        @Override public Entry getNextNotLarge() { return getNext(); }
        @Override public void update(Entry item) { }
        @Override public void remove(Entry item) { removed.add(item); }
        /**
         * Emits the whole list once, removed entries included.
         */
        @Override public Observable<List<Entry>> observeAll() { return Observable.just(entries); }
        @Override public void clearFailed() { }
        @Override public void clearServerFull() { }
        @Override public void clearBlockingFlags() { }
        @Override public boolean hasFailedUploads() { return false; }
        @Override public boolean hasBlockingUploads() { return false; }
        @Override public boolean isServerFull() { return false; }
    }
}
