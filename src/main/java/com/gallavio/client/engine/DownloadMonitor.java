/*
 * Tracks downloads through two separate channels on one shared instance. The ItemId calls keep
 * string-keyed in-progress and stopped lists and notify the single weakly held listener registered
 * per id. On start, stop and completion they also post a DownloadsStatusChangedMessage on the
 * global bus. The Long-id post methods instead push TransferEvents into a BehaviorSubject, which
 * replays the latest event to each new subscriber. The channels share no state, so a caller must
 * drive both to reach both kinds of observer.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.ItemInfo;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.Progress;
import com.gallavio.util.bus.BusMessage;

import media.ItemId;

import app.sync.refresh.RefreshablePlugin;

import eventbus.GlobalEventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadMonitor {

    private static final DownloadMonitor instance = new DownloadMonitor();
    /**
     * getLastEvent returns null until the first post; getEventStream hands out this subject itself
     * as an Observable.
     */
    final io.reactivex.subjects.BehaviorSubject<TransferEvent<ItemInfo>> eventSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * These are lists, not sets: markInProgress adds the id string on every call, and remove drops
     * one occurrence, so an id marked twice still reads as in progress after one completion.
     */
    private final List<String> inProgressKeys = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> stoppedKeys = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Held weakly and keyed by id string, so the monitor does not keep a listener alive; a
     * collected one is skipped without notice.
     */
    private final ConcurrentHashMap<String, WeakReference<DownloadListener>> listeners =
            new ConcurrentHashMap<String, WeakReference<DownloadListener>>();

    private void postStatusChanged() {
        GlobalEventBus.post(new DownloadsStatusChangedMessage());
    }

    public static DownloadMonitor getInstance() {
        return instance;
    }

    private static boolean matchesItem(ItemInfo info, TransferEvent<ItemInfo> event) throws Exception {
        return event.getItemInfo().equals(info);
    }

    public void notifyCompleted(ItemId id, File cached) {
        if (id == null) {
            return;
        }
        final String idString = id.getIdString();
        // Completion clears the id from both lists, so isInProgress and isStopped then both return
        // false for it.
        inProgressKeys.remove(idString);
        stoppedKeys.remove(idString);

        final WeakReference<DownloadListener> ref = listeners.get(idString);
        if (ref != null) {
            final DownloadListener listener = ref.get();
            if (listener != null) {
                listener.onCompleted(cached);
            }
        }

        postStatusChanged();
    }

    public void postDownloadEnd(Long id, RefreshablePlugin plugin) {
        eventSubject.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.END, ItemInfo.of(id, plugin), null));
    }

    public void updateProgress(ItemId id, Progress progress) {
        if (id == null) {
            return;
        }
        final String idString = id.getIdString();
        final WeakReference<DownloadListener> ref = listeners.get(idString);
        if (ref != null) {
            final DownloadListener listener = ref.get();
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }

    public void postProgress(Long id, RefreshablePlugin plugin, Progress progress) {
        eventSubject.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.PROGRESS, ItemInfo.of(id, plugin), progress));
    }

    public void markInProgress(ItemId id) {
        if (id == null) {
            return;
        }
        final String idString = id.getIdString();
        inProgressKeys.add(idString);

        final WeakReference<DownloadListener> ref = listeners.get(idString);
        if (ref != null) {
            final DownloadListener listener = ref.get();
            if (listener != null) {
                listener.onStarted();
            }
        }

        postStatusChanged();
    }

    public void postStart(Long id, RefreshablePlugin plugin) {
        eventSubject.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.START, ItemInfo.of(id, plugin), null));
    }

    public void markStopped(ItemId id) {
        if (id == null) {
            return;
        }
        final String idString = id.getIdString();
        inProgressKeys.remove(idString);
        // markInProgress does not clear the stopped entry, so an id restarted after a stop reads
        // as both stopped and in progress until notifyCompleted.
        stoppedKeys.add(idString);

        final WeakReference<DownloadListener> ref = listeners.get(idString);
        if (ref != null) {
            final DownloadListener listener = ref.get();
            if (listener != null) {
                listener.onStopped();
            }
        }

        postStatusChanged();
    }

    public io.reactivex.Observable<TransferEvent<ItemInfo>> getEventStream() {
        return eventSubject;
    }

    public io.reactivex.Observable<TransferEvent<ItemInfo>> getItemEvents(ItemInfo info) {
        // Each new subscriber first gets the subject's current event, which the filter drops
        // unless it belongs to info.
        return getEventStream().filter(event -> {
            return matchesItem(info, event);
        });
    }

    public TransferEvent getLastEvent() {
        return eventSubject.getValue();
    }

    public boolean isStopped(ItemId id) {
        return id != null && stoppedKeys.contains(id.getIdString());
    }

    public boolean isInProgress(ItemId id) {
        return id != null && inProgressKeys.contains(id.getIdString());
    }

    /**
     * A null listener unregisters the id. Here id itself must not be null, since getIdString is
     * called on it without the null check the other ItemId methods make.
     */
    public void setListener(ItemId id, DownloadListener listener) {
        if (listener != null) {
            listeners.put(id.getIdString(), new WeakReference<DownloadListener>(listener));
        } else {
            listeners.remove(id.getIdString());
        }
    }


    public static class DownloadsStatusChangedMessage extends BusMessage {
    }

    public interface DownloadListener {
        void onProgress(Progress progress);
        void onStopped();
        void onCompleted(File cached);
        void onStarted();
    }
}
