/*
 * Binds cursor rows to thumbnail views in a RecyclerView and moves thumbnail loading off the bind
 * call onto background executors. Each bind builds a load task and an optional cover task, records
 * them on the view holder, drops any still-queued task for the same view, and submits the new
 * ones. The load task later calls the subclass's loadThumbnail and stores the returned Disposable
 * on the holder. When a view is recycled, the listener installed on attach disposes that
 * Disposable and pulls the holder's pending tasks out of the queues, so queued work for that row
 * does not run. Subclasses supply loadThumbnail and may override shouldLoad, onPreBind and
 * extractData.
 */
package adapter;

import android.database.Cursor;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.RxUtils;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CursorThumbnailAdapter
        extends CursorRecyclerAdapter<CursorThumbnailAdapter.ThumbnailViewHolder>
        implements SectionProvider {

    /**
     * Backing queue of the load executor, kept as a field so bind and recycle can remove pending
     * tasks from it directly.
     */
    private final BlockingQueue<Runnable> loadQueue;
    private final BlockingQueue<Runnable> spareQueue;
    /**
     * Backing queue of the cover executor, kept for the same direct removal by bind and recycle.
     */
    private final BlockingQueue<Runnable> coverQueue;
    private final Executor loadExecutor;
    private final Executor coverExecutor;

    /**
     * Default answer of shouldLoad: true sends thumbnails through the load executor, false binds
     * them on the calling thread.
     */
    private final boolean enabled;

    /**
     * Thread factory that gives every thread it creates one fixed priority, which lets the cover
     * pool run above normal priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(priority);
            return t;
        }
    }

    public CursorThumbnailAdapter(Cursor cursor, boolean enabled) {
        super(cursor);
        this.enabled = enabled;

        loadQueue = new LinkedBlockingQueue<>();
        // One worker with an unbounded queue, so load tasks run one at a time in submission order.
        // Because core timeout is allowed, the thread exits after 30 idle seconds and is recreated
        // on the next execute.
        ThreadPoolExecutor loadPool = new ThreadPoolExecutor(
                1, 1,
                30, TimeUnit.SECONDS,
                loadQueue, new PriorityThreadFactory(Thread.NORM_PRIORITY));
        loadPool.allowCoreThreadTimeOut(true);
        loadExecutor = loadPool;

        spareQueue = new LinkedBlockingQueue<>();
        new ThreadPoolExecutor(
                6, 6,
                0, TimeUnit.MILLISECONDS,
                spareQueue, new PriorityThreadFactory(Thread.NORM_PRIORITY));

        coverQueue = new LinkedBlockingQueue<>();
        // use more threads for cover
        ThreadPoolExecutor coverPool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS,
                coverQueue, new PriorityThreadFactory(Thread.MAX_PRIORITY));
        // Six workers at maximum priority; as in the load pool, idle threads end after 30 seconds.
        coverPool.allowCoreThreadTimeOut(true);
        coverExecutor = coverPool;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A RecyclerView keeps a single RecyclerListener, so this replaces any earlier one; detach
        // clears it again.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                if (holder instanceof ThumbnailViewHolder) {
                    ThumbnailViewHolder tvh = (ThumbnailViewHolder) holder;
                    ThumbnailLoadTask task = tvh.getLoadTask();
                    Disposable d = tvh.getDisposable();
                    // Disposing stops a load that has already started; the queue removals below
                    // handle tasks that have not started yet.
                    if (d != null && !d.isDisposed()) {
                        d.dispose();
                    }
                    if (task != null) {
                        // Removal matches this exact task and also any other queued
                        // ThumbnailLoadTask for the same view, because equality compares only the
                        // view.
                        loadQueue.remove(task);
                    }
                    ThumbnailItemView.ThumbnailBorderTask coverTask = tvh.getCoverTask();
                    if (coverTask != null) {
                        coverQueue.remove(coverTask);
                    }
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerView.setRecyclerListener(null);
    }

    /**
     * Returns getItemString for the row at position. A position the cursor cannot reach throws
     * IllegalStateException instead of returning a value.
     */
    public String textAt(int position) {
        if (cursor.moveToPosition(position)) {
            return getItemString(cursor);
        }
        throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    // when false, the thumbnail is bound directly instead of through the load executor
    protected boolean shouldLoad(Long itemId, Object data) {
        return enabled;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        ThumbnailView tv = holder.getThumbnailView();

        if (tv == null) {
            return;
        }

        Long id = getItemId(position);
        Object data = extractData(cursor);
        onPreBind(holder, position);

        // Stops the load started for whatever row this holder showed before, before new work is
        // set up for the current row.
        RxUtils.disposeDisposableAndNull(holder.disposable);

        // Direct path: loadThumbnail runs right here with a null handle and no queueing.
        if (!shouldLoad(id, data)) {
            holder.setDisposable(loadThumbnail(tv, id, null, data));
            return;
        }

        // The handle ties the task to this id; run skips the load when the handle reports it is no
        // longer active.
        ThumbnailView.ThumbnailHandle h = tv.acquireHandle(id);
        ThumbnailLoadTask task = new ThumbnailLoadTask(holder, tv, id, h, data);
        // This cast requires the inner view of every bound ThumbnailView to be a
        // MediaBaseThumbnailView; any other type throws ClassCastException here.
        MediaBaseThumbnailView imageView = (MediaBaseThumbnailView) tv.getThumbnailView();
        ThumbnailItemView.ThumbnailBorderTask coverTask =
                imageView.createOverlayOptions(holder);

        // If the same view is rebound before its earlier task started, that task is found here,
        // since equals matches on the view. Dropping it means only the latest bind loads.
        if (loadQueue.contains(task)) {
            loadQueue.remove(task);
        }

        if (coverQueue.contains(coverTask)) {
            coverQueue.remove(coverTask);
        }

        holder.setLoadTask(task);
        holder.setCoverTask(coverTask);

        // createOverlayOptions may return null, in which case no cover work is queued.
        if (coverTask != null) {
            coverExecutor.execute(coverTask);
        }

        // Submitted after the cover task, but the two pools run independently, so their completion
        // order is not fixed.
        loadExecutor.execute(task);
    }

    protected void onPreBind(ThumbnailViewHolder holder, int position) { }

    protected abstract Disposable loadThumbnail(ThumbnailView imageView, Long id, ThumbnailView.ThumbnailHandle handle, Object data);

    protected Object extractData(Cursor cursor) { return null; }

    /**
     * Runnable that performs one deferred thumbnail load for a given holder, view, id and handle.
     */
    private class ThumbnailLoadTask implements Runnable {

        private final ThumbnailViewHolder holder;
        private final ThumbnailView thumbnail;
        private final Long id;
        private final ThumbnailView.ThumbnailHandle state;
        private final Object extra;

        public ThumbnailLoadTask(ThumbnailViewHolder holder,
                                 ThumbnailView thumbnail,
                                 Long id,
                                 ThumbnailView.ThumbnailHandle state,
                                 Object extra) {
            this.holder = holder;
            this.thumbnail = thumbnail;
            this.id = id;
            this.state = state;
            this.extra = extra;
        }

        /**
         * Two tasks are equal when they target the same view instance, whatever their id or
         * handle; the queue's remove and contains calls rely on this.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof ThumbnailLoadTask) {
                ThumbnailLoadTask other = (ThumbnailLoadTask) obj;
                return other.thumbnail == thumbnail;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Derived only from the view, which keeps it consistent with equals.
            return 65 + (thumbnail != null ? thumbnail.hashCode() : 0);
        }

        @Override
        public void run() {
            // A null handle never blocks the load; a non-null inactive handle ends the task
            // without loading.
            if (state != null) {
                if (!state.isActive()) {
                    return;
                }
            }

            Disposable d = loadThumbnail(thumbnail, id, state, extra);
            // This runs on the load thread, so the Disposable is written to the holder off the
            // main thread.
            holder.setDisposable(d);
        }
    }

    /**
     * Holds the latest load task, cover task and Disposable for its view, so recycle and rebind
     * can cancel them.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        ThumbnailLoadTask loadTask;
        ThumbnailItemView.ThumbnailBorderTask coverTask;
        Disposable disposable;

        public ThumbnailViewHolder(ThumbnailView thumbnailView) {
            super((View) thumbnailView);
        }

        public ThumbnailItemView.ThumbnailBorderTask getCoverTask() {
            return coverTask;
        }

        public ThumbnailLoadTask getLoadTask() {
            return loadTask;
        }

        public Disposable getDisposable() {
            return disposable;
        }

        public ThumbnailView getThumbnailView() {
            // The item view is the ThumbnailView passed to the constructor, cast back to that
            // type.
            return (ThumbnailView) itemView;
        }

        public void setCoverTask(ThumbnailItemView.ThumbnailBorderTask coverTask) {
            this.coverTask = coverTask;
        }

        public void setLoadTask(ThumbnailLoadTask loadTask) {
            this.loadTask = loadTask;
        }

        public void setDisposable(Disposable disposable) {
            this.disposable = disposable;
        }
    }

}
