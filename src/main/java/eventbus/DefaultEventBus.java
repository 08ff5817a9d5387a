package eventbus;

/**
 * The application's event bus under its other name: getInstance() gives EventBus's instance.
 */
public final class DefaultEventBus extends EventBus {

    private DefaultEventBus() {
    }
}
