// Stand-in for the IMG.LY SDK's ImglyEventDispatcher (outside code): the base of the app's
// IMGLYEvents class. It makes the SDK's event modules on a session's event source and finds, for an
// object that registers for events, the event binder (a StateListItem) that calls its handlers.
package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.pesdk.backend.model.StateListItem;

public abstract class ImglyEventDispatcher extends StateEvents {

    public ImglyEventDispatcher(StateHandler stateHandler) {
        super(stateHandler);
    }

    /** Makes the event modules on the event source. */
    public abstract void a(g_2 eventSource);

    /** @return the binder class for the object's class, or null when it handles no events */
    protected abstract Class<?> f(Object listener);

    @Override
    public void init(SettingsList settingsList) {
        a(new g_2(stateHandler));
    }

    /**
     * @return a new binder for the listener, bound to the session and holding the listener, or
     * null when the listener's class has no binder
     */
    public StateListItem bind(Object listener, java.util.HashSet<String> firedEvents) {
        Class<?> binderClass = f(listener);
        if (binderClass == null) {
            return null;
        }
        try {
            StateListItem binder = (StateListItem) binderClass.getDeclaredConstructor().newInstance();
            binder.bind(stateHandler, firedEvents);
            binder.add(listener);
            return binder;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't make event binder " + binderClass, e);
        }
    }
}
