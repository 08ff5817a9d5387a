/*
 * Shows a sectioned list of featured audio tracks from a media content query and lets the user
 * preview a track's audio or pick one, reporting the pick to a SelectionListener. The query result
 * backs the TableView data source, and each row's audio state comes from selectedItem,
 * deselectingItem, audioPending and the preview player. A preview start runs PreviewStartTask on a
 * background thread, which posts back to the handler so loadPreviewUrl can fetch the asset URL and
 * call play; a stop runs on its own thread and posts a UI refresh. Event bus notifications cover
 * disconnects, suspension and library changes, and cleanup tears everything down after a choice or
 * a back press.
 */
package app.media4;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import zg.AuthToken;
import common.EventBus;
import common.NotificationListener;
import res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.ui.view.RowLayout;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.SectionSpec;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.NetworkMonitor;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeaturedTracksViewController extends ViewController implements
        View.OnClickListener,
        FeaturedTracksPreviewAudioPlayer.Listener,
        TableView.DataSource,
        MediaTileView.OnClickHandler,
        MediaContentQuery.Observer,
        NotificationListener {

    private TableView tableView;
    private FadingProgressBar progressBar;
    private ImageButton backButton;

    private MediaContentQuery query;

    /**
     * Set while the network error dialog is up, so repeated failures don't stack dialogs; the
     * dialog's completion handler clears it.
     */
    private boolean alertShowing;

    private MediaContentQueryDescriptor queryDescriptor;
    private MediaContentQueryResult queryResult;

    /**
     * The track view last clicked; player callbacks set its audio state directly before reloading
     * the table.
     */
    private RealTimesFeaturedTrackView activeTrackView;
    /**
     * Workers for starting and stopping previews; each new start or stop interrupts the previous
     * thread of its kind.
     */
    private Thread loadThread;
    private Thread pauseThread;

    /**
     * Rows compare against this by reference, so after a query reload it has to be replaced with
     * the matching entity from the new result.
     */
    private MediaItem selectedItem;
    /**
     * A previously selected item that is shown once in the deselecting state; bindTrackView clears
     * it after binding that row.
     */
    private MediaItem deselectingItem;

    /**
     * Guards the read in getSelectedItem, which the asset URL callback uses.
     */
    protected final Object lock = new Object();
    /**
     * True from a preview request until the player reports PLAYING; while it is true the selected
     * row shows the preparing state.
     */
    private boolean audioPending = false;

    private SelectionListener listener;

    /**
     * Bound to the looper of the constructing thread; background tasks post UI work here, and
     * cleanup nulls it so their later posts are skipped.
     */
    Handler handler;

    /**
     * Package-private so PreviewStartTask can inspect it; it stays null after releasePlayer until
     * startPreview creates a new one.
     */
    FeaturedTracksPreviewAudioPlayer previewPlayer;

    /**
     * With autoplay false the item is still marked pending, so its row shows preparing but
     * playback doesn't start.
     */
    private void selectItem(MediaItem item, boolean autoplay) {
        audioPending = true;
        selectedItem = item;
        if (autoplay) {
            startPreview();
        }
    }

    /**
     * Configures the query descriptor once; the same descriptor is reused by every query started
     * later.
     */
    public FeaturedTracksViewController() {
        handler = new Handler();
        queryDescriptor = new MediaContentQueryDescriptor();
        queryDescriptor.setSectionSpec(new SectionSpec(7, true));
        queryDescriptor.setSourceType(1);
        queryDescriptor.setFilterFlags(1);
        queryDescriptor.setGroupingMode(0);
        queryDescriptor.setPropertyMask(16448);
        queryDescriptor.setIncludeHidden(false);
        queryDescriptor.setIncludeDeleted(true);
        queryDescriptor.setReverse(true);
        queryDescriptor.setIncludePlaceholders(true);

        PropertySet propertySet = new PropertySet();
        // Adds the properties the section spec needs, so section headers can be generated from the
        // query result.
        propertySet.addAll(SectionsGenerator.getRequiredProperties(queryDescriptor.getSectionSpec()));
        queryDescriptor.setProperties(propertySet);

        // Register for notifications
        EventBus eb = EventBus.getInstance();
        // Subscribes to the disconnect, suspend and library-change events; cleanup unregisters the
        // same three names.
        if (eb != null) {
            eb.register(this, "app.suspending");
            eb.register(this, "com.altarel.nm.didDisconnect");
            eb.register(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        }
        // Created eagerly so bindTrackView and the start task can query the player before any
        // preview is requested.
        previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
        previewPlayer.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps an existing result across re-creation and gives the data source methods a result
        // to read before the first query ends.
        if (queryResult == null) {
            queryResult = new MediaContentQueryResult();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutIds.featuredTracks,
                container,
                false);

        backButton = (ImageButton) contentView.findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) contentView.findViewById(ResourceIds.titleLabel);
        titleView.setText(StringResIds.featuredTracksTitle);

        tableView = (TableView) contentView.findViewById(ResourceIds.tableView);
        // The table pulls its sections and rows from this controller through the DataSource
        // methods below.
        tableView.setDataSource(this);

        progressBar = (FadingProgressBar) contentView.findViewById(ResourceIds.progressBar);
        progressBar.setShowAnimationDuration(250);
        progressBar.setHideAnimationDuration(250);
        return contentView;
    }

    // NotificationListener implementation

    @Override
    public void handleNotification(String notificationName, Object notificationObject, Object userData) {
        // On a disconnect the player is released, the selected row is marked deselecting, the
        // table is refreshed and the network alert is shown, all on the UI thread.
        if (notificationName.equals("com.altarel.nm.didDisconnect")) {
            // Perform the action on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }
                    reloadData();
                    showErrorAlert();
                }
            });
        } else if (notificationName.equals("app.suspending")) {
            // On suspend the player is released directly on the thread that delivered the
            // notification.
            releasePlayer();
        } else if (notificationName.equals("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE")){
            // Library changes are handled on the UI thread, because they can restart the query.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMediaLibraryDidChangeNotification((MediaLibraryNotification) notificationObject);
                }
            });
        }
    }

    // MediaContentQuery.Observer implementation

    @Override
    public void mediaContentQueryWillBegin(MediaContentQuery query) {
    }

    @Override
    public void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error) {
        // The new result is stored first so that the selection sync looks up the selected item in
        // it.
        queryResult = result;
        if (selectedItem != null) {
            // Make sure the current selection is still present in the query result.
            synchronizeSelectionWithQueryResults();
        }
        reloadData();
        // Hides the spinner shown by startQuery; restartQuery never shows it.
        progressBar.hide();
    }

    // View.OnClickListener implementation

    @Override
    public boolean onBackKeyPressed() {
        // Tears down first, then reports a null choice; the listener must already be set.
        cleanup();
        listener.onItemChosen(null);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the back button uses this listener; track taps arrive through the two-argument
        // onClick.
        if (backButton == view) {
            onBackKeyPressed();
        }
    }

    // TableView.DataSource implementation

    @Override
    public int getNumberOfSections() {
        return queryResult.getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        return queryResult.getSectionSize(sectionIndex);
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View convertView, ViewGroup parent) {
        Resources resources = getResources();
        List<MediaEntity> entities = queryResult.getSectionEntities(sectionIndex);
        // This is the index of the last row: every row above it gets bottom spacing and the last
        // gets none, so with 4 entries rows 0 to 2 are padded.
        int numberOfRows = entities.size() - 1;
        ViewGroup rowContainer;

        // First, get the row view (or create it).
        if (convertView == null) {
            Context context = getActivity();
            rowContainer = createRowContainer(context);
            rowContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rowContainer.addView(createTrackView(context));
        } else {
            // Recycled views are the RowLayout containers built above, with the track view as
            // child 0.
            rowContainer = (RowLayout) convertView;
        }

        // Second, set up the row view.
        RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) rowContainer.getChildAt(0);
        // The view is reset before binding so that state from the recycled row's previous item
        // does not carry over.
        trackView.onReset();
        bindTrackView(trackView, (MediaItem) entities.get(rowIndex));
        trackView.refresh();

        rowContainer.setPadding(0, 0, 0, rowIndex < numberOfRows ?
                resources.getDimensionPixelSize(DimenIds.rowSpacing) : 0);

        return rowContainer;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        // Either every section has a header or none does, depending on whether the result is
        // sectioned.
        return queryResult.hasSections();
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return null;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
        TextView headerView;
        Section section = queryResult.getSection(sectionIndex);
        if (convertView == null) {
            Context context = getActivity();
            headerView = createSectionHeaderView(context, parent);
        } else {
            headerView = (TextView) convertView;
        }
        bindSectionHeader(headerView, section);
        return headerView;
    }

    // MediaTileView.OnClickHandler implementation

    @Override
    public void onClick(View view, int clickType) {
        // When offline, a tap only shows the network alert, and at most one alert is shown at a
        // time.
        if (!isConnected()) {
            showErrorAlert();
            return;
        }

        RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) view;
        MediaItem item = (MediaItem) trackView.getMediaEntity();

        setActiveTrackView(trackView);

        switch (clickType) {
            case 0:
                // the item is chosen
                confirmSelection(item);
                break;
            // Tapping a different track marks the old one deselecting and autoplays the new one,
            // while tapping the selected track toggles playback; other click types only set the
            // active view.
            case 3:
                // play/pause button is clicked
                if (selectedItem != item) {
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }
                    selectItem(item, true);
                } else {
                    togglePreview();
                }
                // Refresh so that the rows pick up the new selection and the preparing state.
                reloadData();
                break;
        }
    }

    private void bindTrackView(RealTimesFeaturedTrackView trackView, MediaItem item) {
        trackView.setShowPremiumBadge(false);
        // The selected row's state is chosen in this order: playing first, then preparing while a
        // request is pending and a player exists, otherwise paused.
        if (item == selectedItem) {
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
            } else if (previewPlayer != null && audioPending) {
                trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
            } else {
                trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
            }
        } else if (deselectingItem != null && item == deselectingItem) {
            trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);
            deselectingItem = null;
        } else {
            trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
        }

        trackView.setDevice(queryDescriptor.getDevice());
        trackView.setDeviceTypeMask(queryDescriptor.getPropertyMask());
        trackView.setMediaEntity(item);

        trackView.setHero(false);

        trackView.setEnabled(true);
        trackView.setTouchable(true);
        trackView.setSelectable(true);
        trackView.setSelected(selectedItem == item);
    }

    private void bindSectionHeader(TextView headerView, Section section) {
        headerView.setText(section.getTitle());
    }

    @Override
    public void prepareViewForReuse(View convertView) {
        // A recycled row stops loading images for its previous item.
        cancelImageLoading(convertView);
    }

    // FeaturedTracksPreviewAudioPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState state) {
        // Only PLAYING is handled: it clears the pending flag and updates the active view right
        // away, ahead of the full reload.
        switch (state) {
            case PLAYING:
                audioPending = false;
                if (activeTrackView != null)
                    activeTrackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
                reloadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError error) {
        // Each listed error shows the same generic playback message, and dismissing that dialog
        // releases the player.
        switch (error) {
            case ITEM_TO_PREVIEW_NOT_SET:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case MEDIA_FORMAT_ERROR:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case WRONG_MIME_TYPE:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case MEDIA_CODEC_IO_ERROR:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case MEDIA_CODEC_INIT_ERROR:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            case UNSPECIFIED_ERROR:
                showPlaybackError(StringResIds.playbackErrorMessage);
                break;
            default:
                break;
        }
    }

    // ViewController lifecycle

    @Override
    protected void onVisible() {
        // Coming back into view reruns the query and, if a track was selected, loads its preview
        // again.
        super.onVisible();
        startQuery();
        if (selectedItem != null) startPreviewLoad(selectedItem);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // Playback stops when the view is hidden, but the player is not released, so a later
        // preview can reuse it.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.stop();
        }
    }

    // refresh the whole table structure; called explicitly wherever state changes
    private void reloadData() {
        // Visible cells stop loading images before the table rebinds them.
        if (tableView != null) {
            cancelImageLoading();
            tableView.reloadData();
        }
    }

    // Internal API

    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaEntity> notification) {
        // Only changes that concern the device found by type 64 restart the query.
        if (notification.concernsDevice(DeviceManager.getInstance().findDeviceByType(64))) {
            restartQuery();
        }
    }

    /**
     * The new result may hold different entity objects, and rows compare by reference. So the old
     * selection is marked deselecting, and the entity that matches it, if any, is selected without
     * autoplay. If the item is gone, the selection stays null.
     */
    private void synchronizeSelectionWithQueryResults() {
        MediaItem currentItem = selectedItem;
        setDeselectingItem(currentItem);
        selectedItem = null;
        MediaItem newItem = (MediaItem) queryResult.findEntity(currentItem);
        if (newItem != null) {
            selectItem(newItem, false);
        }
    }

    /**
     * Stops playback on a background thread, reports the choice and then tears down; the listener
     * must already be set.
     */
    private void confirmSelection(MediaItem item) {
        stopPreview();
        listener.onItemChosen(item);
        cleanup();
    }

    private void setActiveTrackView(RealTimesFeaturedTrackView trackView) {
        activeTrackView = trackView;
    }

    private MediaItem getSelectedItem() {
        // Synchronized read used by the asset URL callback in loadPreviewUrl.
        synchronized (lock) {
            return selectedItem;
        }
    }

    /**
     * Interrupts the previous start thread and runs PreviewStartTask on a new one, which stops a
     * busy player and posts loadPreviewUrl to the handler.
     */
    private void startPreviewLoad(final MediaItem item) {
        if (loadThread != null) {
            loadThread.interrupt();
        }
        loadThread = new Thread(new PreviewStartTask(this, item));
        loadThread.start();

    }

    /**
     * Requests a playable asset URL from the item's device. The callback plays it only if the item
     * is still selected, compared by global persistent ID, and the player exists, is not released
     * and is idle, so a late result for a track tapped earlier is dropped.
     */
    final void loadPreviewUrl(final MediaItem item) {
        item.requestAssetUrlFromDevice(-1,
                new MediaItem.ResultCallback2() {

                    @Override
                    public void onResult(MediaItem mediaItem, MediaItem.AssetResult assetResult, Exception e) {
                        if (e == null && selectedItem != null) {
                            if (getSelectedItem().getGlobalPersistentID().equals(mediaItem.getGlobalPersistentID()) &&
                                    previewPlayer != null && !previewPlayer.isReleased() && previewPlayer.isIdle()) {
                                String url = assetResult.getUrl().toString();

                                // Local items are played with no extra headers.
                                Map<String, String> headers = new HashMap<String, String>();
                                if (!selectedItem.hasLocalDeviceType()) {
                                    // we have to add the headers for non-local items
                                    headers.put("X-RSL-AUTHORIZATION", AuthToken.getToken());
                                }
                                previewPlayer.play(url, headers);
                            }
                        }
                    }
                });
    }

    private boolean isConnected() {
        return NetworkMonitor.getInstance().isConnected();
    }

    private void stopPreview() {
        stopPlayerAsync();
    }

    /**
     * The stop runs on a background thread because awaitStop can wait up to 500 ms. If awaitStop
     * returns false, no UI update is posted; if nothing was playing, the paused state is posted
     * right away.
     */
    private void stopPlayerAsync() {
        if (pauseThread != null) {
            pauseThread.interrupt();
        }
        pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean shouldPostCallback = true;

                if (previewPlayer != null && previewPlayer.isPlaying()) {
                    previewPlayer.stop();
                    shouldPostCallback = previewPlayer.awaitStop(500);
                }

                // handler is null after cleanup, and that skips the post.
                if (shouldPostCallback && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activeTrackView != null)
                                activeTrackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
                            reloadData();
                        }
                    });
                }
            }
        });
        pauseThread.start();
    }

    /**
     * Recreates the player if an earlier release dropped it, then loads the preview for the
     * current selection.
     */
    private void startPreview() {
        audioPending = true;
        if (previewPlayer == null) {
            previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
            previewPlayer.setListener(this);
        }
        startPreviewLoad(selectedItem);
    }

    /**
     * Cancels any running query and starts a fresh, non-refreshing one; the spinner shows until
     * mediaContentQueryDidEnd.
     */
    private void startQuery() {

        if (query != null) {
            query.cancel();
            query = null;
        }

        query = new MediaContentQuery();
        query.setObserver(this, null);
        query.setDescriptor(queryDescriptor);
        query.setRefreshing(false);
        query.start();
        progressBar.show();
    }

    /**
     * Works like startQuery but marks the query as refreshing and shows no spinner; library
     * changes use it.
     */
    private void restartQuery() {

        if (query != null) {
            query.cancel();
            query = null;
        }

        query = new MediaContentQuery();
        query.setObserver(this, null);
        query.setDescriptor(queryDescriptor);
        query.setRefreshing(true);
        query.start();
    }

    /**
     * Returns early while an alert is already showing, so at most one network alert is shown at a
     * time.
     */
    private void showErrorAlert() {
        if (alertShowing) {
            return;
        }


        Resources resources = getResources();
        String title = resources.getString(StringResIds.networkErrorTitle);
        String message = resources.getString(StringResIds.networkErrorMessage);
        String buttonTitle = resources.getString(StringResIds.networkErrorButton);

        // The flag is set before the dialog is shown, so a second call during presentation returns
        // early.
        alertShowing = true;

        ChoiceDialogController.showDialog(title, message, buttonTitle, new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                alertShowing = false;
            }
        });
    }

    private void togglePreview() {
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    private RowLayout createRowContainer(Context context) {
        return new RowLayout(context);
    }

    /**
     * Each track view sends its taps to onClick(View, int) with a click type.
     */
    private RealTimesFeaturedTrackView createTrackView(Context context) {
        RealTimesFeaturedTrackView trackView = new RealTimesFeaturedTrackView(context);
        trackView.setClickable(true);
        trackView.setOnClickHandler(this);
        trackView.setSelectable(true);
        trackView.setTouchable(true);
        trackView.setBackgroundColor(Color.WHITE);
        return trackView;
    }

    private TextView createSectionHeaderView(Context context, ViewGroup parent) {
        return (TextView) LayoutInflater.from(context).inflate(LayoutIds.sectionHeader,
                parent,
                false);
    }

    /**
     * Releases the player, interrupts both worker threads, drops pending handler posts and nulls
     * the handler so that tasks still running post nothing, then unregisters the three event
     * names.
     */
    private void cleanup() {
        activeTrackView = null;
        releasePlayer();
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        if (pauseThread != null) {
            pauseThread.interrupt();
            pauseThread = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        EventBus eb = EventBus.getInstance();
        eb.unregister(this, "app.suspending");
        eb.unregister(this, "com.altarel.nm.didDisconnect");
        eb.unregister(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    private void cancelImageLoading() {
        if (tableView != null) {
            List<View> cells = tableView.getVisibleTableViewCells();
            for (View cell : cells) {
                cancelImageLoading(cell);
            }
        }
    }

    private void cancelImageLoading(View view) {
        // Only the RowLayout containers built in getRowView hold a track view at child 0.
        if (view instanceof RowLayout) {
            RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) ((RowLayout) view).getChildAt(0);
            trackView.cancelImageLoading();
        }
    }

    /**
     * Waits up to 500 ms for the player to stop after release; nulling it means later callers see
     * no player until startPreview creates one.
     */
    private void releasePlayer() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer.awaitStop(500);
            previewPlayer = null;
        }
    }

    private void showPlaybackError(int messageId) {
        Activity activity = getActivity();
        // Without an activity there is nowhere to show the dialog.
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        String title = resources.getString(StringResIds.playbackErrorTitle);
        String message = resources.getString(messageId);
        String cancelButton = resources.getString(StringResIds.playbackErrorButton);

        ChoiceDialogController.showDialogOnActivity(activity,
                title,
                message,
                cancelButton,
                new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                    int result) {
                        // Tear down the player.
                        releasePlayer();
                    }
                });
    }

    private void setDeselectingItem(MediaItem item) {
        deselectingItem = item;
    }

    /**
     * Must be set before the user picks a track or presses back, because both paths call the
     * listener.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        public void onItemChosen(MediaItem item);
    }

}
