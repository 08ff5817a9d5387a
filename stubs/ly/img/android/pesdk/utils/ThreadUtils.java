// Stand-in for the IMG.LY SDK's ThreadUtils (outside code): runs tasks on the main thread.
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static Handler mainHandler;

    private ThreadUtils() {
    }

    /**
     * A task for the main thread.
     */
    public abstract static class MainThreadTask implements Runnable {
        /** Runs the task here and now. */
        public void invoke() {
            run();
        }

        /** Posts the task to the main thread. */
        public void post() {
            postToMainThread(this);
        }

        /** Runs the task on the main thread: at once there, else posted. */
        public void runAsync() {
            runOnMainThread(this);
        }
    }

    /**
     * The same, under the minified name the older binders use.
     */
    public abstract static class a_2 extends MainThreadTask {
    }

    /**
     * A background task with a name; a task of the same name that is still waiting is replaced.
     */
    public abstract static class NamedTask2 implements Runnable {
        private final String name;

        public NamedTask2(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Hands a follow-up step from this background task to the main thread.
         */
        protected void runOnMainThread(MainThreadTask task) {
            ThreadUtils.runOnMainThread(task);
        }
    }

    /**
     * A named background task that can start itself on the worker.
     */
    public abstract static class TaskRunnable extends NamedTask2 {
        public TaskRunnable(String name) {
            super(name);
        }

        public void runAsync() {
            getWorker().addTask(this);
        }
    }

    /**
     * A named background task of a layer (the text and sticker layers' name).
     */
    public abstract static class NamedTask extends TaskRunnable {
        public NamedTask(String name) {
            super(name);
        }

        public void enqueue() {
            runAsync();
        }

        public void startAsync() {
            runAsync();
        }
    }

    /**
     * A named task whose runs follow one another on the worker.
     */
    public abstract static class SequentialTask extends NamedTask {
        public SequentialTask(String name) {
            super(name);
        }
    }

    /**
     * Runs named tasks one after the other on a background thread.
     */
    public static final class Worker {
        private final java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        private final java.util.Map<String, NamedTask2> waiting = new java.util.HashMap<>();

        public void addTask(final NamedTask2 task) {
            synchronized (waiting) {
                boolean queued = waiting.containsKey(task.getName());
                waiting.put(task.getName(), task);
                if (queued) {
                    return;
                }
            }
            executor.execute(() -> {
                NamedTask2 next;
                synchronized (waiting) {
                    next = waiting.remove(task.getName());
                }
                if (next != null) {
                    next.run();
                }
            });
        }
    }

    private static Worker worker;

    public static synchronized Worker getWorker() {
        if (worker == null) {
            worker = new Worker();
        }
        return worker;
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isMainThread() {
        return thisIsUiThread();
    }

    public static boolean thisIsUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        if (thisIsUiThread()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    private static final java.util.concurrent.Semaphore glRender = new java.util.concurrent.Semaphore(1);

    /**
     * Takes the GL render lock; waits while another render holds it.
     */
    public static void acquireGlRender() {
        glRender.acquireUninterruptibly();
    }

    /**
     * Gives the GL render lock back, if it is held.
     */
    public static void saveReleaseGlRender() {
        if (glRender.availablePermits() == 0) {
            glRender.release();
        }
    }

    public static void postToMainThread(Runnable task) {
        getMainHandler().post(task);
    }
}
