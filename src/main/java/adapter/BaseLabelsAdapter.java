/*
 * Base for cursor-backed RecyclerView adapters that show labels, load their cover thumbnails off
 * the main thread and keep a montage menu item's visibility in step with a user feature flag. A
 * ThumbnailLoadTask passed to runTask runs on a one-thread, low-priority executor and first tries
 * the cover item's local thumbnail. If that leaves the thumbnail still needed and the network is
 * connected, it hands a follow-up task to a three-thread, high-priority executor. That task either
 * fetches the stored record's thumbnail or preview, or pulls the cover remotely when there is no
 * record. Menu subscriptions share one CompositeDisposable that is cleared when the adapter is
 * detached.
 */
package adapter;

import androidx.appcompat.widget.CardActionMenuPresenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import app.connectivity.NetworkStatusObserver;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.RemoteLabelBitmapsProvider;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.label.model.Boundary;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Size;
import com.gallavio.zefiro.R;

import media.BaseMediaItem;
import media.MediaItem;
import media.MediaItemFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import schedulers.MainThreadScheduler;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseLabelsAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {

    protected final io.reactivex.subjects.BehaviorSubject<Boolean> visibleSubject;
    protected final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Keys are view holders held weakly, so a holder that is garbage-collected drops out of the
     * map without an explicit remove.
     */
    private final Map<CardViewHolder, io.reactivex.disposables.Disposable> menuDisposables = new WeakHashMap<>();
    protected AbstractSource labelSource;
    protected ScreenView context;
    protected LabelsViewController controller;
    protected final BlockingQueue<Runnable> singleQueue;
    protected final Executor singleExecutor;
    protected final BlockingQueue<Runnable> pooledQueue;
    protected final Executor pooledExecutor;

    public BaseLabelsAdapter(AbstractSource labelSource, ScreenView context, LabelsViewController controller) {
        // Starts with no cursor; the cursor is supplied later through the base class.
        super(null);
        // Defaults to false, so the montage item stays hidden until the feature cache reports
        // otherwise.
        this.visibleSubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
        this.labelSource = labelSource;
        this.context = context;
        this.controller = controller;

        singleQueue = new LinkedBlockingQueue<>();
        // Holds one thread at minimum priority; with the core timeout below, that thread ends
        // after 30 idle seconds and is recreated on the next task.
        ThreadPoolExecutor singlePool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, singleQueue, new PriorityThreadFactory(Thread.MIN_PRIORITY));
        singlePool.allowCoreThreadTimeOut(true);
        singleExecutor = singlePool;
        pooledQueue = new LinkedBlockingQueue<>();
        // Three threads at maximum priority run the follow-up cover tasks that ThumbnailLoadTask
        // hands off.
        ThreadPoolExecutor pooledPool = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, pooledQueue, new PriorityThreadFactory(Thread.MAX_PRIORITY));
        pooledPool.allowCoreThreadTimeOut(true);
        pooledExecutor = pooledPool;

        // Tells RecyclerView that item ids stay fixed for the same row, which it uses when
        // matching views across data changes.
        setHasStableIds(true);

        // startWith(false) gives a first value at once, and distinctUntilChanged passes on only
        // real changes. observeOn moves delivery to the main thread, where the menu items are then
        // toggled.
        AppFactory.createUserFeatureCache().isMontagesActive()
                .startWith(false)
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.get())
                .subscribe(visibleSubject::onNext, RxUtils.LOG_ERROR);

    }

    private boolean isMontageItem(AbstractSource source) {
        return source.getId() == 2048;
    }

    protected Context getContext() {
        // The screen view must also be a Context; if not, the cast throws ClassCastException.
        return (Context) context;
    }

    /**
     * Rebuilds the holder's card menu for this label, then ties the montage item's visibility to
     * the feature flag.
     */
    protected void bindMenu(Label label, CardViewHolder viewHolder, boolean canShare) {
        com.gallavio.android.activities.view.LabelsMenuProvider labelsMenuProvider = new com.gallavio.android.activities.view.LabelsMenuProvider(getContext(), label, controller, canShare);
        CardActionMenuPresenter presenter = labelsMenuProvider.createPopupMenu(label.getLabelType(), getMenuFlags());
        viewHolder.menuView.setPresenter(presenter);
        presenter.updateMenuView(true);
        MenuItem findItem = viewHolder.menuView.getMenu().findItem(R.id.menu_label_play_montage);
        // A recycled holder may still carry a subscription from an earlier bind. Removing it from
        // the composite disposes it, so only the current menu's item is toggled.
        io.reactivex.disposables.Disposable previous = menuDisposables.remove(viewHolder);
        if (previous != null) {
            getDisposables().remove(previous);
        }
        // Menus built without the montage item get no subscription at all.
        if (findItem != null) {
            // One subscription is kept per holder in the shared composite until the holder is
            // rebound or the adapter is detached; the behavior subject gives each new subscriber
            // the latest visibility at once.
            io.reactivex.disposables.Disposable disposable = visibleSubject.subscribe(visible -> {
                findItem.setVisible(visible);
            }, error -> {
                logVisibilityError(error);
            });
            menuDisposables.put(viewHolder, disposable);
            getDisposables().add(disposable);
        }
    }

    private static void logVisibilityError(Throwable th) throws Exception {
        LogUtils.error("LabelsRVAdapter", () -> errorMessage(), th);
    }

    private static String errorMessage() {
        return "error changing visibility of montage button";
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // clear() disposes every menu subscription but leaves the composite usable, so bindMenu
        // can add to it again after the adapter is reattached.
        getDisposables().clear();
        menuDisposables.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Hook for subclasses; the default passes no extra flags to the popup menu builder.
     */
    protected int getMenuFlags() {
        return 0;
    }

    /**
     * Factory hook that PreviewLoadTask uses when no local cover record exists; subclasses can
     * replace the remote cover task.
     */
    protected Runnable createTask(Label label, ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle) {
        return new CoverDrawableTask(label, thumbnailView, thumbnailHandle);
    }

    /**
     * Fetches metadata for the label's first cover item from the remote API, turns it into a
     * MediaItem and sets it as the view's image.
     */
    private static class CoverDrawableTask implements Runnable {
        private final Label label;
        private final ThumbnailView view;
        private final ThumbnailView.ThumbnailHandle item;

        public CoverDrawableTask(Label label, ThumbnailView view, ThumbnailView.ThumbnailHandle item) {
            this.label = label;
            this.view = view;
            this.item = item;
        }

        private MediaItem loadDrawable() {
            // Only labels of shared origin send their guid with the request; every other label
            // sends null.
            String guid = Labels.Origin.SHARED.toString().equals(label.getOrigin()) ? label.getGuid() : null;
            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
            JSONObject metadata = new LabelSapiManager(sapiHandler, new SapiSyncClient(configuration)).getFirstItemMetadata(this.label.getCoverId(), new JSONArray(BaseMediaItem.knownKeys), guid);
            // When there is no metadata, the result is null and run leaves the view unchanged.
            return metadata != null ? MediaItemFactory.fromJson(metadata) : null;
        }

        @Override
        public void run() {
            MediaItem loadDrawable = loadDrawable();
            if (loadDrawable != null) {
                this.view.setThumbnailImage(loadDrawable, this.item);
            }
        }
    }

    /**
     * Gives each new thread the priority passed in, so the two executors can run at opposite
     * priorities.
     */
    protected static class PriorityThreadFactory implements ThreadFactory {
        private final int priority;

        public PriorityThreadFactory(int i) {
            this.priority = i;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(this.priority);
            return thread;
        }
    }

    /**
     * Fetches the stored record's thumbnail, or its preview when the preview flag is set, through
     * the source's sync handler, and attaches it to the view.
     */
    protected class ThumbnailDisplayTask implements Runnable {
        private final StorageRecord item;
        private final ThumbnailView.ThumbnailHandle listener;
        private final boolean preview;
        private AbstractSource source;
        private final ThumbnailView view;

        public ThumbnailDisplayTask(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle, StorageRecord storageRecord, boolean z, AbstractSource source2) {
            this.view = thumbnailView;
            this.listener = thumbnailHandle;
            this.item = storageRecord;
            this.preview = z;
            this.source = source2;
        }

        private void display(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle, StorageRecord storageRecord) {
            ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(this.source.getSyncHandler(), this.source.getSource(), Controller.getInstance());
            Table activeTable = this.source.getActiveTable();
            thumbnailView.attachThumbnail(this.preview ? thumbnailsProvider.fetchPreview(storageRecord, activeTable) : thumbnailsProvider.fetchThumbnail(storageRecord, activeTable), thumbnailHandle);
        }

        @Override
        public void run() {
            ThumbnailView.ThumbnailHandle thumbnailHandle = this.listener;
            // A null handle counts as active; an inactive handle skips the fetch entirely.
            if (thumbnailHandle == null || thumbnailHandle.isActive()) {
                display(this.view, this.listener, this.item);
            }
        }
    }

    /**
     * Runs on the single executor. It resolves the label's source and cover record, tries the
     * local thumbnail, and when that is not enough, queues a fetch on the pooled executor. The
     * trailing int argument is not stored.
     */
    public class ThumbnailLoadTask implements Runnable {
        protected final Label label;
        protected final ThumbnailView.ThumbnailHandle listener;
        protected final ThumbnailView view;

        public ThumbnailLoadTask(ThumbnailView thumbnailView, Label label2, ThumbnailView.ThumbnailHandle thumbnailHandle, int i) {
            this.view = thumbnailView;
            this.label = label2;
            this.listener = thumbnailHandle;
        }

        private Runnable createCoverTask(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle, StorageRecord storageRecord, boolean z, AbstractSource source) {
            // A null record means there is nothing stored to fetch from, so the remote cover task
            // from newCoverTask is used. Otherwise the record's own thumbnail is fetched.
            return storageRecord == null ? newCoverTask(thumbnailView, thumbnailHandle) : new ThumbnailDisplayTask(thumbnailView, thumbnailHandle, storageRecord, z, source);
        }

        /**
         * Shows the locally available thumbnail of the cover item.
         * Returns true when the thumbnail still has to be fetched.
         */
        protected boolean bindThumbnail(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle, StorageRecord storageRecord, AbstractSource source) {
            // Sets the legacy thumbnail and selection state, then waits on the worker thread for
            // the first thumbnail info at the view's size. It returns false only when the file for
            // the wanted kind already exists on disk. In every other case it returns true: no
            // record, an inactive handle, a failed or empty lookup, or only the display path
            // attached.
            if (storageRecord != null && thumbnailHandle.isActive()) {
                thumbnailView.setLegacyThumbnail(storageRecord, source);
                thumbnailView.setItemSelected(BaseLabelsAdapter.this.isSelected(this.label.getId()));
                ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(source, Controller.getInstance());
                ThumbnailsProvider.ThumbnailInfo thumbnailInfo = null;
                try {
                    thumbnailInfo = (ThumbnailsProvider.ThumbnailInfo) thumbnailsProvider.observeThumbnailsForSize(storageRecord, source,
                            new Size(thumbnailView.getThumbWidth(), thumbnailView.getThumbHeight())).firstElement().blockingGet();
                } catch (Exception e) {
                    LogUtils.error("LabelsRVAdapter", () -> errorMessage(), e);
                }
                if (thumbnailInfo == null) {
                    return true;
                }
                // Crops the thumbnail to the cover's boundary when the label has one.
                if (this.label.getCover() != null) {
                    Boundary boundary = this.label.getCover().getBoundary();
                    if (boundary != null) {
                        thumbnailView.setThumbBounds(boundary.getUpperleft(), boundary.getLowerright());
                    }
                }
                ThumbnailsProvider.ThumbnailInfo.Kind kind = getThumbnailKind();
                if (thumbnailInfo.hasPath(kind) && new File(thumbnailInfo.getPath(kind)).exists()) {
                    thumbnailView.attachThumbnail(thumbnailInfo.getPath(kind), thumbnailHandle);
                    return false;
                }
                thumbnailView.attachThumbnail(thumbnailInfo.getDisplayPath(), thumbnailHandle);
            }
            return true;
        }

        protected Runnable newCoverTask(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle) {
            return new CoverDrawableTask(this.label, thumbnailView, thumbnailHandle);
        }

        private static String errorMessage() {
            return "Error while retrieving thumbnail for item";
        }

        protected ThumbnailsProvider.ThumbnailInfo.Kind getThumbnailKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.THUMBNAIL;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends only on the target view. This lets runTask find and drop a queued
            // task for the same view.
            return (obj instanceof BaseLabelsAdapter.ThumbnailLoadTask) && ((ThumbnailLoadTask) obj).view == this.view;
        }

        @Override
        public int hashCode() {
            ThumbnailView thumbnailView = this.view;
            // Consistent with equals: the hash is the view's hash plus 65, or 65 when there is no
            // view.
            return (thumbnailView != null ? thumbnailView.hashCode() : 0) + 5 + 60;
        }

        @Override
        public void run() {
            ThumbnailView.ThumbnailHandle thumbnailHandle = this.listener;
            if (thumbnailHandle == null || thumbnailHandle.isActive()) {
                AbstractSource pluginForLabel = Controller.getInstance().getLabels().getPluginForLabel(Controller.getInstance().getConnector(), this.label);
                StorageRecord coverItemTuple = this.label.getCoverItemTuple(pluginForLabel);
                // The follow-up runs only if local binding left work to do and the network is
                // connected. The handle is checked again because bindThumbnail blocks, and the
                // view may have moved on meanwhile.
                if (bindThumbnail(this.view, this.listener, coverItemTuple, pluginForLabel) && NetworkStatusObserver.getInstance().getStatus().isConnected()) {
                    ThumbnailView.ThumbnailHandle thumbnailHandle2 = this.listener;
                    if (thumbnailHandle2 == null || thumbnailHandle2.isActive()) {
                        // The preview flag is true only for a montage source when this task wants
                        // PREVIEW; every other case fetches a plain thumbnail.
                        Runnable createCoverTask = createCoverTask(this.view, this.listener, coverItemTuple, isMontageItem(pluginForLabel) && getThumbnailKind() == ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW, pluginForLabel);
                        pooledExecutor.execute(createCoverTask);
                    }
                }
            }
        }
    }

    /**
     * Fetches the label's cover as a bitmap from the remote API, again sending the guid only for
     * shared labels, and sets it on the target when one comes back.
     */
    static class CoverBitmapTask implements Runnable {
        private final Label label;
        private final ThumbnailBitmapView target;
        private final ThumbnailView.ThumbnailHandle listener;

        public CoverBitmapTask(Label label, ThumbnailBitmapView target, ThumbnailView.ThumbnailHandle listener) {
            this.label = label;
            this.target = target;
            this.listener = listener;
        }

        private RemoteLabelBitmapsProvider createImageLoader() {
            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
            return new RemoteLabelBitmapsProvider(new LabelSapiManager(sapiHandler, new SapiSyncClient(configuration)));
        }

        @Override
        public void run() {
            String guid = Labels.Origin.SHARED.toString().equals(this.label.getOrigin()) ? this.label.getGuid() : null;
            Bitmap cover = createImageLoader().getCover(this.label.getCoverId(), guid);
            if (cover != null) {
                this.target.setThumbnailBitmap(cover, this.listener);
            }
        }
    }

    /**
     * Removing an equal task first, meaning one for the same view, ensures a view scrolled past
     * several times waits behind at most one pending load.
     */
    protected void runTask(ThumbnailLoadTask thumbnailLoadTask) {
        this.singleQueue.remove(thumbnailLoadTask);
        this.singleExecutor.execute(thumbnailLoadTask);
    }

    /**
     * Same flow as ThumbnailLoadTask, but it prefers the PREVIEW kind and uses the adapter's
     * createTask hook when there is no cover record.
     */
    public class PreviewLoadTask extends ThumbnailLoadTask {
        public PreviewLoadTask(ThumbnailView thumbnailView, Label label, ThumbnailView.ThumbnailHandle thumbnailHandle, int i) {
            super(thumbnailView, label, thumbnailHandle, i);
        }

        @Override
        protected Runnable newCoverTask(ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle thumbnailHandle) {
            return BaseLabelsAdapter.this.createTask(this.label, thumbnailView, thumbnailHandle);
        }

        @Override
        protected ThumbnailsProvider.ThumbnailInfo.Kind getThumbnailKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }
    }

    protected io.reactivex.disposables.CompositeDisposable getDisposables() {
        return this.disposables;
    }

    public LabelsViewController getController() {
        return this.controller;
    }
}
