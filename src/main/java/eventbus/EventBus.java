package eventbus;

import com.gallavio.util.bus.BusMessage;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's event bus: a message goes, on the thread that sends it, to every listener
 * registered for its class or for one of its superclasses, in the order they registered.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<>();
    private volatile boolean verbose;

    protected EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus getDefault() {
        return INSTANCE;
    }

    public void register(Class<? extends BusMessage> type, BusListener listener) {
        registrations.add(new Registration(type, listener));
    }

    public void subscribe(Class<? extends BusMessage> type, BusListener listener) {
        register(type, listener);
    }

    public void registerListener(Class<? extends BusMessage> type, BusListener listener) {
        register(type, listener);
    }

    /** Sets up the listener's buffer, then registers it. */
    public void subscribeAsync(Class<? extends BusMessage> type, BufferedBusListener listener) {
        listener.subscribe2();
        register(type, listener);
    }

    public void unregister(Class<? extends BusMessage> type, BusListener listener) {
        for (Registration registration : registrations) {
            if (registration.type == type && registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    public void unsubscribe(Class<? extends BusMessage> type, BusListener listener) {
        unregister(type, listener);
    }

    /** Switches the logging of every posted message on or off; returns the new state. */
    public boolean toggleVerboseMode() {
        verbose = !verbose;
        return verbose;
    }

    public void post(BusMessage message) {
        if (verbose) {
            com.gallavio.util.Log.debug("EventBus", "post " + message.getClass().getName());
        }
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.type.isInstance(message)) {
                registration.listener.onMessage(message);
            }
        }
    }

    public void publish(BusMessage message) {
        post(message);
    }

    public void sendMessage(BusMessage message) {
        post(message);
    }

    private static final class Registration {
        final Class<? extends BusMessage> type;
        final BusListener listener;

        Registration(Class<? extends BusMessage> type, BusListener listener) {
            this.type = type;
            this.listener = listener;
        }
    }
}
