/*
 * Base for state list items that keep arbitrary objects in a LockableList and pass add, get,
 * remove and the readLock/readUnlock pair straight to it. bind stores the StateHandler and key
 * set; getState resolves other states through that stored handler.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.StateListItem;
import ly.img.android.pesdk.utils.LockableList;

public abstract class AbstractStateList implements StateListItem {

    private StateHandler handler;
    /**
     * Protected so subclasses can read the key set handed over by bind; it stays null until bind
     * runs.
     */
    protected HashSet<String> keys;
    private LockableList<Object> items;

    public AbstractStateList() {
        items = new LockableList<>();
    }

/////////////////////////////////////////////////// Override //////////////////////////////////////////////////

    @Override
    public void bind(StateHandler stateHandler, HashSet<String> keys) {
        this.handler = stateHandler;
        this.keys = keys;
    }

    @Override
    public void readUnlock() {
        items.readUnlock();
    }

////////////////////////////////////////// List implementation ////////////////////////////////////////

    public <StateClass extends StateObservable> StateClass getState(Class<StateClass> stateClass) {
        // Needs bind to have run first: before that handler is null and this call throws a
        // NullPointerException.
        return handler.getStateModel(stateClass);
    }

    @Override
    public void add(Object object) {
        items.add(object);
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public boolean readLock() {
        return items.readLock();
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }
}
