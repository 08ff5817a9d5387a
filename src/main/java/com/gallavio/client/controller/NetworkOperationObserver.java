/*
 * Turns bus task messages and transfer-monitor progress for one item into a single stream of
 * START, UPDATE and END events. start() creates the PublishSubject, registers for download and
 * upload task messages, and subscribes to the download monitor and the upload event bus for the
 * item built from taskId and account. Task messages whose local id matches taskId become START or
 * END. Progress events from either monitor become UPDATE events that carry their Progress and are
 * delivered on the main thread. stop() unregisters, completes the stream and disposes both monitor
 * subscriptions.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.LogUtils;
import com.gallavio.util.Progress;
import com.gallavio.util.bus.BusMessage;

import app.sync.refresh.RefreshablePlugin;
import app.transfer.UploadEventBus;
import eventbus.BusListener;
import eventbus.EventBus;
import schedulers.MainThreadScheduler;

import io.reactivex.Observable;

public class NetworkOperationObserver implements BusListener {
    /**
     * Holds both monitor subscriptions added in start(), so stop() can cancel them together.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private final RefreshablePlugin account;

    /**
     * Item emitted on the events stream; progress is null for START and END and is set only for
     * UPDATE.
     */
    public static class NetworkOperationEvent {

        public enum Type {
            START,
            UPDATE,
            END
        }

        Type type;
        Progress progress;

        public NetworkOperationEvent(Type type, Progress progress) {
            this.type = type;
            this.progress = progress;
        }

        public Progress getProgress() {
            return progress;
        }

        public Type getType() {
            return type;
        }
    }

    private long taskId;
    /**
     * Null until start() runs, so getEvents, emitUpdate and incoming task messages all rely on
     * start() having been called first.
     */
    private io.reactivex.subjects.PublishSubject<NetworkOperationEvent> events;

    public NetworkOperationObserver(long taskId, RefreshablePlugin account) {
        this.taskId = taskId;
        this.account = account;
    }

    private void onDownloadTask(DownloadTaskMessage message) {
        // Messages for other items on the shared bus are ignored.
        if (!message.getLocalId().equals(taskId)) {
            return;
        }
        handleItemTask(message);
    }

    /**
     * Receives messages of either task type that are already matched to taskId; a task type not
     * handled below emits nothing.
     */
    private void handleItemTask(ItemTaskMessage message) {
        // Task types 0 and 1 start the operation, 3 ends it
        if (message.getTaskType() == 0 || message.getTaskType() == 1) {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.START, null));

        } else if (message.getTaskType() == 3)  {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.END, null));
        }
    }

    private void onUploadTask(UploadTaskMessage message) {
        if (!message.getLocalId().equals(taskId)) {
            return;
        }

        handleItemTask(message);
    }


    /**
     * Only PROGRESS events pass, so other transfer event types never reach onDownloadEvent.
     */
    private static boolean isDownloadProgress(TransferEvent it) throws Exception {
        return it.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onDownloadEvent(TransferEvent event) throws Exception {
        emitUpdate(event.getProgress());
    }

    /**
     * Under RxJava rules an error ends that monitor subscription, so after this log no further
     * download updates arrive for the item.
     */
    private void onDownloadError(Throwable throwable) throws Exception {
        LogUtils.error("NetworkOperationObserver",
                "Something went wrong during download monitoring", throwable);
    }

    private static boolean isUploadProgress(TransferEvent it) throws Exception {
        return it.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onUploadEvent(TransferEvent event) throws Exception {
        emitUpdate(event.getProgress());
    }

    /**
     * As with downloads, the upload subscription ends after this error and only the log entry is
     * left.
     */
    private void onUploadError(Throwable throwable) throws Exception {
        LogUtils.error("NetworkOperationObserver",
                "Something went wrong during upload monitoring",
                throwable);
    }

    @Override
    public void onBusMessage(BusMessage busMessage) {
        // Only the two task message types are handled; any other message is ignored.
        if (busMessage instanceof DownloadTaskMessage) {
            onDownloadTask((DownloadTaskMessage) busMessage);
        } else if (busMessage instanceof UploadTaskMessage) {
            onUploadTask((UploadTaskMessage) busMessage);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    public void stop() {
        EventBus.getInstance().unregister(DownloadTaskMessage.class, NetworkOperationObserver.this);
        EventBus.getInstance().unregister(UploadTaskMessage.class, NetworkOperationObserver.this);
        // Completing the subject tells subscribers of getEvents that no more events will follow.
        events.onComplete();
        if(disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Returns the subject itself as an Observable; a caller that subscribes after an event has
     * missed it, since PublishSubject does not replay.
     */
    public Observable<NetworkOperationEvent> getEvents()  {
        return events;
    }

    public void start() {
        events = io.reactivex.subjects.PublishSubject.create();
        EventBus.getInstance().register(DownloadTaskMessage.class, NetworkOperationObserver.this);
        EventBus.getInstance().register(UploadTaskMessage.class, NetworkOperationObserver.this);

        ItemInfo itemInfo = ItemInfo.of(taskId, account);
        // observeOn moves progress handling onto the main thread, so emitUpdate and downstream
        // subscribers see download UPDATE events there.
        disposables.add(DownloadMonitor.getInstance().getItemEvents(itemInfo)
                .filter(it -> isDownloadProgress(it))
                .observeOn(MainThreadScheduler.get())
                .subscribe(it -> onDownloadEvent(it), it->onDownloadError(it))
        );

        // Same filter and main-thread hand-off as the download chain, here for upload progress of
        // the same item.
        disposables.add(UploadEventBus.UploadEventBusFactory.getInstance().eventsFor(itemInfo)
                .filter(it -> isUploadProgress(it))
                .observeOn(MainThreadScheduler.get())
                .subscribe(it -> onUploadEvent(it), it->onUploadError(it))
        );
    }

    /**
     * Public so callers can push UPDATE events themselves; it is also the target of both monitor
     * subscriptions.
     */
    public void emitUpdate(Progress progress) {
        events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.UPDATE, progress));
    }
}
