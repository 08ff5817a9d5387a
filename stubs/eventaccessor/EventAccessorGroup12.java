// Stand-in for the IMG.LY SDK's generated accessor table (outside code): for each class that
// registers for editor events, the binder class that calls its event handlers.
package eventaccessor;

import java.util.HashMap;
import java.util.Map;

public final class EventAccessorGroup12 {
    private EventAccessorGroup12() {
    }

    public static final Map<Class<?>, Class<?>> accessors = new HashMap<>();

    static {
        accessors.put(ly.img.android.pesdk.ui.activity.EditorActivity.class,
                ly.img.android.pesdk.ui.activity.EditorEventListener.class);
    }
}
