package schedulers;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The scheduler that runs work on the Android main thread (RxAndroid's).
 */
public final class MainThreadScheduler {

    private MainThreadScheduler() {
    }

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler get() {
        return mainThread();
    }

    public static Scheduler main() {
        return mainThread();
    }

    public static Scheduler asScheduler() {
        return mainThread();
    }
}
