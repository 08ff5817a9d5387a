/*
 * Base grid controller that shows thumbnails for the local source's media metadata. It registers a
 * MetadataChangeListener on the global event bus, and that listener drives a PeriodicRefresher
 * which reloads the grid items. Each bound cell subscribes to a thumbnail sized to its view.
 * Opening an item starts a preview over a query that subclasses supply through createItemQuery.
 * registerBusListeners and unregisterBusListeners share the isRegistered flag.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Size;

import app.family.storage.FamilyPlugin;
import app.sync.refresh.RefreshablePlugin;
import eventbus.GlobalEventBus;
import io.reactivex.disposables.Disposable;

public abstract class MetadataThumbnailsGridController extends ThumbnailsGridViewController {

    /**
     * Guards registerBusListeners so that repeated calls do not register the listener twice;
     * unregisterBusListeners resets it.
     */
    protected boolean isRegistered = false;
    protected MetadataChangeListener metadataListener;
    protected PeriodicRefresher thumbnailLoadListener;
    protected FamilyPlugin dataSource;
    private void refreshThumbnails() {
        reloadItems();
    }

    public MetadataThumbnailsGridController(ThumbnailsGridView gridView, Controller controller) {
        super(gridView, controller);
        // The controller's connector must already have a local source here, because the next line
        // and both getPlugin and getTable read from it.
        this.dataSource = controller.getConnector().getLocalSource();
        ThumbnailsProvider provider = new ThumbnailsProvider(dataSource.getSyncHandler(), dataSource.getSource(), controller);
    }

    protected PeriodicRefresher createThumbnailRefresher() {
        // The refresher's callback is reloadItems, reached through refreshThumbnails.
        return new PeriodicRefresher(MetadataThumbnailsGridController.this::refreshThumbnails);
    }

    protected Table getTable() {
        return dataSource.getItemsMetadata().getTable();
    }

    @Override
    public RefreshablePlugin getPlugin() {
        return this.dataSource;
    }

    protected void registerBusListeners() {
        if (!isRegistered) {
            // The listener and the refresher are built once and reused, so registering again after
            // unregisterBusListeners attaches the same instances.
            if (metadataListener == null) {
                metadataListener = new MetadataChangeListener(getTable(), this.dataSource);
                thumbnailLoadListener = createThumbnailRefresher();
                metadataListener.setListener(thumbnailLoadListener);
            }
            // The same listener handles both single-operation and multiple-operation metadata
            // messages.
            GlobalEventBus.register(MetadataBusMessage.class, metadataListener);
            GlobalEventBus.register(MetadataMultipleOperationsBusMessage.class, metadataListener);
            isRegistered = true;
        }
    }

    protected void unregisterBusListeners() {
        GlobalEventBus.unregister(MetadataBusMessage.class, metadataListener);
        GlobalEventBus.unregister(MetadataMultipleOperationsBusMessage.class, metadataListener);
        isRegistered = false;
    }

    private Size createThumbnailSize(ThumbnailView thumbnailView) {
        return new Size(thumbnailView.getThumbWidth(), thumbnailView.getThumbHeight());
    }
    @Override
    public Disposable bindThumbnail(ThumbnailView thumbnailView,
                                      StorageRecord storageRecord,
                                      ThumbnailView.ThumbnailHandle id) {
        // The superclass binding runs first, and the thumbnail subscription for this cell starts
        // after it.
        super.bindThumbnail(thumbnailView, storageRecord, id);
        ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(getPlugin(), controller);
        // The requested size comes from the view's thumb width and height. Errors are ignored, so
        // a failed load leaves the cell as the superclass bound it. The returned Disposable is the
        // only handle for cancelling the subscription.
        return thumbnailsProvider.observeThumbnailsForSize
            (
                     storageRecord,
                     this.getPlugin(),
                     createThumbnailSize(thumbnailView)
            ).subscribe
            (
                     thumbnailInfo -> onThumbnailLoaded(thumbnailView, id, thumbnailInfo),
                     RxUtils.IGNORE_ERROR
            );
    }

    private void onThumbnailLoaded(ThumbnailView thumbnailView,
                                   ThumbnailView.ThumbnailHandle id,
                                   ThumbnailsProvider.ThumbnailInfo thumbnailInfo) throws Exception {

        bindThumbnailImage(
            thumbnailView,
            id,
            thumbnailInfo);
    }

    @Override
    protected void openItem(Long id) {
        PreviewHandler previewHandler = new PreviewHandler(dataSource, controller);
        previewHandler.showPreview
        (
                 createItemQuery()
                        .withOwnerAndSort
                                (
                                         getSearchFilter(),
                                         getViewTitle()
                                )
                        .withSeekItemId(id),
                 4,
                 gridView
        );
    }

    protected abstract ListRequestBuilder createItemQuery();

    @Override
    public boolean isActive() {
        return true;
    }
}
