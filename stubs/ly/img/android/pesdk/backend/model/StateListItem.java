// Stand-in for the IMG.LY SDK's StateListItem (outside code): a list of states bound to a handler
// that reacts to the handler's events.
package ly.img.android.pesdk.backend.model;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public interface StateListItem {
    void bind(StateHandler stateHandler, HashSet<String> keys);

    void add(Object object);

    Object get(int index);

    boolean remove(Object object);

    boolean readLock();

    void readUnlock();

    /** @return the events this binder handles on the thread that sends them */
    default String[] getSynchronyEventNames() {
        return getSynchronyCalls();
    }

    /** @return the events this binder handles on the main thread */
    default String[] getMainThreadEventNames() {
        return getMainThreadCalls();
    }

    /** The same lists under the names the tool state managers give them (none unless overridden). */
    default String[] getSynchronyCalls() {
        return new String[0];
    }

    default String[] getMainThreadCalls() {
        return new String[0];
    }
}
