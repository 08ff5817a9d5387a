/*
 * Thumbnail tile view that turns a source string into a file path or a content-provider id,
 * decodes a bitmap (optionally cropped and subsampled) into its ImageView, and drives overlay
 * flags on a ThumbnailStateBroadcaster from upload and download state. A load takes a handle from
 * acquireHandle and passes it to attachThumbnail and loadThumbnail. Each image change is posted
 * through runOnUi and dropped if that handle was deactivated by a later acquireHandle for another
 * item. The ownsBitmap flag, changed under a lock on the ImageView, makes the view recycle only
 * bitmaps it decoded itself. Overlay flags come from the item given to setThumbnailImage and the
 * plugin given to setLegacyThumbnail, and two bus listeners feed upload and download messages into
 * the same broadcaster.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import app.mediametadata.MediaMetadataUtils;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.label.model.Point;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.StringUtils;
import com.gallavio.util.LogUtils;

import app.transfer.UploadEventBus;

import android.AndroidMediaUtils;

import adapter.CursorThumbnailAdapter;

import app.sync.refresh.RefreshablePlugin;

import app.thumbnail.state.ThumbnailStateBroadcaster;

import media.MediaItem;
import media.MediaItemFactory;
import media.BaseStorageItem;

import ui.ThumbnailClickListener;
import ui.ThumbnailLongClickListener;

import eventbus.BusListener;
import eventbus.EventBus;

public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailBitmapView {

    protected long providerId = -1L;

    protected Activity activity;

    /**
     * Item set by setThumbnailImage; getItem and getItemId yield a record only when it is a
     * BaseStorageItem.
     */
    protected MediaItem itemRef;

    /**
     * Plugin whose id and sync source key the upload, download and transfer lookups; each of those
     * checks reports false or leaves flags untouched while it is null.
     */
    protected RefreshablePlugin refreshable;

    protected final ThumbnailStateBroadcaster stateBroadcaster;

    /**
     * When false, updateOverlays and updateDownloadMarks switch every overlay and download flag
     * off instead of querying upload or download state.
     */
    private boolean marksEnabled = true;

    /**
     * When false, isUploadInProgress reports no upload without asking the upload manager.
     */
    private boolean uploadEnabled = true;

    protected String source;

    /**
     * Guards loadToken so that concurrent acquireHandle calls swap the handle only once.
     */
    private final Object lock = new Object();

    protected ThumbnailClickListener clickListener;

    protected ThumbnailLongClickListener longClickListener;

    protected DownloadMessageListener downloadListener;
    protected UploadMessageListener uploadListener;

    protected final ImageView imageView;

    /**
     * True when the shown bitmap was decoded by this view and may be recycled by
     * recycleCurrentBitmap; placeholders set it to false.
     */
    private boolean ownsBitmap;

    private boolean selected;

    /**
     * Crop corners in percent of the image (0 to 100); together with cropEnd, the default 0,0 to
     * 100,100 means the whole image and isCropped returns false.
     */
    private Point cropStart = new Point(0D, 0D);

    private Point cropEnd = new Point(100D, 100D);

    /**
     * Handle of the item currently being loaded; UI runnables compare against it through isActive
     * to drop stale results.
     */
    private ThumbnailView.ThumbnailHandle loadToken;

    public MediaBaseThumbnailView(Activity activity) {
        super(activity);

        this.activity = activity;

        stateBroadcaster = new ThumbnailStateBroadcaster();
        // Called from the superclass constructor path of any subclass, so subclass fields are not
        // yet initialized while createImageView runs.
        imageView = createImageView(activity);
    }

    protected abstract ImageView createImageView(Activity activity);

    /**
     * Decodes the source on the calling thread and hands the drawable to showDrawable; on
     * OutOfMemoryError it retries with a bitmap scaled to a fixed size, and shows nothing if that
     * also returns null.
     */
    private void setBitmapDrawable(ThumbnailHandle token) {
        boolean isLocalFile = source.startsWith("file://") || source.startsWith("/");

        try {
            BitmapDrawable drawable = new BitmapDrawable(
                getContext().getResources(),
                decodeBitmap()
            );

            showDrawable(drawable, isLocalFile, token);
        } catch (OutOfMemoryError e) {
            LogUtils.error("MediaBaseThumbnailView", "OutOfMemoryError, trying to avoid it", e);

            AndroidMediaUtils utils = (AndroidMediaUtils) ServiceLocator.getUtils();
            // Retry target is a 176 by 176 dp box converted to pixels, far smaller than a
            // full-size decode.
            Bitmap bitmap = utils.decodeScaledBitmap(utils.dpToPx(176), utils.dpToPx(176), source);
            if(bitmap != null) {
                showThumbnail(bitmap, isLocalFile, token);
            }
        }
    }

    private String resolveSource(String rawSource) {
        String result = rawSource;

        if (rawSource.startsWith("file://") && rawSource.length() > 7) {
            result = rawSource.substring(7);
        } else if(rawSource.startsWith("provider://") && rawSource.length() > 11) {
            // A non-numeric id makes Long.parseLong throw NumberFormatException out of
            // attachThumbnail.
            providerId = Long.parseLong(rawSource.substring(11));
        } else if (!rawSource.startsWith("/")) {
            result = "";
        }

        return result;
    }

    @Override
    public void attachThumbnail(String source, ThumbnailHandle token) {
        if (StringUtils.isNotEmpty(source)) {
            this.source = resolveSource(source);
            loadThumbnail(token);
        } else {
            showPlaceholder(token);
        }
    }

    protected abstract Bitmap loadProviderBitmap(long providerId);

    @Override
    public void setThumbBounds(Point topLeft, Point bottomRight) {
        // Widens the crop area on each side by the free margin there, at most by 60% of the crop size.
        double leftSpace = topLeft.getX();
        double rightSpace = 100d - bottomRight.getX();
        double topSpace = topLeft.getY();
        double bottomSpace = 100d - bottomRight.getY();

        double originalWidth = bottomRight.getX() - topLeft.getX();
        double originalHeight = bottomRight.getY() - topLeft.getY();

        // Example: corners (20,30) and (50,60) give margins 20, 50, 30, 40 and a 30 by 30 box, so
        // xSpace = min(20, 18) = 18 and ySpace = min(30, 18) = 18, widening the crop to (2,12) to
        // (68,78).
        double xSpace = Math.min(Math.min(leftSpace, rightSpace), originalWidth * 0.6);
        double ySpace = Math.min(Math.min(topSpace, bottomSpace), originalHeight * 0.6);

        cropStart = new Point(topLeft.getX() - xSpace, topLeft.getY() - ySpace);
        cropEnd = new Point(bottomRight.getX() + xSpace, bottomRight.getY() + ySpace);
    }

    @Override
    public ThumbnailHandle acquireHandle(Long itemId) {
        synchronized (lock) {
            if (loadToken != null) {
                if (!loadToken.getItemId().equals(itemId)) {
                    // Deactivating first makes any runnable still queued for the old item return
                    // early, and reset2 then clears the image and state left by that item.
                    loadToken.deactivate();
                    loadToken = new ThumbnailHandle(itemId);
                    reset2();
                }
            } else {
                loadToken = new ThumbnailHandle(itemId);
            }
            return loadToken;
        }
    }

    @Override
    public boolean tryShowThumbnail(Bitmap bitmap) {
        return isBigEnough(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean hasThumbnail(String source) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bo);

        return isBigEnough(bo.outWidth, bo.outHeight);
    }

    /**
     * Recomputes the to-download flag from the event bus lookup of this item, and sets paused to
     * true only when the last download event is active and belongs to this item.
     */
    protected void updateDownloadMarks() {
        if (!marksEnabled) {
            stateBroadcaster.setToDownload(false);
            stateBroadcaster.setPaused(false);
            return;
        }

        boolean markToDownload = false;
        boolean isDownloading = false;

        StorageRecord item = getItem();
        if (item != null && refreshable != null) {
            // The to-download flag is written only when both item and plugin exist; otherwise it
            // keeps its previous value.
            markToDownload = Controller.getInstance().getEventBus().find((Long) item.getId(), refreshable.getId()) != null;
            stateBroadcaster.setToDownload(markToDownload);
        }

        if (markToDownload) {
            DownloadMonitor downloadMonitor = DownloadMonitor.getInstance();

            TransferEvent event = downloadMonitor.getLastEvent();
            if (isTransferActive(event)) {
                // Only checked for items already marked, so an unmarked item is never shown as
                // downloading.
                isDownloading = matchesTransferOf(((ItemInfo) event.getItemInfo()).itemId, ((ItemInfo) event.getItemInfo()).refreshablePlugin);
            }
        }

        stateBroadcaster.setPaused(isDownloading);
    }

    /**
     * START, PROGRESS and VALIDATING count as active; any other type or a null event does not.
     */
    private boolean isTransferActive(TransferEvent event) {
        return event != null && (
            TransferEvent.Type.START.equals(event.getType())
                || TransferEvent.Type.PROGRESS.equals(event.getType())
                || TransferEvent.Type.VALIDATING.equals(event.getType())
        );
    }

    private boolean isBigEnough(int requestedWidth, int requestedHeight) {
        return requestedWidth >= imageView.getWidth()
            && requestedHeight >= imageView.getHeight();
    }

    /**
     * Returns an inSampleSize as the smaller of the width and height ratios, at least 1. Example:
     * uncropped 4000 by 3000 into a 200 by 150 view gives 20. Cropped to (2,12)-(68,78) on 1000 by
     * 1000 at density 2 gives 660 px per side, doubled to 1320, so 1320 / 200 = 6.
     */
    private int computeSampleSize(int outWidth, int outHeight) {
        int finalWidth;
        int finalHeight;

        if (!isCropped()) {
            finalWidth = outWidth;
            finalHeight = outHeight;
        } else {
            double xStart = cropStart.getX() / 100;
            double yStart = cropStart.getY() / 100;

            double originalWidth = outWidth;
            double originalHeight = outHeight;

            double xEnd = cropEnd.getX() / 100 * originalWidth;
            double yEnd = cropEnd.getY() / 100 * originalHeight;

            Resources resources = getResources();
            float density = resources.getDisplayMetrics().density;

            // Density is floored at 1 so low-density screens never shrink the estimate.
            density = Math.max(density, 1F);

            finalWidth = (int) (xEnd - (xStart * originalWidth));
            finalHeight = (int) (yEnd - (yStart * originalHeight));

            // Compound assignment multiplies as float and truncates back to int.
            finalWidth *= density;
            finalHeight *= density;
        }

        // Before layout the view size is 0, so division is skipped and no subsampling is done.
        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            int widthSampleSize = finalWidth / imageView.getWidth();
            int heightSampleSize = finalHeight / imageView.getHeight();

            return Math.max(1, Math.min(widthSampleSize, heightSampleSize));
        }

        return 1;
    }

    protected abstract int getPlaceHolderResourceId();

    /**
     * States are cleared at once on the calling thread, then rebuilt on the UI thread; the
     * download marks are recomputed last in every case.
     */
    protected void updateOverlays() {
        stateBroadcaster.clearStates();

        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!marksEnabled) {
                    stateBroadcaster.setOngoing(false);
                    stateBroadcaster.setToUpload(false);
                    stateBroadcaster.setLayersVisibility(View.GONE);
                    stateBroadcaster.setFacebook(false);
                    stateBroadcaster.setDropbox(false);
                    stateBroadcaster.setInstagram(false);
                } else {
                    // Branch order sets priority: failed-upload state, then size limit, then
                    // active upload, then foreign origin. Later checks run only when earlier ones
                    // are false, and isUploadInProgress also writes syncing and to-upload flags as
                    // a side effect.
                    if (isUploading()) {
                        stateBroadcaster.setOngoing(true);
                        stateBroadcaster.setToUpload(false);
                    } else if (isProcessing()) {
                        stateBroadcaster.setItemOverMaxSize(true);
                        stateBroadcaster.setToUpload(false);
                    } else if (isUploadInProgress()) {
                        stateBroadcaster.setFacebook(false);
                        stateBroadcaster.setDropbox(false);
                        stateBroadcaster.setInstagram(false);
                    } else if (isNotSynced()) {
                        // Each of the three source flags is set only when its own item check
                        // holds, so an item can show several at once.
                        if (isPlayable()) {
                            stateBroadcaster.setFacebook(true);
                        }

                        if (isDownloadable()) {
                            stateBroadcaster.setDropbox(true);
                        }

                        if (isSyncable()) {
                            stateBroadcaster.setInstagram(true);
                        }
                    } else {
                        stateBroadcaster.setFacebook(false);
                        stateBroadcaster.setDropbox(false);
                        stateBroadcaster.setInstagram(false);
                    }
                }

                updateDownloadMarks();
            }
        });
    }

    /**
     * True when the item has a foreign origin; false for a missing item.
     */
    protected boolean isNotSynced() {
        StorageRecord item = getItem();
        if (item == null) {
            return false;
        }

        return !MediaMetadataUtils.hasNoForeignOrigin(item);
    }

    /**
     * True only when this item is in the pending-upload repository and the repository reports
     * failed uploads; false without an item or plugin.
     */
    protected boolean isUploading() {
        boolean uploading = false;
        StorageRecord item = getItem();

        if (item != null && refreshable != null) {
            PendingUploadRepository repo = Controller.getInstance().getUploadManager();
            boolean itemSelected = repo.find((Long) item.getId(), refreshable.getId()) != null;
            boolean hasFailedUploads = repo.hasFailedUploads();

            uploading = itemSelected && hasFailedUploads;
        }

        return uploading;
    }

    /**
     * Returns whether the upload manager holds this item for this plugin. It also clears syncing
     * when not uploading, sets it when the latest upload event is active and matches, and mirrors
     * the result into the to-upload flag whenever an item exists.
     */
    protected boolean isUploadInProgress() {
        boolean isUploading = false;
        StorageRecord item = getItem();

        if (item != null) {
            if (uploadEnabled && refreshable != null) {
                Controller controller = Controller.getInstance();
                isUploading = controller.getUploadManager().exists((Long) item.getId(), refreshable.getId());
            }

            if (!isUploading) {
                stateBroadcaster.setSyncing(false);
            } else {
                TransferEvent lastEvent = UploadEventBus.UploadEventBusFactory.getInstance().getLatest();
                if (isTransferActive(lastEvent)) {
                    if (matchesTransferOf(((ItemInfo) lastEvent.getItemInfo()).itemId, ((ItemInfo) lastEvent.getItemInfo()).refreshablePlugin)) {
                        stateBroadcaster.setSyncing(true);
                    }
                }
            }

            stateBroadcaster.setToUpload(isUploading);
        }
        return isUploading;
    }

    /**
     * True only when the item exceeds the size limit; false for a missing item.
     */
    protected boolean isProcessing() {
        StorageRecord item = getItem();
        boolean isProcessing = false;

        if (item == null) {
            return false;
        }

        if (MediaMetadataUtils.exceedsSizeLimit(item)) {
            return true;
        }

        return isProcessing;
    }

    /**
     * Each of these three checks reports false for a missing item and otherwise asks
     * MediaMetadataUtils about the item's source.
     */
    protected boolean isPlayable() {
        StorageRecord item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isDropboxItem(item);
    }

    protected boolean isDownloadable() {
        StorageRecord item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isFacebookItem(item);
    }

    protected boolean isSyncable() {
        StorageRecord item = getItem();
        return (item == null) ? false : MediaMetadataUtils.isInstagramItem(item);
    }

    /**
     * Matches only when this view has an item and a plugin, the ids are equal, and the plugin's
     * sync source is the same object as the given one.
     */
    protected boolean matchesTransfer(Long id, SyncSource syncSource) {
        Long itemId = getItemId();
        return itemId != null
            && refreshable != null
            && itemId.equals(id)
            && refreshable.getSyncSource() == syncSource;
    }

    /**
     * The given plugin is dereferenced, so it must not be null.
     */
    protected boolean matchesTransferOf(Long itemId, RefreshablePlugin refreshablePlugin) {
        return matchesTransfer(itemId, refreshablePlugin.getSyncSource());
    }

    protected Activity getActivity() {
        return activity;
    }

    /** True once the view's activity is gone or finishing: nothing is posted to it any more. */
    protected boolean isReleased() {
        return activity == null || activity.isFinishing();
    }

    @Override
    @Deprecated
    public StorageRecord getItem() {
        if (itemRef instanceof BaseStorageItem) {
            return ((BaseStorageItem) itemRef).getRecord();
        }
        return null;
    }

    @Override
    @Deprecated
    public Long getItemId() {
        // Assumes a BaseStorageItem always has a record.
        if (itemRef instanceof BaseStorageItem) {
            return (Long)((BaseStorageItem) itemRef).getRecord().getId();
        }
        return null;
    }

    /**
     * Both listeners are created lazily and reused, so registering twice passes the same instances
     * to the bus.
     */
    public void registerMessageListeners(EventBus eventBus) {
        eventBus.register(UploadTaskMessage.class, getUploadMessageListener());
        eventBus.register(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
    }

    /**
     * clearListeners drops the cached instances, so the next call creates a new listener.
     */
    protected BusListener getUploadMessageListener() {
        if (uploadListener == null) {
            uploadListener = new UploadMessageListener();
        }
        return uploadListener;
    }

    protected BusListener getDownloadMessageListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadMessageListener();
        }
        return downloadListener;
    }

    public ThumbnailItemView.ThumbnailBorderTask createOverlayOptions(
        CursorThumbnailAdapter.ThumbnailViewHolder holder
    ) {
        return null;
    }

    abstract public void setHighlighted(boolean value);

    /**
     * Clears item, provider id, selection and broadcaster state at once, while the image is
     * cleared later on the UI thread; source and crop bounds are kept.
     */
    public void reset2() {
        if (imageView != null) {
            runOnUi(() -> imageView.setImageDrawable(null));
        }

        setItemSelected(false);
        stateBroadcaster.clearStates();
        itemRef = null;

        providerId = -1L;
    }

    protected void clearListeners() {
        uploadListener = null;
        downloadListener = null;
    }

    /**
     * Activity.runOnUiThread runs the task immediately when already on the UI thread, otherwise
     * queues it; the activity must not be null.
     */
    protected void runOnUi(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * The token is checked on the UI thread at run time, so a handle deactivated while the task
     * waited suppresses the update; a null token always applies it.
     */
    protected void showDrawable(Drawable drawable, boolean fromLocalFile, ThumbnailHandle token) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (token != null && !token.isActive()) {
                    return;
                }
                // The same monitor is taken by showResource and applyBitmap, so recycling the old
                // bitmap and installing the new one cannot interleave.
                synchronized (imageView) {
                    recycleCurrentBitmap();
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageDrawable(drawable);
                    ownsBitmap = fromLocalFile;
                }
            }
        });
    }

    /**
     * Does nothing when the subclass created no ImageView.
     */
    private void showPlaceholder(ThumbnailHandle token) {
        if (imageView == null) {
            return;
        }
        int placeholderId = getPlaceHolderResourceId();
        showResource(placeholderId, token);
    }

    protected void showResource(int placeholderId, ThumbnailHandle token) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (token != null && !token.isActive()) {
                    return;
                }
                synchronized (imageView) {
                    recycleCurrentBitmap();
                    imageView.setImageResource(placeholderId);
                    ownsBitmap = false;
                }
            }
        });
    }

    /**
     * Shows the bitmap of the content provider item when a provider id is set,
     * otherwise decodes the source file.
     */
    public void loadThumbnail(ThumbnailHandle token) {
        if (imageView == null) {
            return;
        }

        Drawable drawable = null;
        boolean ownsIt = true;
        if (StringUtils.isNotEmpty(source)) {
            // Provider bitmaps are always marked as owned, so the next image change recycles them.
            boolean useBitmaDrawable = providerId == -1L;
            if (useBitmaDrawable) {
                setBitmapDrawable(token);
            } else {
                Bitmap bitmap = loadProviderBitmap(providerId);
                drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                showDrawable(drawable, ownsIt, token);
            }
        }
    }

    /**
     * Must run on the UI thread under the imageView lock, as every caller does; the bitmap is
     * recycled only when it passes isValidBitmap, but the drawable is cleared whenever the view
     * owns it.
     */
    protected void recycleCurrentBitmap() {
        Drawable drawable = imageView.getDrawable();
        if (ownsBitmap && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if (AndroidMediaUtils.isValidBitmap(bitmapDrawable)) {
                bitmapDrawable.getBitmap().recycle();
            }
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public boolean isItemSelected() {
        return selected;
    }

    /**
     * Exact comparison with the defaults; any moved corner counts as cropped.
     */
    private boolean isCropped() {
        return cropStart.getX() != 0 || cropStart.getY() != 0 || cropEnd.getX() != 100 || cropEnd.getY() != 100;
    }

    /**
     * Decodes the whole image through decodeCenterCrop with a factor of 2.0 when uncropped;
     * otherwise it decodes only the crop rectangle with the computed sample size.
     */
    private Bitmap decodeBitmap() {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, boundsOptions);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size comes from the header size and the current crop, see computeSampleSize.
        options.inSampleSize = computeSampleSize(boundsOptions.outWidth, boundsOptions.outHeight - 1);

        if (!isCropped()) {
            return
                AndroidMediaUtils.decodeCenterCrop(source, 2.0F);
        }

        BitmapFactory.Options allSizes = new BitmapFactory.Options();
        allSizes.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, allSizes);

        // Percent corners become pixel bounds, truncated toward zero in the Rect.
        double left = cropStart.getX() / 100 * allSizes.outWidth;
        double top = cropStart.getY() / 100 * allSizes.outHeight;
        double right = cropEnd.getX() / 100 * allSizes.outWidth;
        double bottom = cropEnd.getY() / 100 * allSizes.outHeight;

        // Example: a 1000 by 800 image with crop (2,12)-(68,78) gives Rect(20, 96, 680, 624).
        Rect croppedArea = new Rect((int) left, (int) top, (int) right, (int) bottom);
        Bitmap bitmap = null;

        try {
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(source, false);
            try {
                bitmap = regionDecoder.decodeRegion(croppedArea, options);
            } finally {
                // The region decoder is recycled even when decodeRegion throws.
                regionDecoder.recycle();
            }
        } catch (Exception ex) {
            LogUtils.info("MediaBaseThumbnailView", () -> decodeErrorMessage());
            // Any failure of the region decoder falls back to decoding the full image with the
            // same sample size.
            bitmap = BitmapFactory.decodeFile(source, options);
        }

        return bitmap;
    }

    /**
     * Runs on the UI thread from showThumbnail; a deactivated handle leaves the current image in
     * place.
     */
    private void applyBitmap(ThumbnailHandle token, Bitmap bitmap, boolean fromLocalFile) {
        if(token != null && !token.isActive()) {
            return ;
        }

        synchronized (imageView) {
            recycleCurrentBitmap();
            imageView.setImageBitmap(bitmap);
            ownsBitmap = fromLocalFile;
        }
    }

    private static String decodeErrorMessage() {
        return "Something went wrong in bitmap decoding. Using the original bitmap.";
    }

    /**
     * Expects a color resource id, resolved without a theme.
     */
    public void setImageBackgroundColor(int resId) {
        imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), resId, null));
    }

    @Override
    public int getThumbHeight() {
        return imageView.getHeight();
    }

    @Override
    public int getThumbWidth() {
        return imageView.getWidth();
    }

    @Override
    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Stores the plugin before the item, so overlay checks see both; the item is wrapped through
     * MediaItemFactory and no load handle is passed.
     */
    @Override
    public final void setLegacyThumbnail(StorageRecord item, RefreshablePlugin refreshable) {
        this.refreshable = refreshable;
        setThumbnailImage(MediaItemFactory.fromStorage(item), null);
    }

    /**
     * NONE clears both flags, DOWNLOADING sets both, SCHEDULED_FOR_DOWNLOAD sets only to-download;
     * other values change nothing.
     */
    @Override
    public void setMarkStatus(ThumbnailView.DownloadMarkStatus status) {
        switch (status) {
            case NONE:
                stateBroadcaster.setToDownload(false);
                stateBroadcaster.setPaused(false);
                break;
            case DOWNLOADING:
                stateBroadcaster.setToDownload(true);
                stateBroadcaster.setPaused(true);
                break;
            case SCHEDULED_FOR_DOWNLOAD:
                stateBroadcaster.setToDownload(true);
                stateBroadcaster.setPaused(false);
                break;
            default:
                /*no-op*/
        }
    }

    @Override
    public void setMarksEnabled(boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }

    /**
     * Stores the callback, then on the UI thread makes the view clickable and installs a platform
     * listener that highlights before calling it.
     */
    @Override
    public void setOnClickListener(ThumbnailClickListener listener) {
        clickListener = listener;

        runOnUi(() -> {
            setClickable(true);
            // Inside the lambda this is the outer view, and the View.OnClickListener argument
            // selects the platform overload, not this method.
            this.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setHighlighted(true);
                        // The field is read at click time, so a later call with a new listener
                        // takes effect without reinstalling.
                        if (clickListener != null) {
                            clickListener.onClick();
                        }
                    }
                }
            );
        });
    }

    @Override
    public void setOnLongClickListener(ThumbnailLongClickListener listener) {
        longClickListener = listener;

        runOnUi(() -> {
            setLongClickable(true);

            this.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setHighlighted(true);
                        if (longClickListener != null) {
                            longClickListener.onLongClick();
                            // Returning true consumes the long press only when a callback exists.
                            return true;
                        }
                        return false;
                    }
                }
            );
        });
    }

    @Override
    public Object getThumbnailView() {
        return this;
    }

    @Override
    public void setThumbnailBitmap(Bitmap bitmap, ThumbnailHandle token) {
        showThumbnail(bitmap, true, token);
    }

    @Override
    public void showThumbnail(Bitmap bitmap, boolean fromLocalFile, ThumbnailHandle token) {
        runOnUi(() -> applyBitmap(token, bitmap, fromLocalFile));
    }

    @Override
    public void setThumbnailImage(MediaItem imageItem, ThumbnailHandle token) {
        this.itemRef = imageItem;
    }

    private class UploadMessageListener implements BusListener {

        @Override
        public void onMessage(BusMessage message) {
            // The cast requires this listener to receive only UploadTaskMessage, as
            // registerMessageListeners arranges.
            ItemTaskMessage upl = (UploadTaskMessage) message;
            if (matchesTransfer(upl.getLocalId(), upl.getSyncItem())) {
                // Download-type messages turn syncing on; ready, upload-type or flagged messages
                // turn it off; any other message leaves it unchanged.
                if(upl.isDownloadType()) {
                    stateBroadcaster.setSyncing(true);
                } else if (
                    upl.isItemReady() || upl.isUploadType() || upl.hasItemFlag()
                ) {
                    stateBroadcaster.setSyncing(false);
                }
            }
        }

        @Override
        public boolean isPersistent() {
            return true;
        }
    }

    private class DownloadMessageListener implements BusListener {

        @Override
        public void onMessage(BusMessage message) {
            // Every download message triggers a full recomputation rather than reading the
            // message.
            updateDownloadMarks();
        }

        @Override
        public boolean isPersistent() {
            return true;
        }
    }

    /**
     * Consumes every touch event, so nothing reaches the views beneath it.
     */
    protected class BlockingTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Touch state machine for press, tap and long press: pressed tracks an ongoing press, and
     * longPressTriggered blocks the tap after a long press has fired.
     */
    public class TouchHandler implements OnTouchListener {

        private boolean pressed = false;

        private boolean longPressTriggered = false;

        private HighlightRunnable highlightTask = new HighlightRunnable();

        private LongPressRunnable longPressTask = new LongPressRunnable();

        private Handler handler;

        /**
         * The Handler binds to the looper of the thread that first needs it, normally the UI
         * thread delivering touches.
         */
        private Handler obtainHandler() {
            if (handler == null) {
                handler = new Handler();
            }

            return handler;
        }

        private boolean isPressTracking() { return pressed; }

        /**
         * Calls the click callback, then clears the pressed state and the highlight.
         */
        private void performTap() {
            ThumbnailClickListener oc = MediaBaseThumbnailView.this.clickListener;
            if (oc != null) {
                oc.onClick();
            }

            updatePressedState(false);
            MediaBaseThumbnailView.this.setHighlighted(false);
        }

        /**
         * Only scheduled on ACTION_DOWN when a long-click callback exists, and sets
         * longPressTriggered so the matching ACTION_UP skips the tap.
         */
        private void performLongPress() {
            MediaBaseThumbnailView.this.longClickListener.onLongClick();

            longPressTriggered = true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns true for down, up, cancel and outside to keep receiving the gesture; other
            // actions, such as moves, return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updatePressedState(true);
                    longPressTriggered = false;

                    // Any earlier pending task is removed before rescheduling, so only one long
                    // press and one highlight are queued per press.
                    if (MediaBaseThumbnailView.this.longClickListener != null) {
                        obtainHandler().removeCallbacks(longPressTask);
                        obtainHandler().postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                    }

                    if (MediaBaseThumbnailView.this.clickListener != null) {
                        obtainHandler().removeCallbacks(highlightTask);
                        obtainHandler().postDelayed(highlightTask, ViewConfiguration.getTapTimeout());
                    }

                    return true;

                case MotionEvent.ACTION_UP:
                    // A release after cancel or outside finds pressed false and only clears state.
                    if (isPressTracking()) {
                        MediaBaseThumbnailView.this.setHighlighted(true);

                        if (!longPressTriggered && MediaBaseThumbnailView.this.clickListener != null) {
                            // Handler.post returns false when the looper is quitting, in which
                            // case the tap runs at once.
                            if (!obtainHandler().post(new TapRunnable())) {
                                performTap();
                            }
                        } else {
                            MediaBaseThumbnailView.this.setHighlighted(false);
                        }
                    }
                    // Clearing pressed makes a still-pending highlight task do nothing, and the
                    // long press is cancelled explicitly.
                    updatePressedState(false);
                    obtainHandler().removeCallbacks(longPressTask);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Pending tasks check pressed when they run, so clearing it here is enough to
                    // cancel them.
                    updatePressedState(false);
                    MediaBaseThumbnailView.this.setHighlighted(false);
                    return true;
            }

            return false;
        }

        private void updatePressedState(boolean pressed) { this.pressed = pressed; }

        private class TapRunnable implements Runnable {

            @Override
            public void run() {
                performTap();
            }
        }

        /**
         * Fires only if the finger is still down when the long-press timeout expires.
         */
        private class LongPressRunnable implements Runnable {

            @Override
            public void run() {
                if (pressed) {
                    performLongPress();
                }
            }
        }

        /**
         * Highlights only if the press is still held after the tap timeout.
         */
        private class HighlightRunnable implements Runnable {

            @Override
            public void run() {
                if (pressed) {
                    MediaBaseThumbnailView.this.setHighlighted(true);
                }
            }
        }
    }
}
