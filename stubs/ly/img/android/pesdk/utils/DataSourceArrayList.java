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
        void onListChanged();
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
            callback.onListChanged();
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
        notifyChanged();
        return added;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyChanged();
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean added = super.addAll(items);
        notifyChanged();
        return added;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notifyChanged();
        return removed;
    }

    @Override
    public boolean remove(Object item) {
        boolean removed = super.remove(item);
        notifyChanged();
        return removed;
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
