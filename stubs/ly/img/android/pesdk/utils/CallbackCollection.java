// Stand-in for the IMG.LY SDK's CallbackCollection (outside code): a thread safe set of callbacks.
package ly.img.android.pesdk.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CallbackCollection<T> implements Iterable<T> {
    private final CopyOnWriteArraySet<T> callbacks = new CopyOnWriteArraySet<>();

    public void addCallback(T callback) {
        callbacks.add(callback);
    }

    public void removeCallback(T callback) {
        callbacks.remove(callback);
    }

    @Override
    public Iterator<T> iterator() {
        return callbacks.iterator();
    }
}
