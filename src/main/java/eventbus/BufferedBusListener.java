package eventbus;

/**
 * A listener that buffers its messages; subscribe2 sets up the buffer before it is registered.
 */
public interface BufferedBusListener extends BusListener {

    void subscribe2();
}
