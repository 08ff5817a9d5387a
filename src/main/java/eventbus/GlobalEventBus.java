/*
 * Static entry points to the one shared EventBus. Each method looks up EventBus.getInstance() and
 * forwards its arguments to the instance method of the same name, so listeners registered here and
 * listeners registered on the instance share one list and one delivery order.
 */
package eventbus;

import com.gallavio.util.bus.BusMessage;

/**
 * Static access to the application's event bus (EventBus.getInstance()).
 */
public final class GlobalEventBus {

    private GlobalEventBus() {
    }

    public static void register(Class<? extends BusMessage> type, BusListener listener) {
        EventBus.getInstance().register(type, listener);
    }

    public static void subscribe(Class<? extends BusMessage> type, BusListener listener) {
        EventBus.getInstance().subscribe(type, listener);
    }

    /**
     * The bus runs the listener's subscribe2 before registering it, so the listener's buffer
     * exists before the first message can reach it.
     */
    public static void subscribeAsync(Class<? extends BusMessage> type, BufferedBusListener listener) {
        EventBus.getInstance().subscribeAsync(type, listener);
    }

    public static void unregister(Class<? extends BusMessage> type, BusListener listener) {
        EventBus.getInstance().unregister(type, listener);
    }

    public static void unsubscribe(Class<? extends BusMessage> type, BusListener listener) {
        EventBus.getInstance().unsubscribe(type, listener);
    }

    public static void post(BusMessage message) {
        EventBus.getInstance().post(message);
    }

    public static void publish(BusMessage message) {
        EventBus.getInstance().publish(message);
    }

    public static void sendMessage(BusMessage message) {
        EventBus.getInstance().sendMessage(message);
    }
}
