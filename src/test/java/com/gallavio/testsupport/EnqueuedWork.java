package com.gallavio.testsupport;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support (not a test): work the app enqueued that WorkManager would start later by the real
 * clock (an initial delay, a set hour). {@link #worker} builds its worker as WorkManager does:
 * through WorkManager's own worker factory, with the stored worker class, input and tags.
 */
public final class EnqueuedWork {

    private EnqueuedWork() {
    }

    /** The work enqueued with this tag (empty while there is none). */
    public static List<WorkInfo> tagged(String tag) {
        return get(workManager().getWorkInfosByTag(tag));
    }

    /** The work enqueued under this unique name (empty while there is none). */
    public static List<WorkInfo> unique(String name) {
        return get(workManager().getWorkInfosForUniqueWork(name));
    }

    private static List<WorkInfo> get(java.util.concurrent.Future<List<WorkInfo>> infos) {
        try {
            return infos.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The worker of the enqueued work, built as WorkManager builds it to run it. */
    @SuppressWarnings("unchecked")
    public static <T extends ListenableWorker> T worker(WorkInfo work) throws Exception {
        WorkManagerImpl workManager = workManager();
        // Room refuses queries on the main thread.
        WorkSpec spec = Executors.newSingleThreadExecutor()
                .submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        WorkerParameters parameters = new WorkerParameters(work.getId(), spec.input, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 1, 0, workManager.getConfiguration().getExecutor(),
                workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(),
                new WorkProgressUpdater(workManager.getWorkDatabase(), workManager.getWorkTaskExecutor()),
                new WorkForegroundUpdater(workManager.getWorkDatabase(), workManager.getProcessor(), workManager.getWorkTaskExecutor()));
        return (T) workManager.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), spec.workerClassName, parameters);
    }

    private static WorkManagerImpl workManager() {
        return (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
