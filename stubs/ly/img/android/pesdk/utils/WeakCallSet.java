// Stand-in for the IMG.LY SDK's WeakCallSet (outside code): a set of callbacks held weakly.
package ly.img.android.pesdk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakCallSet<T> implements Iterable<T> {
    private final Set<T> callbacks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));

    public void addCallback(T callback) {
        callbacks.add(callback);
    }

    public boolean remove(T callback) {
        return callbacks.remove(callback);
    }

    @Override
    public Iterator<T> iterator() {
        List<T> copy;
        synchronized (callbacks) {
            copy = new ArrayList<>(callbacks);
        }
        return copy.iterator();
    }
}
