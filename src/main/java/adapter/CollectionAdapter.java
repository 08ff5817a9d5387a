package adapter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.activities.view.ThumbnailLoader;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.LogUtils;

import media.CollectionListener;
import media.ItemId;
import media.SelectionModel;

import ui.ThumbnailSlots;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Converts an underlying collection of items to a list of views backed by a
 * recycle-view, with different type of rows depending on the item view type.
 * 
 * Collection load operations are done on separated threads in order to reduce
 * blocking the UI thread.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {

    private static final String TAG_LOG = "CollectionRVAdapter";

    private final ScreenView screenView;

    private SelectionModel actionListener;
    private CollectionListener loadListener;

    private final ThumbnailsGridView.LayoutType layoutType;
    private ItemCollection collection;
    /**
     * The collection that gets loaded. It becomes collection only in onPostExecute on the UI
     * thread, so collection stays null and getItemCount returns 0 until the first load finishes.
     */
    private ItemCollection pendingCollection;
    private int columnCount;
    private RecyclerView recyclerView;
    private final Executor executor;
    /**
     * Kept as a field so recycleHolder can pull tasks that are still waiting out of the executor's
     * queue.
     */
    private final BlockingQueue<Runnable> taskQueue;


    /**
     * Contains the information needed to show respectively a view and its requested thumbnail.
     * This class is a view-holder pattern object.
     * When a line is bound the current holder will be marked with the current task that is responsible
     * to load the relative data for the thumbnail and the access to the view element.
     */
    public static class CollectionViewHolder extends RecyclerView.ViewHolder {

        final ThumbnailBitmapView thumbnailView;
        DownloadStatusUpdater binder;
        ItemId infoSink;
        /**
         * Last task queued for this holder. Its position lets a rebind to the same position skip
         * queuing a second load.
         */
        ThumbnailBindTask boundTask;

        public CollectionViewHolder(ThumbnailBitmapView thumbnailView) {
            super((View) thumbnailView);
            this.thumbnailView = thumbnailView;
        }

        public ThumbnailBindTask getBoundTask() {
            return boundTask;
        }

        public DownloadStatusUpdater getBinder() {
            return binder;
        }

        public ItemId getInfoSink() {
            return infoSink;
        }

        public ThumbnailBitmapView getThumbnailView() {
            return thumbnailView;
        }

        public void setBoundTask(ThumbnailBindTask boundTask) {
            this.boundTask = boundTask;
        }

        public void setBinder(DownloadStatusUpdater binder) {
            this.binder = binder;
        }

        public void setInfoSink(ItemId infoSink) {
            this.infoSink = infoSink;
        }
    }


    /**
     * Creates a new adapter.
     *
     * @param screenView
     *            The Android screen view.
     * @param layoutType Define the layout type used to render the items of the embedded list.
     * @param collection the collection of items to be managed.
     * @param columnCount the configured column count for offering the correct aspect ratio.
     */
    public CollectionAdapter(
        ScreenView screenView, ThumbnailsGridView.LayoutType layoutType, ItemCollection collection, int columnCount) {

        this.screenView = screenView;
        this.pendingCollection = collection;
        this.layoutType = layoutType;
        this.taskQueue = new LinkedBlockingQueue<>();
        // Six fixed worker threads with an unbounded queue, so at most six thumbnails load at once
        // and the rest wait in taskQueue in the order they were queued. Idle workers retire after
        // 30 seconds, so a discarded adapter leaves no threads behind.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 30L, TimeUnit.SECONDS, taskQueue,
            new PriorityThreadFactory(Thread.MIN_PRIORITY));
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        this.columnCount = columnCount;
        // Stable ids require getItemId to return the same id for the same item across loads. Ids
        // come from collection.getSource(position).getId().
        setHasStableIds(true);
    }

    /**
     * Define the thumbnail-view based on the layout
     * @param thumbnailSlots the views available for the item type.
     * @return the view for the current layout.
     */
    private ThumbnailBitmapView pickItemView(ThumbnailSlots thumbnailSlots) {

        switch(layoutType) {
            case List:
                return (ThumbnailBitmapView) thumbnailSlots.getThumbnailView1();
            case Mosaic:
                return (ThumbnailBitmapView) thumbnailSlots.getThumbnailView7();
            default:
                return (ThumbnailBitmapView) thumbnailSlots.getThumbnailView6();
        }
    }

    /***
     * Allows dynamic resizing of images based on the aspect ratio of the content if
     * the mosaic view is enabled.
     *
     * @param viewHolder the viewholder used to modify the layout parameters.
     * @param position the position in the collection.
     */
    private void applyMosaicLayout(CollectionViewHolder viewHolder, int position) {

        if(layoutType.equals(ThumbnailsGridView.LayoutType.Mosaic)) {
            double aspectRatio = getAspectRatio(position);
            // columnCount must be positive, since zero throws ArithmeticException. Example: 1080
            // px across 3 columns gives 360 px tiles, and an aspect ratio of 1.5 gives a height of
            // 240.
            int imageWidth = recyclerView.getMeasuredWidth() / columnCount;
            int imageHeight = imageWidth;

            // A ratio of zero or below, including -1 before the collection is loaded, keeps the
            // tile square instead of dividing by it.
            if(aspectRatio > 0) {
                imageHeight = (int) (imageWidth / aspectRatio);
            }

            viewHolder.itemView.setLayoutParams(
                new StaggeredGridLayoutManager.LayoutParams(imageWidth, imageHeight));
        }
    }

    /***
     * Extract the aspect ratio from the collection instance.
     *
     * @param position the position of the item in the collection.
     * @return the aspect-ratio or -1 if the collection is not loaded.
     */
    private double getAspectRatio(int position) {

        if(collection != null) {
            // Width divided by this value gives the height, so it is read as a width-to-height
            // ratio.
            return collection.getSize(position);
        }

        return -1;
    }


    /**
     * Marks the view as unused kill the load operation in queue if happened.
     * @param viewHolder decorator of the view to mark as disconnected and remove from the queue.
     */
    private void recycleHolder(RecyclerView.ViewHolder viewHolder) {

        if(viewHolder instanceof CollectionViewHolder) {
            ThumbnailBindTask task = ((CollectionViewHolder) viewHolder).getBoundTask();

            // Remove from queue.
            if(task != null) {
                // Succeeds only while the task is still queued. A task a worker has already taken
                // keeps running.
                taskQueue.remove(task);
            }
        }
    }

    /**
     * Notifies the selection listener that an item was clicked.
     *
     * @param thumbnailView the clicked view.
     * @param position
     *            position in the collection.
     */
    private void notifyItemClicked(int position, ThumbnailBitmapView thumbnailView) {

        if(actionListener != null) {
            actionListener.toggleItem(position, thumbnailView);
        }
    }

    /**
     * Notifies the selection listener that an item was long clicked.
     *
     * @param thumbnailView the long clicked view.
     * @param position
     *            position in the collection.
     */
    private void notifyItemLongClicked(int position, ThumbnailBitmapView thumbnailView) {

        if(actionListener != null) {
            actionListener.selectItem(position, thumbnailView);
        }
    }

    /**
     * Load the items of the pending loading and notify that the collection is ready to be used.
     * @param collection the collection to load.
     */
    private void loadCollectionAsync(final ItemCollection collection) {

        // The load runs in doInBackground. Assigning collection and notifying happen in
        // onPostExecute, so the item count never changes off the UI thread.
        new AsyncTask<Object, Object, LoadCollectionResult>() {

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {

                try {
                    return collection.load();
                } catch (Exception e) {
                    String msg = "Cannot load the collection";

                    if (LogUtils.isLogLevelEnabled(0)) {
                        LogUtils.logException(TAG_LOG, msg, e);
                    }

                    // This will trigger an error notification later
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error,"collection_load_error");
                }
            }

            @Override
            protected void onPostExecute(LoadCollectionResult result) {
                // Assigned even when the result is an Error, so whatever the collection holds
                // after a failed load is shown.
                CollectionAdapter.this.collection = collection;

                if(loadListener != null) {
                    loadListener.onLoadFinished(result);
                }

                notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() {
                if(loadListener != null) {
                    loadListener.onLoadStarted();
                }
            }

        }.execute();
    }


    /**
     * Update the column count.
     * @param columns the column count to set.
     */
    public void setColumnCount(int columns) {
        // Used from the next bind on. This method does not trigger a relayout.
        this.columnCount = columns;
    }

    /**
     * Total number of item in the collection (eventually updated calling reloadCollection).
     *
     * @return number of items .
     */
    @Override
    public int getItemCount() {
        if(collection != null) {
            return collection.getItemsCount();
        }
        return 0;
    }

    /**
     * Returns the id of the item at the given position.
     * @return item id.
     */
    @Override
    public long getItemId(int position) {
        if(collection != null) {
            return collection.getSource(position).getId();
        }

        // Reached only before the first load, when getItemCount is still 0.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        if(collection != null) {
            // The type is the ViewType ordinal. onCreateViewHolder maps it back with
            // ViewTypes.getTypeName, so ordinals and type names must stay in step.
            return collection.getItemViewType(position).ordinal();
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // The load starts here rather than in the constructor, because mosaic layout needs
        // recyclerView for its measured width. Every attach starts a new load of
        // pendingCollection.
        loadCollectionAsync(pendingCollection);
        // A recycled holder drops its queued thumbnail task, so off-screen rows don't wait for a
        // loader thread.
        recyclerView.setRecyclerListener(holder -> this.recycleHolder(holder));
    }

    /**
     * Render the collection item in the appropriate view based on the viewType.
     *
     * @param viewHolder the view-holder instance that store and renderer over the UI.
     * @param position
     *            position in the collection.
     */
    @Override
    public void onBindViewHolder(CollectionViewHolder viewHolder, int position) {

        ThumbnailBitmapView thumbnailView = viewHolder.getThumbnailView();
        if (thumbnailView == null) {
            return;
        }

        applyMosaicLayout(viewHolder, position);
        // The lambdas capture the position of this bind. They stay valid until the holder is bound
        // again.
        thumbnailView.setOnClickListener(() -> notifyItemClicked(position, thumbnailView));
        thumbnailView.setOnLongClickListener(() -> notifyItemLongClicked(position, thumbnailView));

        // this should trigger the selection indicator icon
        thumbnailView.setItemSelected(actionListener.isSelected(position));

        // collection is non-null here, because no bind happens while getItemCount returns 0.
        ItemId item = collection.getSource(position);
        viewHolder.setInfoSink(item);

        DownloadStatusUpdater binder = viewHolder.getBinder();
        // The binder is created with the holder in onCreateViewHolder, so it is never null here.
        binder.refreshStatus();

        ThumbnailBindTask task = viewHolder.getBoundTask();

        // Additional safe check for avoiding duplicate
        if(task != null && task.position == position && taskQueue.contains(task)) {
            return;
        }

        // The handle is taken for the item id at bind time and is carried by the task that loads
        // the bitmap.
        ThumbnailView.ThumbnailHandle handle = thumbnailView.acquireHandle(getItemId(position));
        // Start the task for the new assigned position
        task = new ThumbnailBindTask(collection, handle, thumbnailView, binder, viewHolder.getItemViewType(), position);
        viewHolder.setBoundTask(task);

        // Move the task in the load queue
        executor.execute(task);
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        String mediaType = ViewTypes.getTypeName(viewType);
        // A resolver is built for each new holder. The plugin for mediaType must provide thumbnail
        // slots.
        ThumbnailSlots thumbnailSlots = MediaTypePluginRegistry.createResolver(screenView).createSlots(mediaType);
        ThumbnailBitmapView view = pickItemView(thumbnailSlots);

        CollectionViewHolder vh = new CollectionViewHolder(view);
        // One status updater per holder, reused across every later bind.
        vh.setBinder(new DownloadStatusUpdater(vh));

        return vh;
    }


    /***
     * Load the items of the pending loading and notify that the collection is ready to be used.
     */
    public void reloadCollection() {

        // Reloads the collection given to the constructor and swaps it in on the UI thread. Unlike
        // the initial load, onLoadStarted is not sent.
        new AsyncTask<Object, Object, LoadCollectionResult>() {

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                try {
                    return pendingCollection.load();
                } catch (Exception e) {
                    String msg = "Cannot load the collection";

                    if (LogUtils.isLogLevelEnabled(0)) {
                        LogUtils.logExceptionLazily(TAG_LOG, () -> msg, e);
                    }

                    // This will trigger an error notification later
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error,"collection_load_error");
                }
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(LoadCollectionResult result) {
                collection = pendingCollection;

                if(loadListener != null) {
                    loadListener.onLoadFinished(result);
                }

                notifyDataSetChanged();
            }

        }.execute();
    }

    /**
     * Set a listener for selection related operations.
     * @param actionListener used to notify the selection changes.
     * @return this instance for method chaining.
     */
    public CollectionAdapter setActionListener(final SelectionModel actionListener) {
        this.actionListener = actionListener;
        return this;
    }


    /**
     * Set the collection listener to notify the listener when the collection is rendered.
     * As report state: collection loaded and error while loading.
     * @param loadListener used to notify the collection load operations.
     * @return this instance for method chaining.
     */
    public CollectionAdapter setLoadListener(CollectionListener loadListener) {
        this.loadListener = loadListener;
        return this;
    }


    /**
     * Task responsible to load the thumbnail from the available sources.
     */
    private static class ThumbnailBindTask implements Runnable {

        /**
         * All fields are captured at bind time. The task does not check whether its holder has
         * been rebound since.
         */
        final ItemCollection collection;
        final ThumbnailView.ThumbnailHandle thumbnailData;
        final ThumbnailBitmapView thumbnailView;
        final DownloadStatusUpdater binder;
        final int viewType;
        final int position;

        public ThumbnailBindTask(
                ItemCollection collection,
                ThumbnailView.ThumbnailHandle thumbnailData,
                ThumbnailBitmapView thumbnailView,
                DownloadStatusUpdater binder,
                int viewType,
                int position) {

            this.collection = collection;
            this.thumbnailView = thumbnailView;
            this.binder = binder;
            this.thumbnailData = thumbnailData;
            this.viewType = viewType;
            this.position = position;
        }

        /**
         * Checks whether the plugin of the view type asks for the detailed thumbnail loading.
         * @param viewType the contents item view type (FILE, AUDIO, IMAGE..)
         * @return true if the plugin of the view type is editable, false otherwise.
         */
        private boolean usesDetails(int viewType) {

            String mediaType = ViewTypes.getTypeName(viewType);
            // The result is used without a null check, so every view type must have a registered
            // plugin.
            MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(mediaType);

            return plugin.isEditable();
        }

        /**
         * Check that the related item view type is file or audio.
         * @param viewType the view type to check
         * @return true if is a file or audio, false otherwise.
         */
        private boolean isFileOrAudio(int viewType) {
            return (ViewTypes.ViewType.FILE.ordinal() == viewType ||
                    ViewTypes.ViewType.AUDIO.ordinal() == viewType);
        }

        @Override
        public void run() {

            // A type can match both branches: when a file or audio plugin is editable, both
            // loaders run for the same view.
            if(isFileOrAudio(viewType)) {
                ThumbnailLoader.loadThumbnailRequest(thumbnailView, thumbnailData, collection.getThumbnail(position));
                binder.refreshStatus();
            }

            if(usesDetails(viewType)) {
                // Load the media thumbnail image
                ThumbnailLoader.loadThumbnail(
                        thumbnailView, thumbnailData, collection.getId(position), collection.getName(position));
            }
        }
    }


    /**
     * Thread factory that creates threads with the given priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private final int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable worker) {
            Thread thread = new Thread(worker);
            // Workers run below normal priority, so thumbnail loading yields to the UI thread.
            thread.setPriority(priority);
            return thread;
        }
    }
}
