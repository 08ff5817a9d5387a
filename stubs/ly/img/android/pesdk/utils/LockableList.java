// Stand-in for the IMG.LY SDK's LockableList (outside code): a list that can be read while other
// threads add to it; get() returns null past the end.
package ly.img.android.pesdk.utils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockableList<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void add(T item) {
        lock.writeLock().lock();
        try {
            items.add(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean remove(Object item) {
        lock.writeLock().lock();
        try {
            return items.remove(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @return the item at index, or null when index is past the end
     */
    public T get(int index) {
        return index < items.size() ? items.get(index) : null;
    }

    /**
     * @return true if the read lock is held; readUnlock must follow
     */
    public boolean readLock() {
        lock.readLock().lock();
        return true;
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }
}
