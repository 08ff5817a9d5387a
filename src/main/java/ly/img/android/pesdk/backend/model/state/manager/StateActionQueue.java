/*
 * Collects state list items in two LockableLists, binding each to the handler and key set as it is
 * added. flush handles the immediate items on the calling thread, then schedules one main-thread
 * task that hands the deferred items to the StateHistory.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.backend.model.StateHistory;
import ly.img.android.pesdk.backend.model.StateListItem;
import ly.img.android.pesdk.utils.LockableList;
import ly.img.android.pesdk.utils.ThreadUtils;

public class StateActionQueue {
    /**
     * True while a flushTask run is scheduled but has not started; prevents repeated flush calls
     * from posting duplicate tasks.
     */
    private AtomicBoolean pending = new AtomicBoolean(false);
    protected StateHistory stateList;
    protected HashSet<String> keys;
    protected StateHandler handler;
    private LockableList<StateListItem> immediateQueue;
    private LockableList<StateListItem> deferredQueue;

    public StateActionQueue(StateHandler handler, HashSet<String> events, StateHistory stateList) {
        this.handler = handler;
        this.stateList = stateList;
        this.keys = events;
        immediateQueue = new LockableList<>();
        deferredQueue = new LockableList<>();
    }

    public void addImmediate(StateListItem item) {
        // Bound before queuing so the item already has its handler and keys when it is handled.
        item.bind(handler, keys);
        immediateQueue.add(item);
    }

    public void addDeferred(StateListItem item) {
        item.bind(handler, keys);
        deferredQueue.add(item);
    }

    public void flush() {
        if (immediateQueue.readLock()) {
            try {
                // Walks indices until get returns null; if readLock returns false, this queue is
                // skipped for this flush.
                for (int i = 0; true; i++) {
                    StateListItem item = immediateQueue.get(i);
                    if (item == null) {
                        break;
                    }
                    stateList.handle(item);
                }
            } finally {
                immediateQueue.readUnlock();
            }
        }

        // Only the caller that flips pending from false to true posts the task.
        if (pending.compareAndSet(false, true)) {
            ThreadUtils.runOnMainThread(flushTask);
        }
    }

    private ThreadUtils.MainThreadTask flushTask = new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
            // Cleared before draining, so a flush arriving during this run schedules a fresh task
            // for items added afterwards.
            pending.set(false);
            if (deferredQueue.readLock()) {
                try {
                    for (int i = 0; true; i++) {
                        StateListItem item = deferredQueue.get(i);
                        if (item == null) {
                            break;
                        }
                        stateList.handleOnMainThread(item);
                    }
                } finally {
                    deferredQueue.readUnlock();
                }
            }
        }
    };
}
