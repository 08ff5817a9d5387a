// Stand-in for the IMG.LY SDK's DataSourceArrayList (outside code): the list behind an editor list
// view; it tells its listeners when it changes.
package ly.img.android.pesdk.utils;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataSourceArrayList<T> extends ArrayList<T> {

    public interface Callback {
        void listInvalid(List<?> data);

        void listItemAdded(List<?> data, int index);

        void listItemChanged(List<?> data, int index);

        void listItemRemoved(List<?> data, int index);

        void listItemsAdded(List<?> data, int fromIndex, int toIndex);

        void listItemsRemoved(List<?> data, int fromIndex, int toIndex);
    }

    private final transient CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    public DataSourceArrayList() {
        super();
    }

    public DataSourceArrayList(Collection<? extends T> items) {
        super(items);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    protected void notifyChanged() {
        for (Callback callback : callbacks) {
            callback.listInvalid(this);
        }
    }

    private void notifyAdded(int fromIndex, int toIndex) {
        for (Callback callback : callbacks) {
            if (toIndex - fromIndex == 1) {
                callback.listItemAdded(this, fromIndex);
            } else {
                callback.listItemsAdded(this, fromIndex, toIndex);
            }
        }
    }

    private void notifyRemoved(int index) {
        for (Callback callback : callbacks) {
            callback.listItemRemoved(this, index);
        }
    }

    /**
     * Replaces the whole content.
     */
    public void set(List<? extends T> items) {
        super.clear();
        super.addAll(items);
        notifyChanged();
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        notifyAdded(size() - 1, size());
        return added;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyAdded(index, index + 1);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        int fromIndex = size();
        boolean added = super.addAll(items);
        notifyAdded(fromIndex, size());
        return added;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notifyRemoved(index);
        return removed;
    }

    @Override
    public boolean remove(Object item) {
        int index = indexOf(item);
        boolean removed = super.remove(item);
        if (removed) {
            notifyRemoved(index);
        }
        return removed;
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        for (Callback callback : callbacks) {
            callback.listItemChanged(this, index);
        }
        return old;
    }

    @Override
    public void clear() {
        super.clear();
        notifyChanged();
    }

    /**
     * @return a list read from a parcel that holds it as a typed list of parcelables
     */
    @SuppressWarnings("unchecked")
    public static <T> DataSourceArrayList<T> createTypedDataSourceArrayList(Parcel parcel, ClassLoader loader) {
        DataSourceArrayList<T> list = new DataSourceArrayList<>();
        parcel.readList(list, loader);
        return list;
    }
}
