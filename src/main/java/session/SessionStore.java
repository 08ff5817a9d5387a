package session;

import java.util.HashMap;
import java.util.Map;

/**
 * The device sessions kept while the devices run, by device id; reset when the devices shut down.
 */
public final class SessionStore {

    private static final Map<String, DeviceSession> sessions = new HashMap<>();

    private SessionStore() {
    }

    public static synchronized void reset() {
        sessions.clear();
    }
}
