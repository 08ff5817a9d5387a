package background;

import common.EventBus;

/**
 * Tells the story screens' background work whether it may run: started with the host activity,
 * suspended while it is stopped and resumed when it comes back ("background.state_changed",
 * data: true while running).
 */
public final class BackgroundMonitor {

    private static BackgroundMonitor instance;

    private boolean started;
    private boolean suspended;

    private BackgroundMonitor() {
    }

    public static synchronized BackgroundMonitor getInstance() {
        if (instance == null) {
            instance = new BackgroundMonitor();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public synchronized void start() {
        started = true;
        post();
    }

    public synchronized void suspend() {
        suspended = true;
        post();
    }

    public synchronized void resume() {
        suspended = false;
        post();
    }

    private void post() {
        EventBus.getInstance().postNotification("background.state_changed", started && !suspended, this);
    }
}
