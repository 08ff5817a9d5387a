// Stand-in for the IMG.LY SDK's event binder base (outside code, minified name): the form of
// AbstractStateList that the SDK's older generated binders (EditorEventListener,
// EnterToolEventHandler) extend. c = the events of the session sent so far, U0 = a state of the
// session, e()/i() = the events handled at once / on the main thread.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashSet;

public abstract class a_2 extends AbstractStateList {

    protected HashSet<String> c;

    @Override
    public void bind(StateHandler stateHandler, HashSet<String> keys) {
        super.bind(stateHandler, keys);
        c = keys;
    }

    @SuppressWarnings("unchecked")
    protected <T> T U0(Class<?> stateClass) {
        return (T) getState((Class<StateObservable>) stateClass);
    }

    public abstract String[] e();

    public abstract String[] i();

    @Override
    public String[] getSynchronyEventNames() {
        return e();
    }

    @Override
    public String[] getMainThreadEventNames() {
        return i();
    }
}
