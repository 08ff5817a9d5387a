/*
 * Keeps a reference-counted single instance that runs one worker thread, which takes transfers
 * from a shared queue and starts them. retain creates the instance on the first call and release
 * closes it once every retain is matched, so getInstance returns null outside that span. queue and
 * runningTransfers are guarded by lock, and every change to them calls notifyAll so the waiting
 * worker rescans. A transfer stays in the queue while it runs and leaves it when a
 * transfer.state.change notification reports it completed, cancelled or failed. Suspend and resume
 * notifications from the event bus switch background mode, which holds wake and Wi-Fi locks and
 * can arm a ten-minute shutdown timer.
 */
package app.media4;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.TransferStatusNotifier;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.NetworkMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import gh.SharedServices;
import common.EventBus;
import logging.Logger;
import common.NotificationListener;
import ph.SharedResource;
import settings.Preferences;

public class TransferManager implements Runnable, NotificationListener {
    /**
     * Number of retain calls not yet matched by release; the instance exists only while it is
     * above zero.
     */
    private static int refCount = 0;
    private static TransferManager instance = null;
    /**
     * Every transfer not yet completed, cancelled or failed, including those already running;
     * enqueue puts transfers with priority below 2 at the front.
     */
    private ArrayList<Transfer> queue;
    /**
     * The transfers the worker has started, which canStart counts against the per-source and
     * per-destination limits; nextTransfer prunes it to entries still in the queue.
     */
    private ArrayList<Transfer> runningTransfers;
    /**
     * Filled and emptied only through registerTransfer and unregisterTransfer, keyed by
     * TransferStatusNotifier.transferKey; unlike the lists, it is not accessed under lock.
     */
    private HashMap<String, Transfer> transfersByKey;
    private final Object lock = new Object();
    private String defaultId;
    /**
     * Tracks which of the active or inactive notifications was posted last, so each change of
     * state is posted once.
     */
    private boolean active;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Read from preferences at construction; when false, suspending with pending transfers arms
     * the shutdown timer.
     */
    private boolean backgroundTransfersEnabled;
    private Timer shutdownTimer;
    /**
     * Set on suspend when the queue is not empty; while true, nextTransfer returns null once the
     * queue drains, which ends the worker.
     */
    private boolean inBackground = false;
    private Thread worker;
    /**
     * While false, every change to the queue calls saveState at once.
     */
    private boolean persistEnabled;
    private Context context;
    private boolean running = false;
    private boolean paused = false;
    private int maxActive;
    private int maxPerSource;
    private int maxPerDestination;

    /**
     * Same as createTransferWithProfile with flags 0, no transcoding profile and no options.
     */
    public Transfer createTransfer(Device destination, MediaItem item) {
        return createTransferWithProfile(destination, item, 0, null, null);
    }

    /**
     * Reuses an already queued transfer for the same destination and media entity, unless the
     * flags make cancelOnFlags cancel and remove it. In that case a new one is always created.
     * Transfer.create may return null; then nothing is queued and null is returned.
     */
    public Transfer createTransferWithProfile(Device destination, MediaItem item, int i, HelixVideoTranscoder.Profile profile, List<String> list) {
        Transfer existingTransfer = findExisting(destination, item);
        if (existingTransfer == null || !cancelOnFlags(existingTransfer, i)) {
            // Reached when nothing was found or nothing was removed, so a fresh scan decides
            // whether to hand back the queued transfer.
            existingTransfer = findExisting(destination, item);
            if (existingTransfer != null) {
                return existingTransfer;
            }
        }
        Transfer andCreateTransfer = Transfer.create(destination, item, profile, i);
        if (andCreateTransfer != null) {
            andCreateTransfer.setOptions(list);
            enqueue(andCreateTransfer);
        }
        return andCreateTransfer;
    }

    /**
     * Null when no transfer was registered under that key.
     */
    public Transfer getTransfer(String str) {
        return (Transfer) this.transfersByKey.get(str);
    }

    /**
     * Returns the first queued transfer, in queue order, whose destination id equals the device's
     * and whose entity matches by isSameEntity.
     */
    private Transfer findExisting(Device device, MediaItem item) {
        synchronized (this.lock) {
            Iterator it = this.queue.iterator();
            while (it.hasNext()) {
                Transfer transfer = (Transfer) it.next();
                if (transfer.getDestinationId().equals(device.getDeviceId())) {
                    if (isSameEntity(transfer.getMediaEntity(), item)) {
                        Logger.e("RP-Transfer", "transfer is already queued");
                        return transfer;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Two entities match when they are the same object; when both object IDs are nonzero and
     * equal; when their global persistent IDs are equal and not null; when one is a video story
     * whose persistent ID begins the other's global persistent ID; or when one is a group that
     * contains the other item. An object ID of 0 on either side skips the ID test, so an entity
     * with ID 0 can still match through its persistent IDs.
     */
    private boolean isSameEntity(MediaEntity mediaEntity, MediaEntity mediaEntity2) {
        if (mediaEntity == mediaEntity2) {
            return true;
        }
        if (mediaEntity == null || mediaEntity2 == null) {
            return false;
        }
        long objectID = mediaEntity.getObjectID();
        long objectID2 = mediaEntity2.getObjectID();
        // True only when both IDs are nonzero and equal.
        if (!(objectID == 0 || objectID2 == 0 || objectID != objectID2)) {
            return true;
        }
        String globalPersistentID = mediaEntity.getGlobalPersistentID();
        String globalPersistentID2 = mediaEntity2.getGlobalPersistentID();
        // Entered when the global IDs do not match; equal non-null global IDs skip the block and
        // return true below.
        if (globalPersistentID == null || !globalPersistentID.equals(globalPersistentID2)) {
            String persistentID = mediaEntity.getPersistentID();
            String persistentID2 = mediaEntity2.getPersistentID();
            if (mediaEntity.isVideoStory() && globalPersistentID2 != null && persistentID != null && globalPersistentID2.startsWith(persistentID)) {
                return true;
            }
            if (mediaEntity2.isVideoStory() && globalPersistentID != null && persistentID2 != null && globalPersistentID.startsWith(persistentID2)) {
                return true;
            }
            // The group test is tried in both orders, so the argument order does not matter.
            if ((mediaEntity instanceof MediaItemGroup) && (mediaEntity2 instanceof MediaItem)) {
                if (groupContainsItem((MediaItemGroup) mediaEntity, (MediaItem) mediaEntity2)) {
                    return true;
                }
            }
            if (!(mediaEntity instanceof MediaItem) || !(mediaEntity2 instanceof MediaItemGroup)) {
                return false;
            }
            return groupContainsItem((MediaItemGroup) mediaEntity2, (MediaItem) mediaEntity);
        }
        return true;
    }

    /**
     * An item with no global persistent ID never matches, and group members without one are
     * skipped.
     */
    private boolean groupContainsItem(MediaItemGroup mediaItemGroup, MediaItem mediaItem) {
        String globalPersistentID = mediaItem.getGlobalPersistentID();
        if (globalPersistentID != null) {
            for (MediaItem globalPersistentID2 : mediaItemGroup.getItems()) {
                String globalPersistentID3 = globalPersistentID2.getGlobalPersistentID();
                if (globalPersistentID3 != null) {
                    if (globalPersistentID3.equals(globalPersistentID)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the existing transfer only when the flags share a bit with mask 288 and its priority
     * is above 1; transfers with priority 0 or 1 are never replaced this way.
     */
    private boolean cancelOnFlags(Transfer transfer, int i) {
        if ((i & 288) == 0 || transfer.getPriority() <= 1) {
            return false;
        }
        removeTransfer(transfer);
        return true;
    }

    public void registerTransfer(Transfer transfer) {
        this.transfersByKey.put(TransferStatusNotifier.transferKey(transfer), transfer);
    }

    public void unregisterTransfer(Transfer transfer) {
        this.transfersByKey.remove(TransferStatusNotifier.transferKey(transfer));
    }

    /**
     * Two passes over the queue put visible in-progress transfers first, then visible idle ones,
     * each in queue order. For example, with a queue of [A idle, B in progress], both matching,
     * the result is [B, A].
     */
    public List<Transfer> getTransfersFor(MediaEntity mediaEntity) {
        List<Transfer> arrayList = new ArrayList();
        synchronized (this.lock) {
            for (int i = 0; i < this.queue.size(); i++) {
                Transfer transfer = (Transfer) this.queue.get(i);
                if (transfer.isVisible() && transfer.isInProgress()) {
                    if (isSameEntity(transfer.getMediaEntity(), mediaEntity)) {
                        arrayList.add(transfer);
                    }
                }
            }
            for (int i2 = 0; i2 < this.queue.size(); i2++) {
                Transfer transfer2 = (Transfer) this.queue.get(i2);
                if (transfer2.isVisible() && !transfer2.isInProgress()) {
                    if (isSameEntity(transfer2.getMediaEntity(), mediaEntity)) {
                        arrayList.add(transfer2);
                    }
                }
            }
        }
        return arrayList;
    }

    public List<Transfer> getTransfersForDevices(List<Device> list) {
        List<Transfer> arrayList = new ArrayList();
        synchronized (this.lock) {
            for (int i = 0; i < this.queue.size(); i++) {
                Transfer transfer = (Transfer) this.queue.get(i);
                if (transfer.isVisible()) {
                    if (transfer.isInProgress()) {
                        for (Device device : list) {
                            // Devices are compared by reference, not by device id, so an equal but
                            // separate Device object does not match.
                            if (transfer.getDestination() == device) {
                                arrayList.add(transfer);
                                break;
                            }
                        }
                    }
                }
            }
            for (int i2 = 0; i2 < this.queue.size(); i2++) {
                Transfer transfer2 = (Transfer) this.queue.get(i2);
                if (transfer2.isVisible() && !transfer2.isInProgress()) {
                    for (Device device2 : list) {
                        if (transfer2.getDestination() == device2) {
                            arrayList.add(transfer2);
                            break;
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Private, so instances come only from retain. The wake and Wi-Fi locks are created here but
     * acquired only when the app suspends with work queued.
     */
    private TransferManager(Context context) {
        Logger.e("RP-Transfer", "starting TransferManager");
        this.context = context;
        this.queue = new ArrayList();
        this.runningTransfers = new ArrayList();
        this.transfersByKey = new HashMap();
        this.defaultId = "000000000000000";
        EventBus.getInstance().addObserver(this, "app.suspending");
        EventBus.getInstance().addObserver(this, "app.resumed");
        EventBus.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        EventBus.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
        EventBus.getInstance().addObserver(this, "transfer.state.change");
        this.wakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(1, "TMWakeLock");
        this.wifiLock = ((WifiManager) this.context.getSystemService("wifi")).createWifiLock(3, "TMWifiLock");
        this.backgroundTransfersEnabled = Preferences.getBoolean("transfer_manager_background_transfers_setting", true);
        Preferences.getBoolean("transfer_manager_prompt_on_cellular_setting", false);
        SharedResource.getInstance();
    }

    /**
     * Allows up to 5 running transfers overall and 1 each per source type and destination type,
     * then starts the worker.
     */
    private void onOpen() {
        Logger.e("RP-Transfer", "onOpen()");
        this.maxActive = 5;
        this.maxPerSource = 1;
        this.maxPerDestination = 1;
        startThread();
    }

    /**
     * Starts a worker only when none is recorded; run's finally block, onShutdownTimer and close
     * clear the field so a later call can start a new one.
     */
    private void startThread() {
        if (this.worker == null) {
            this.running = true;
            this.worker = new Thread(this, "TransferManager");
            this.worker.start();
        }
    }

    /**
     * The application context is kept, not the caller's, since the instance outlives the caller's
     * retain.
     */
    public static synchronized void retain(Context context) {
        synchronized (TransferManager.class) {
            if (refCount == 0) {
                instance = new TransferManager(context.getApplicationContext());
                instance.onOpen();
            }
            refCount++;
        }
    }

    /**
     * The instance is detached under the class lock but closed outside it; exceptions from close
     * are ignored. An unmatched release resets the count to 0 instead of letting it go negative.
     */
    public static void release() {
        TransferManager instance;
        synchronized (TransferManager.class) {
            refCount--;
            if (refCount <= 0) {
                instance = TransferManager.instance;
                refCount = 0;
                TransferManager.instance = null;
            } else {
                instance = null;
            }
        }
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
            }
        }
    }

    // Blocks until a queued transfer may start; returns null once the queue has drained in the background.
    private Transfer nextTransfer() {
        Transfer transfer = null;
        outer:
        while (true) {
            // i is reset only when the outer loop repeats. A plain continue of the inner loop
            // resumes the scan at the next index.
            int i = 0;
            while (this.running && !this.paused) {
                transfer = null;
                boolean isEmpty;
                synchronized (this.lock) {
                    // A transfer that ended on another thread left the queue only: it leaves the
                    // running ones here, on this thread, whose canStart walks them under the lock.
                    this.runningTransfers.retainAll(this.queue);
                    isEmpty = this.queue.isEmpty();
                    // Only in background mode does an empty queue end the worker; in the
                    // foreground it waits for new work.
                    if (isEmpty && this.inBackground) {
                        return null;
                    }
                    // Scans only while a running slot is free, picking the first transfer from
                    // index i that is not already in progress.
                    if (this.runningTransfers.size() < this.maxActive && !this.queue.isEmpty() && this.runningTransfers.size() < this.maxActive) {
                        for (; i < this.queue.size(); i++) {
                            Transfer transfer2 = (Transfer) this.queue.get(i);
                            if (transfer2 != null && !transfer2.isInProgress()) {
                                transfer = transfer2;
                                break;
                            }
                        }
                    }
                }
                if (transfer != null) {
                    if (canStart(transfer)) {
                        synchronized (this.lock) {
                            // canStart ran after the lock was released, so the transfer may have been
                            // removed, or the manager paused or stopped, in the meantime. Any of
                            // these sends the scan back to the head of the queue.
                            if (this.running && !this.paused && this.queue.contains(transfer)) {
                                return transfer;
                            }
                        }
                        continue outer;
                    }
                    // A candidate that may not start yet is skipped, and the scan resumes with the
                    // one after it.
                    i++;
                    continue;
                }
                // No candidate was found; an empty queue also posts the inactive notification.
                if (isEmpty) {
                    markInactive();
                }
                synchronized (this.lock) {
                    try {
                        long j;
                        // An empty queue waits up to 20 seconds; otherwise a 2-second wait
                        // re-checks transfers that may later pass canStart even without a
                        // notifyAll.
                        if (this.queue.isEmpty()) {
                            j = 20000;
                        } else {
                            j = 2000;
                        }
                        this.lock.wait(j);
                    } catch (InterruptedException e) {
                    }
                }
                continue outer;
            }
            // Stopping or pausing returns null, which ends run and its thread; resume or another
            // startThread call begins a new one.
            return null;
        }
    }

    /**
     * Returns false before the transfer's earliest start time and true at once if it is already
     * running. Otherwise it counts running transfers of the same source type with device usage 1
     * or 3, and of the same destination type with usage 2 or 3. With both limits at 1, a single
     * such transfer blocks the start: one running transfer of the same source type with usage 1
     * gives a count of 1, which is not below 1. If neither limit is reached, the transfer's own
     * isReady decides.
     */
    private boolean canStart(Transfer transfer) {
        boolean ready;
        if (SystemClock.elapsedRealtime() < transfer.getEarliestStartTime()) {
            return false;
        }
        int destinationType = transfer.getDestinationType();
        int sourceType = transfer.getSourceType();
        int i = 0;
        int i2 = 0;
        synchronized (this.lock) {
            Iterator it = this.runningTransfers.iterator();
            while (it.hasNext()) {
                Transfer transfer2 = (Transfer) it.next();
                if (transfer == transfer2) {
                    return true;
                }
                if (transfer2.getSource().getType() == sourceType) {
                    int usage = transfer2.getDeviceUsage();
                    if (usage == 1 || usage == 3) {
                        i++;
                    }
                }
                if (transfer2.getDestination().getType() == destinationType) {
                    int usage2 = transfer2.getDeviceUsage();
                    if (usage2 == 2) {
                        i2++;
                    } else if (usage2 == 3) {
                        i2++;
                    }
                }
            }
        }
        // sourceType is reused here as a flag: 1 when both counts are below their limits, 0
        // otherwise.
        sourceType = (i >= this.maxPerSource || i2 >= this.maxPerDestination) ? 0 : 1;
        if (sourceType != 0) {
            ready = transfer.isReady();
        } else {
            ready = false;
        }
        return ready;
    }

    private void markActive() {
        if (!this.active) {
            this.active = true;
            EventBus.getInstance().postNotification("transfer_manager.transfer.active", null, this);
        }
    }

    private void markInactive() {
        if (this.active) {
            this.active = false;
            EventBus.getInstance().postNotification("transfer_manager.transfer.inactive", null, this);
        }
    }

    /**
     * Null before the first retain and after the last release.
     */
    public static synchronized TransferManager getInstance() {
        return instance;
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized boolean isInBackground() {
        return this.inBackground;
    }

    /**
     * Shuts down in order: it unsubscribes from the event bus, drops the locks and the timer,
     * clears the flags so the worker loop exits, stops all transfers and the shared services, and
     * wakes and joins the worker. Upload and download managers are closed last, ignoring
     * IOException.
     */
    public void close() {
        Logger.e("RP-Transfer", "closing TransferManager");
        EventBus.getInstance().removeObserver(this, "app.resumed");
        EventBus.getInstance().removeObserver(this, "app.suspending");
        EventBus.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
        EventBus.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");
        EventBus.getInstance().removeObserver(this, "transfer.state.change");
        releaseLocks();
        cancelShutdownTimer();
        this.wakeLock = null;
        this.wifiLock = null;
        this.running = false;
        this.paused = false;
        this.inBackground = false;
        saveState(this.defaultId);
        stopAll();
        HostResolver.shutdown();
        BackgroundExecutor.shutdown();
        SharedServices.shutdown();
        SharedResource.getInstance().close();
        synchronized (this.lock) {
            this.queue.clear();
            this.runningTransfers.clear();
            // Wakes a worker blocked in lock.wait; with running now false it returns null and
            // ends.
            this.lock.notifyAll();
        }
        try {
            Thread thread = this.worker;
            if (thread != null) {
                thread.interrupt();
                // Waits for the worker thread to finish before the field is cleared.
                thread.join();
            }
        } catch (InterruptedException e) {
        }
        this.worker = null;
        try {
            UploadManager.getInstance().close();
        } catch (IOException e2) {
        }
        try {
            DownloadManager.getInstance().close();
        } catch (IOException e3) {
        }
    }

    /**
     * Each queued transfer is paused, and the worker is woken so its loop sees paused and exits.
     */
    public synchronized void pause() {
        if (!this.paused) {
            this.paused = true;
            synchronized (this.lock) {
                Iterator it = this.queue.iterator();
                while (it.hasNext()) {
                    Transfer transfer = (Transfer) it.next();
                    Logger.e("RP-Transfer", "pausing transfer: " + transfer);
                    transfer.pause();
                }
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Stops every queued transfer and empties both lists; the transfers are not cancelled and no
     * state-change handling is needed for them to leave the queue.
     */
    public void stopAll() {
        synchronized (this.lock) {
            Logger.e("RP-Transfer", "stopping transfers for shutdown");
            Iterator it = this.queue.iterator();
            while (it.hasNext()) {
                ((Transfer) it.next()).stop();
            }
            this.queue.clear();
            this.runningTransfers.clear();
        }
    }

    /**
     * Unpauses each queued transfer and starts a new worker when the previous one has ended.
     */
    public synchronized void resume() {
        if (this.paused) {
            this.paused = false;
            Iterator it = this.queue.iterator();
            while (it.hasNext()) {
                ((Transfer) it.next()).unpause();
            }
        }
        if (!this.running) {
            startThread();
        }
    }

    public void saveState(String str) {
    }

    private void acquireLocks() {
        if (this.wakeLock != null) {
            this.wakeLock.acquire();
        }
        if (this.wifiLock != null) {
            this.wifiLock.acquire();
        }
    }

    /**
     * Each lock is released only if held, so a call without a matching acquire is harmless.
     */
    private void releaseLocks() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
    }

    /**
     * Schedules onShutdownTimer once, 600000 ms (ten minutes) later; a timer already armed is left
     * as is.
     */
    private void startShutdownTimer() {
        if (this.shutdownTimer == null) {
            this.shutdownTimer = new Timer("TMShutdownTimer");
            this.shutdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TransferManager.this.onShutdownTimer();
                }
            }, 600000);
        }
    }

    private void cancelShutdownTimer() {
        if (this.shutdownTimer != null) {
            this.shutdownTimer.cancel();
            this.shutdownTimer = null;
        }
    }

    /**
     * Runs on the timer's thread and acts only if the app is still in the background: it pauses
     * everything, lets the worker end and releases the locks.
     */
    private void onShutdownTimer() {
        Logger.e("RP-Transfer", "shutdown timer fired");
        if (this.inBackground) {
            pause();
            this.shutdownTimer = null;
            this.inBackground = false;
            this.running = false;
            this.worker = null;
            releaseLocks();
        }
    }

    /**
     * Sets the same limits as onOpen and starts the worker if none is running.
     */
    public void initialize() {
        Logger.e("RP-Transfer", "init()");
        this.maxActive = 5;
        this.maxPerSource = 1;
        this.maxPerDestination = 1;
        startThread();
    }

    private void setPersistEnabled(boolean z) {
        this.persistEnabled = z;
    }

    public void enablePersistence() {
        setPersistEnabled(true);
    }

    /**
     * Saves once right away, since later queue changes will save on their own.
     */
    public void disablePersistence() {
        setPersistEnabled(false);
        saveState(this.defaultId);
    }

    /**
     * Counts running transfers too, since they stay in the queue until they finish.
     */
    public synchronized boolean hasPendingTransfers() {
        return this.queue.size() > 0;
    }

    /**
     * Moves a transfer from the running set back to the queue, appending it if absent, and
     * optionally marks it to restart, not resume, when next picked.
     */
    public void requeueTransfer(Transfer transfer, boolean z) {
        startThread();
        synchronized (this.lock) {
            this.runningTransfers.remove(transfer);
            if (!this.queue.contains(transfer)) {
                this.queue.add(transfer);
            }
            if (z) {
                transfer.markForRestart();
            }
            this.lock.notifyAll();
        }
        if (!this.persistEnabled) {
            saveState(this.defaultId);
        }
    }

    /**
     * Transfers with priority 0 or 1 go to the front, so the newest urgent one runs before earlier
     * urgent ones. Running transfers of priority 2 or more get setAllowedToRun(false). For
     * example, queuing a priority-1 transfer while a priority-3 one runs puts it first and flags
     * the running one.
     */
    public void enqueue(Transfer transfer) {
        startThread();
        synchronized (this.lock) {
            if (transfer.getPriority() < 2) {
                this.queue.add(0, transfer);
                requeueFailed();
            } else {
                this.queue.add(transfer);
            }
            transfer.onQueued();
            this.lock.notifyAll();
        }
        if (!this.persistEnabled) {
            saveState(this.defaultId);
        }
    }

    private void requeueFailed() {
        if (!this.runningTransfers.isEmpty()) {
            // Iterates a copy, so changes to runningTransfers made while setAllowedToRun runs
            // cannot break the iteration.
            Iterator it = ((ArrayList) this.runningTransfers.clone()).iterator();
            while (it.hasNext()) {
                Transfer transfer = (Transfer) it.next();
                if (transfer.getPriority() >= 2) {
                    transfer.setAllowedToRun(false);
                }
            }
        }
    }

    /**
     * Worker loop: each transfer from nextTransfer is recorded as running and then restarted,
     * resumed or started fresh, in that order of preference. Any exception while starting sets the
     * transfer to state 5, and the loop goes on.
     */
    @Override
    public void run() {
        try {
            while (true) {
                Transfer nextTransfer = nextTransfer();
                if (nextTransfer == null) {
                    break;
                }
                try {
                    // canStart may hand back a transfer that is already running, so it is added
                    // only once.
                    if (!this.runningTransfers.contains(nextTransfer)) {
                        this.runningTransfers.add(nextTransfer);
                    }
                    markActive();
                    Logger.w("RP-Transfer", "Bearer: " + NetworkMonitor.getInstance().getBearer());
                    if (nextTransfer.needsRestart()) {
                        Logger.e("RP-Transfer", "restarting transfer: " + nextTransfer);
                        nextTransfer.restart();
                    } else if (nextTransfer.isResumable()) {
                        Logger.e("RP-Transfer", "resuming transfer: " + nextTransfer);
                        nextTransfer.resume();
                    } else {
                        Logger.e("RP-Transfer", "starting new transfer: " + nextTransfer);
                        nextTransfer.start();
                    }
                } catch (Exception e) {
                    Logger.logException("RP-Transfer", "Error starting transfer: ", e);
                    nextTransfer.setState(5);
                }
            }
            // Draining the queue in the background ends the background session early: the timer is
            // cancelled and the locks are released.
            if (this.inBackground) {
                Logger.e("RP-Transfer", "TM finished in background");
                cancelShutdownTimer();
                releaseLocks();
            }
            markInactive();
        } finally {
            // Clearing these lets startThread or resume launch a new worker later, however the
            // loop ended.
            this.running = false;
            this.worker = null;
        }
    }

    @Override
    public void handleNotification(String str, Object obj, Object obj2) {
        if ("app.suspending".equals(str)) {
            Logger.e("RP-Transfer", "preparing to suspend");
            if (!this.queue.isEmpty()) {
                Logger.e("RP-Transfer", "TM running in background");
                acquireLocks();
                this.inBackground = true;
                if (!this.backgroundTransfersEnabled) {
                    startShutdownTimer();
                }
            }
        } else if ("app.resumed".equals(str)) {
            Logger.e("RP-Transfer", "resuming");
            releaseLocks();
            cancelShutdownTimer();
            if (!this.inBackground) {
                this.inBackground = false;
                if (hasPendingTransfers()) {
                    resume();
                }
            } else {
                this.inBackground = false;
                resume();
            }
        } else if ("com.altarel.nm.didConnect".equals(str)) {
            Logger.e("RP-Transfer", "Network connected: " + NetworkMonitor.getInstance().getBearer());
            startThread();
        } else if ("com.altarel.nm.didDisconnect".equals(str)) {
            Logger.e("RP-Transfer", "Network disconnected");
        } else if ("transfer.state.change".equals(str)) {
            // A finished, cancelled or failed transfer leaves the queue; the woken worker frees
            // its slot among the running ones.
            Transfer transfer = (Transfer) obj;
            int state = transfer.getState();
            if (state == Transfer.STATE_COMPLETED || state == Transfer.STATE_CANCELED || state == Transfer.STATE_FAILED) {
                synchronized (this.lock) {
                    this.queue.remove(transfer);
                    this.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Cancels the transfer and drops it from both lists under the lock, then wakes the worker so
     * the freed slot can be filled.
     */
    public void removeTransfer(Transfer transfer) {
        synchronized (this.lock) {
            transfer.cancel();
            this.queue.remove(transfer);
            this.runningTransfers.remove(transfer);
            this.lock.notifyAll();
        }
        if (!this.persistEnabled) {
            saveState(this.defaultId);
        }
    }
}
