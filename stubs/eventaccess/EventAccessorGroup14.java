// Stand-in for the IMG.LY SDK's generated accessor table of its UI package (outside code): for
// each class that registers for editor events, the binder class that calls its event handlers.
package eventaccess;

import java.util.HashMap;
import java.util.Map;

public final class EventAccessorGroup14 {
    private EventAccessorGroup14() {
    }

    public static final Map<Class<?>, Class<?>> accessors = new HashMap<>(eventaccessor.EventAccessorGroup12.accessors);
}
