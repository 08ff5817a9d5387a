/*
 * Keeps one bus for the process, made on the first getInstance; after release, getInstance returns
 * a new, empty bus. Listeners are kept per name in copy-on-write lists inside a map guarded by its
 * own lock, and posts deliver synchronously. The register, subscribe, post and publish style
 * methods, and init, initialize and shutdown, only forward to addObserver, removeObserver,
 * postNotification, getInstance and release.
 */
package common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A notification center: a notification posted under a name goes, on the posting thread, to
 * every listener added for that name, with its sender and data.
 */
public class EventBus {

    private static EventBus instance;

    private final Map<String, List<NotificationListener>> observers = new HashMap<>();

    /** The current bus; one is made when there is none. */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public static void initialize() {
        getInstance();
    }

    public static void init() {
        initialize();
    }

    /** Drops the current bus with its listeners. */
    public static synchronized void release() {
        instance = null;
    }

    public static void shutdown() {
        release();
    }

    public void addObserver(NotificationListener listener, String name) {
        synchronized (observers) {
            List<NotificationListener> list = observers.get(name);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                observers.put(name, list);
            }
            // Adding the same listener twice makes it receive each notification twice; a list,
            // once made, stays in the map even when emptied.
            list.add(listener);
        }
    }

    public void register(NotificationListener listener, String name) {
        addObserver(listener, name);
    }

    public void subscribe(NotificationListener listener, String name) {
        addObserver(listener, name);
    }

    public void registerListener(NotificationListener listener, String name) {
        addObserver(listener, name);
    }

    public void removeObserver(NotificationListener listener, String name) {
        synchronized (observers) {
            List<NotificationListener> list = observers.get(name);
            if (list != null) {
                // Removes one occurrence only; an unknown name or listener is ignored.
                list.remove(listener);
            }
        }
    }

    public void unregister(NotificationListener listener, String name) {
        removeObserver(listener, name);
    }

    public void unsubscribe(NotificationListener listener, String name) {
        removeObserver(listener, name);
    }

    public void postNotification(String name, Object data, Object sender) {
        List<NotificationListener> list;
        synchronized (observers) {
            // Only the lookup is locked: the copy-on-write list lets delivery run outside the
            // lock, and a listener added or removed during a post does not change that post's
            // iteration.
            list = observers.get(name);
        }
        if (list != null) {
            for (NotificationListener listener : list) {
                // Data comes before sender in postNotification but after it in handleNotification.
                listener.handleNotification(name, sender, data);
            }
        }
    }

    public void post(String name, Object data, Object sender) {
        postNotification(name, data, sender);
    }

    public void publish(String name, Object data, Object sender) {
        postNotification(name, data, sender);
    }
}
