// Stand-in for the IMG.LY SDK's StateHandler (outside code): holds the states of one editor
// session, takes its Settings from the SettingsList it was built with, and passes events on.
package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.StateListItem;
import ly.img.android.pesdk.utils.ThreadUtils;

public class StateHandler implements StateProvider {

    /**
     * Receives every event dispatched by the states of this handler.
     */
    public interface EventListener {
        void onEvent(String event);
    }

    private final Context context;
    private final SettingsList settingsList;
    private final Map<Class<?>, StateObservable<?>> states = new HashMap<>();
    private final HashSet<String> namedStates = new HashSet<>();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    /** The events sent so far in this session (binders replay some of them when added). */
    private final HashSet<String> sentEvents = new HashSet<>();
    private final CopyOnWriteArrayList<StateListItem> binders = new CopyOnWriteArrayList<>();
    private StateEvents events;

    public StateHandler(Context context, SettingsList settingsList) {
        this.context = context;
        this.settingsList = settingsList;
    }

    public Context getContext() {
        return context;
    }

    public SettingsList getSettingsList() {
        return settingsList;
    }

    @Override
    public IMGLYProduct getProduct() {
        return settingsList.getProduct();
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return settingsList.hasFeature(feature);
    }

    @Override
    public <StateClass extends Settings<?>> StateClass getSettings(Class<StateClass> settingsClass) {
        return getStateModel(settingsClass);
    }

    public <StateClass extends Settings<?>> StateClass getSettingsModel(Class<StateClass> settingsClass) {
        return getStateModel(settingsClass);
    }

    public <StateClass extends StateObservable<?>> StateClass get(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    public <StateClass extends StateObservable<?>> StateClass get(kotlin.reflect.KClass<StateClass> stateClass) {
        return getStateModel(kotlin.jvm.JvmClassMappingKt.getJavaClass(stateClass));
    }

    public <StateClass extends StateObservable<?>> StateClass getState(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    /**
     * @return the state of the given class; Settings come from the settings list, other states
     * are made on first use. Either way the state is attached to this handler.
     */
    @SuppressWarnings("unchecked")
    public synchronized <StateClass extends StateObservable<?>> StateClass getStateModel(Class<StateClass> stateClass) {
        Class<?> key = resolveStateKey(stateClass);
        StateObservable<?> state = states.get(key);
        if (state == null) {
            if (Settings.class.isAssignableFrom(stateClass)) {
                state = settingsList.getState(stateClass);
            } else {
                try {
                    state = stateClass.getConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("StateClass: \"" + stateClass + "\" has no default constructor", e);
                }
            }
            states.put(key, state);
            state.attachToHandler(this);
        }
        return (StateClass) state;
    }

    /**
     * @return true if any settings of this session have pending changes
     */
    public synchronized boolean hasChanges() {
        for (StateObservable<?> state : states.values()) {
            if (state instanceof Settings && ((Settings<?>) state).hasPendingChanges()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSettings(Class<? extends Settings<?>> stateClass) {
        return states.containsKey(resolveStateKey(stateClass));
    }

    public boolean hasNamedState(String stateName) {
        return namedStates.contains(stateName);
    }

    void registerState(StateObservable<?> state) {
        states.put(resolveStateKey(state.getClass()), state);
        namedStates.add(state.getClass().getSimpleName());
    }

    void unregisterState(StateObservable<?> state) {
        states.remove(resolveStateKey(state.getClass()));
        namedStates.remove(state.getClass().getSimpleName());
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Registers an object that wants the events of this session; it is told them if it is an
     * EventListener.
     */
    public void registerSettingsEventListener(Object listener) {
        if (listener instanceof EventListener) {
            addEventListener((EventListener) listener);
        }
        StateEvents dispatcher = getEvents();
        if (dispatcher instanceof ImglyEventDispatcher) {
            StateListItem binder = ((ImglyEventDispatcher) dispatcher).bind(listener, sentEvents);
            if (binder != null) {
                binders.add(binder);
            }
        }
    }

    /** The app's IMGLYEvents for this session, made on first use. */
    private synchronized StateEvents getEvents() {
        if (events == null) {
            try {
                events = SettingsList.eventsClass.getConstructor(StateHandler.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            events.init(settingsList);
        }
        return events;
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(String event) {
        synchronized (sentEvents) {
            sentEvents.add(event);
        }
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
        for (StateListItem binder : binders) {
            if (Arrays.asList(binder.getSynchronyEventNames()).contains(event)) {
                callHandlers(binder, event, "Synchrony");
            }
            if (Arrays.asList(binder.getMainThreadEventNames()).contains(event)) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                    @Override
                    public void run() {
                        callHandlers(binder, event, "MainThread");
                    }
                });
            }
        }
    }

    /**
     * Calls the binder's handler of the event (the method of its $EventCall_&lt;State&gt;_&lt;EVENT&gt;
     * interface of that kind) for every object the binder holds.
     */
    private static void callHandlers(StateListItem binder, String event, String kind) {
        String callName = "$EventCall_" + event.replace('.', '_');
        for (Class<?> type = binder.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> call : type.getInterfaces()) {
                Class<?> outer = call.getEnclosingClass();
                if (outer != null && outer.getSimpleName().equals(callName) && call.getSimpleName().equals(kind)) {
                    Method handler = implementedHandler(binder, call);
                    if (binder.readLock()) {
                        try {
                            Object target;
                            for (int i = 0; (target = binder.get(i)) != null; i++) {
                                handler.invoke(binder, target);
                            }
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException("Event " + event + " failed", e);
                        } finally {
                            binder.readUnlock();
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * @return the method of the call interface that the binder implements (an interface may name
     * one handler in several ways, the others do nothing)
     */
    private static Method implementedHandler(StateListItem binder, Class<?> call) {
        Method[] handlers = call.getMethods();
        for (Method handler : handlers) {
            try {
                if (!binder.getClass().getMethod(handler.getName(), handler.getParameterTypes()).getDeclaringClass().isInterface()) {
                    return handler;
                }
            } catch (NoSuchMethodException e) {
                // not this one
            }
        }
        return handlers[0];
    }

    /**
     * @return the class a state is made from
     */
    public static Class<?> resolveStateClass(Class<?> stateClass) {
        return stateClass;
    }

    /**
     * A state and its subclasses share one key: the topmost concrete class of its line.
     */
    public static Class<?> resolveStateKey(Class<?> stateClass) {
        Class<?> key = stateClass;
        Class<?> parent = key.getSuperclass();
        while (parent != null && parent != Object.class && !Modifier.isAbstract(parent.getModifiers())) {
            key = parent;
            parent = key.getSuperclass();
        }
        return key;
    }
}
