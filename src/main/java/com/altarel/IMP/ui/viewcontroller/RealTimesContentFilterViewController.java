/*
 * Presents a modal grid editor over the scene selections of a RealTimes group's theme. The user
 * can select or deselect scenes, reorder them by drag and drop, duplicate or remove them, and trim
 * videos. showForGroup copies the theme's selections into sceneSelections, and rebuildSegments
 * derives from them the display-order segments list and the selectedSegments set. The TableView
 * data source methods then lay segments out row by row, columnCount tiles per row. Most edits
 * change sceneSelections or segments and then call rebuildSegments, updateSummary and reloadData
 * in that order, so the set, the counts and the tiles agree. During a drag, an IntLinkedList of
 * segment indices previews the new order, and segments and sceneSelections are only reordered on
 * drop.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.media4.MediaItemSorter;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.TableRowView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.SceneTileView;
import com.altarel.util.IMPUtil;

import androidx.core.content.res.ResourcesCompat;
import settings.AppSettings;
import settings.Preferences;
import features.FeatureFlags;
import notification.NotificationBar;
import res.ColorIds;
import res.DimenIds;
import app.res.LayoutIds;
import app.res.StringResIds;
import app.res.ResourceIds;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RealTimesContentFilterViewController extends ViewController
    implements TableView.DataSource, TableView.DragAndDropDelegate, View.OnClickListener, SceneTileView.OnClickHandler
{
    /**
     * Static and shared by all instances because createDragBitmap is static; both values are
     * loaded in onCreateContentView, and until then they hold the int default of zero.
     */
    private static int dragBorderColor;
    private static int dragBorderWidth;
    /**
     * Cumulative counts of selection taps per media kind, incremented on every toggle rather than
     * tracking how many are selected now; anything that is not a photo counts as video.
     */
    private int deselectedPhotoCount;
    private int deselectedVideoCount;
    private int selectedPhotoCount;
    private int selectedVideoCount;
    private TableView tableView;
    /**
     * Tiles per grid row; it must be set before any row count or index math, which divides or
     * multiplies by it.
     */
    private int columnCount;
    private ImageButton closeButton;
    private Button doneButton;
    private TextView sceneCountText;
    private TextView durationText;
    /**
     * The theme's own list; it is only compared against in hasChanges and is released in
     * willDismiss.
     */
    private List<SceneSelection> originalSelections;
    /**
     * Working list edited by this controller and returned by getSceneSelections; its order is the
     * order the caller receives.
     */
    private List<SceneSelection> sceneSelections;
    /**
     * One segment per entry of sceneSelections, in the same order and including null segments,
     * refilled by rebuildSegments; on drop it is reordered first and sceneSelections is made to
     * follow.
     */
    private List<Segment> segments;
    private Theme theme;
    private Integer resultValue;
    private ItemPosition dragSource;
    private ItemPosition dropTarget;
    /**
     * Exists only between drag start and drop or cancel; holds segment indices in the previewed
     * order.
     */
    private IntLinkedList dragOrder;
    /**
     * Index in segments of the dragged tile, which is also its key in dragOrder.
     */
    private int draggedKey;
    /**
     * Position in dragOrder where draggedKey currently sits, so hover updates can skip work while
     * the target stays the same.
     */
    private int currentDropIndex;
    /**
     * Tile hidden to show the gap for the dragged item; the preview moves this role from tile to
     * tile.
     */
    private View draggedView;
    /**
     * Equals sceneSelections.size() after each rebuild; hit tests ignore tiles at or beyond it.
     */
    private int itemCount;
    private boolean hasMediaSelected;
    private long totalDuration;
    /**
     * Built only when analysis display is enabled, and bindTile reads it only in that case.
     */
    private Set<MediaItem> duplicateItems;
    /**
     * Currently selected segments, kept in step with each SceneSelection's flag by
     * syncSelectionFlags and rebuildSegments.
     */
    private Set<Segment> selectedSegments;
    private boolean photoEditorShown = false;
    private boolean showAnalysis = false;
    /**
     * Most recently selected segment first.
     */
    private Deque<Segment> selectionHistory = new LinkedList<Segment>();
    /**
     * Downloaded replacement items keyed by global persistent ID.
     */
    private Map<String, MediaItem> downloadedItems = new HashMap<String, MediaItem>();
    private int trimCount = 0;
    private int duplicateCount = 0;
    private StoryEditorBroadcastEvent broadcastEvent;

    public RealTimesContentFilterViewController(final StoryEditorBroadcastEvent broadcastEvent) {
        // Created here rather than in showForGroup because rebuildSegments clears this set and so
        // needs it to exist.
        this.selectedSegments = new HashSet<Segment>();
        this.broadcastEvent = broadcastEvent;
        if (this.isTablet()) {
            this.setModalWidth(0.9f, 1);
            this.setModalWidth(0.65f, 2);
        }
    }

    private void editPhoto(final PhotoSegment photoSegment) {
        if (this.photoEditorShown) {
            return;
        }
        this.photoEditorShown = true;
    }

    private void trimVideo(final VideoSegment videoSegment) {
        // Only a completion code of 1 copies the edited start, end and duration back into the
        // original segment and marks it trimmed; the grid is then rebuilt so totals reflect the
        // trim. trimCount counts each opening of the editor, whether or not the trim is confirmed.
        final VideoTrimController videoTrimController = new VideoTrimController();
        videoTrimController.setSegment(videoSegment);
        videoTrimController.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController viewController, final int n) {
                if (n == 1) {
                    final VideoSegment segment = ((VideoTrimController)viewController).getSegment();
                    videoSegment.setStartTime(segment.getStartTime());
                    videoSegment.setEndTime(segment.getEndTime());
                    videoSegment.setDuration(segment.getDuration());
                    videoSegment.setTrimmed(true);
                    RealTimesContentFilterViewController.this.rebuildSegments();
                    RealTimesContentFilterViewController.this.updateSummary();
                    RealTimesContentFilterViewController.this.reloadData();
                }
            }
        });
        ++this.trimCount;
    }

    private void findItemAt(final TableRowView tableRowView, final int rowIndex, final PointF pointF, final ItemPosition itemPosition) {
        // Resetting first means a miss, or a null row, leaves the position invalid for the caller
        // to test with isValid.
        itemPosition.reset();
        if (tableRowView == null) {
            return;
        }
        final int childCount = tableRowView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View childAt = tableRowView.getChildAt(i);
            // The flat index assumes every row holds childCount tiles. Tiles at or past itemCount
            // are rejected: with 7 items and 3 columns, row 2 column 1 gives 7 and is ignored as
            // an empty placeholder tile.
            final int index = childCount * rowIndex + i;
            if (ViewControllerUtils.isPointInView(childAt, pointF.x, pointF.y) && index < this.itemCount) {
                itemPosition.row = tableRowView;
                itemPosition.cell = childAt;
                itemPosition.rowIndex = rowIndex;
                itemPosition.columnIndex = i;
                itemPosition.index = index;
                return;
            }
        }
    }

    private void bindTile(final SceneTileView sceneTileView, final Segment segment) {
        // The selection highlight comes from selectedSegments; duplicate markers and analysis data
        // are applied only to photos, and only when showAnalysis is on.
        sceneTileView.setScene(segment);
        sceneTileView.setEnabled(true);
        sceneTileView.setSelected(this.selectedSegments.contains(segment));
        if (this.showAnalysis && segment.isPhoto()) {
            sceneTileView.setIsDuplicate(this.duplicateItems.contains(segment.getMediaItem()));
            sceneTileView.setShowsAnalysisData(true);
        }
    }

    private void deselectSegment(final Segment segment) {
        // Removes the segment from history and from the set; onSelectionChanged then writes the
        // set back into the SceneSelection flags and refreshes the summary.
        this.selectionHistory.remove(segment);
        this.selectedSegments.remove(segment);
        if (segment.isPhoto()) {
            ++this.deselectedPhotoCount;
        }
        else {
            ++this.deselectedVideoCount;
        }
        this.onSelectionChanged(this.selectedSegments);
    }

    // Trims a local video directly; otherwise downloads it first.
    private void prepareVideoForTrim(final VideoSegment videoSegment) {
        final MediaItem mediaItem = videoSegment.getMediaItem();
        // A segment without a media item is ignored.
        if (mediaItem != null) {
            if (mediaItem.hasLocalDeviceType()) {
                this.trimVideo(videoSegment);
            }
            else {
                final MediaItemDownloadViewController downloadController = new MediaItemDownloadViewController();
                downloadController.setItem(mediaItem);
                downloadController.setDevice(DeviceManager.getInstance().findDeviceByType(1));
                downloadController.setMessageResource(StringResIds.download_video_message);
                downloadController.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(final ViewController viewController, final int n) {
                        // Only the first completed item is used. It is recorded in downloadedItems
                        // and swapped into each selection with the same ID before trimming, so the
                        // trim works on the downloaded copy.
                        if (n == 1) {
                            final MediaItem downloadedItem = (MediaItem)((MediaItemDownloadViewController)viewController).getCompletedItems().get(0);
                            RealTimesContentFilterViewController.this.downloadedItems.put(downloadedItem.getGlobalPersistentID(), downloadedItem);
                            RealTimesContentFilterViewController.this.updateMediaItem(downloadedItem);
                            RealTimesContentFilterViewController.this.trimVideo(videoSegment);
                        }
                    }
                });
            }
        }
    }

    private void showContextMenu(final SceneTileView sceneTileView, final Segment segment) {
        // Item ids 0, 1 and 2 map to edit, duplicate and remove in the completion listener below.
        // Edit appears only for media the settings allow editing, and duplicate for any media
        // content. Remove is always offered for non-media scenes, but for media scenes only while
        // more than one valid scene exists.
        final Menu menu = Menu.createMenu();
        if (segment.isMediaContent() && AppSettings.getInstance().canEditMedia(segment.getMediaItem())) {
            menu.addResourceItem(segment.isVideo() ? StringResIds.trim_video : StringResIds.edit_photo, 0);
        }
        if (segment.isMediaContent()) {
            menu.addResourceItem(segment.isVideo() ? StringResIds.duplicate_video : StringResIds.duplicate_photo, 1);
        }
        if (!segment.isMediaContent() || this.hasMultipleValidScenes()) {
            menu.addResourceItem(StringResIds.remove_scene, 2);
        }
        new MenuController(menu).showAtPosition(sceneTileView, sceneTileView.getContextMenuAlignOffsetX() - sceneTileView.getWidth() / 2, sceneTileView.getContextMenuAlignOffsetY() - sceneTileView.getHeight() / 2, 17, new MenuController.MenuCompletionListener() {
            @Override
            public void menuControllerDidComplete(final MenuController menuController, final MenuItem menuItem, final int n) {
                // A null item leads to no action.
                if (menuItem != null) {
                    final int id = menuItem.getId();
                    if (id != 0) {
                        if (id != 1) {
                            if (id == 2) {
                                RealTimesContentFilterViewController.this.removeSegment(segment);
                            }
                        }
                        else {
                            RealTimesContentFilterViewController.this.duplicateSegment(segment);
                        }
                    }
                    else {
                        RealTimesContentFilterViewController.this.editSegment(segment);
                    }
                }
            }
        });
    }

    private void duplicateSegment(final Segment segment) {
        int n;
        // Finds the first selection holding the segment; the copy is inserted just after it, so
        // the segment is expected to be present.
        for (n = 0; n < this.sceneSelections.size() && !this.sceneSelections.get(n).getSegment().equals(segment); ++n) {}
        // For example [A, B, C] with B duplicated becomes [A, B, B', C], where B' is a separate
        // object from copySegment.
        this.sceneSelections.add(n + 1, new SceneSelection(this.copySegment(segment), false));
        this.rebuildSegments();
        this.updateSummary();
        this.reloadData();
        ++this.duplicateCount;
        if (segment.isPhoto()) {
            this.broadcastEvent.onPhotoDuplicated();
        }
        else {
            this.broadcastEvent.onVideoDuplicated();
        }
    }

    private long computeTotalDuration() {
        // Starts from a fixed 6500 ms and adds each valid, selected scene's duration less 1000 ms.
        // Two selected scenes of 4000 ms give 6500 + 3000 + 3000 = 12500 ms. The base is present
        // even with nothing selected; updateSummary hides the duration text in that case.
        long n = 6500L;
        for (final SceneSelection sceneSelection : this.sceneSelections) {
            if (sceneSelection.isValid() && sceneSelection.isSelected()) {
                n += sceneSelection.getSegment().getDuration() - 1000L;
            }
        }
        return n;
    }

    private void editSegment(final Segment segment) {
        // Only video and photo segments are handled; any other kind is ignored. Videos may first
        // need a download.
        if (segment.isVideo()) {
            this.prepareVideoForTrim((VideoSegment)segment);
        }
        else if (segment.isPhoto()) {
            this.editPhoto((PhotoSegment)segment);
        }
    }

    private void removeSegment(final Segment segment) {
        int n;
        // Only the first matching selection is removed; if none matches, the list is unchanged,
        // but the grid is still rebuilt and a removal event still broadcast.
        for (n = 0; n < this.sceneSelections.size() && !this.sceneSelections.get(n).getSegment().equals(segment); ++n) {}
        if (n < this.sceneSelections.size()) {
            this.sceneSelections.remove(n);
        }
        this.rebuildSegments();
        this.updateSummary();
        this.reloadData();
        if (segment.isPhoto()) {
            this.broadcastEvent.onPhotoRemoved();
        }
        else {
            this.broadcastEvent.onVideoRemoved();
        }
    }

    // Checks whether one of the first six scenes is a video.
    private boolean hasVideoInFirstScenes() {
        // Non-touch devices always report no video, which keeps the pencil hint in showHints from
        // appearing.
        if (!IMPUtil.isTouchDevice()) {
            return false;
        }
        // n is the 1-based position of the current segment; the loop breaks once it passes 6, so
        // at most six segments are checked.
        int n = 1;
        for (final Segment segment : this.segments) {
            final int next = n + 1;
            if (n > 6) {
                break;
            }
            if (segment.isVideo()) {
                return true;
            }
            n = next;
        }
        return false;
    }

    private void clearDragState() {
        // draggedKey and currentDropIndex are not reset here; they are set again at the next drag
        // start.
        final ItemPosition dropTarget = this.dropTarget;
        if (dropTarget != null) {
            dropTarget.reset();
            this.dropTarget = null;
        }
        final ItemPosition dragSource = this.dragSource;
        if (dragSource != null) {
            dragSource.reset();
            this.dragSource = null;
        }
        final IntLinkedList dragOrder = this.dragOrder;
        if (dragOrder != null) {
            dragOrder.clear();
            this.dragOrder = null;
        }
    }

    private void selectSegment(final Segment segment) {
        // Puts the segment at the head of selectionHistory and in the set, bumps the per-kind
        // counter, then syncs flags and summary through onSelectionChanged.
        this.selectionHistory.addFirst(segment);
        this.selectedSegments.add(segment);
        if (segment.isPhoto()) {
            ++this.selectedPhotoCount;
        }
        else {
            ++this.selectedVideoCount;
        }
        this.onSelectionChanged(this.selectedSegments);
    }

    private void findDuplicates() {
        // Collects the media items of photo segments, groups them with MediaItemSorter, and puts
        // each item yielded by the chained group iterator into a new set that replaces the
        // previous one.
        final MediaItemSorter mediaItemSorter = new MediaItemSorter();
        final List<MediaItem> list = new ArrayList<MediaItem>();
        for (final Segment segment : this.segments) {
            if (segment.isPhoto()) {
                list.add(segment.getMediaItem());
            }
        }
        this.duplicateItems = new HashSet<MediaItem>();
        final Iterator iterator = mediaItemSorter.group(list).chainedIterator();
        while (iterator.hasNext()) {
            ((Set)this.duplicateItems).add(iterator.next());
        }
    }

    private void cancelImageLoading() {
        // Stops pending image loads on every visible row so no tile keeps loading for a segment it
        // is about to lose.
        final TableView tableView = this.tableView;
        if (tableView != null) {
            for (final View view : tableView.getVisibleTableViewCells()) {
                this.cancelImageLoading(view);
            }
        }
    }

    private void computeListViewLayoutParametersFromScreenConfiguration(final Configuration configuration) {
        // TV layouts get 5 columns; otherwise landscape (orientation 2,
        // Configuration.ORIENTATION_LANDSCAPE) gets 4, and portrait 3, or 2 when the compact
        // layout flag is on. The TV check takes precedence over orientation.
        final int orientation = configuration.orientation;
        final int compactColumnCount = 2;
        final int landscape = orientation == 2 ? 1 : 0;
        if (this.isTv()) {
            this.columnCount = 5;
        }
        else if (landscape != 0) {
            this.columnCount = 4;
        }
        else {
            this.columnCount = !FeatureFlags.getInstance().isCompactLayout() ? 3 : compactColumnCount;
        }
    }

    boolean hasChanges() {
        // A different size counts as a change. Otherwise entries are compared position by position
        // with equals, skipping any pair where either side is invalid.
        if (this.originalSelections.size() != this.sceneSelections.size()) {
            return true;
        }
        for (int i = 0; i < this.originalSelections.size(); ++i) {
            final SceneSelection sceneSelection = this.originalSelections.get(i);
            final SceneSelection sceneSelection2 = this.sceneSelections.get(i);
            if (sceneSelection.isValid() && sceneSelection2.isValid() && !sceneSelection.equals(sceneSelection2)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMultipleValidScenes() {
        // Returns as soon as a second valid selection is counted; after the loop count is at most
        // 1, so the final expression is false.
        final boolean result = false;
        int count = 0;
        for (final SceneSelection sceneSelection : this.sceneSelections) {
            if (sceneSelection.isValid() && ++count > 1) {
                return true;
            }
        }
        return count > 1 ? true : result;
    }

    private void rebuildSegments() {
        // Rebuilds both derived collections from sceneSelections. Select and deselect write each
        // flag through syncSelectionFlags first, so a rebuild keeps the user's choices. Null
        // segments stay in segments as placeholders but are never selected.
        this.selectedSegments.clear();
        this.segments.clear();
        final int size = this.sceneSelections.size();
        for (int i = 0; i < size; ++i) {
            final SceneSelection sceneSelection = this.sceneSelections.get(i);
            final Segment segment = sceneSelection.getSegment();
            if (segment != null && sceneSelection.isSelected()) {
                this.selectedSegments.add(segment);
            }
            this.segments.add(segment);
        }
        this.itemCount = size;
    }

    private void showNoContentAlert() {
        final Resources resources = this.getResources();
        // The completion handler does nothing, so the editor stays open after the alert.
        AlertViewController.showAlert(resources.getString(StringResIds.no_content_title), resources.getString(StringResIds.no_content_message), resources.getString(StringResIds.alert_dismiss), new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController viewController, final int n) {
            }
        });
    }

    private void showHints() {
        // At most one hint appears per call. The first-entry hint is shown once. The pencil hint
        // comes only on a later entry, once, and only when a video is among the first six scenes.
        // Both flags persist in Preferences.
        if (!Preferences.getBoolean("RealTimesContentFilterViewController.firstEntry", false)) {
            Preferences.putBoolean("RealTimesContentFilterViewController.firstEntry", true);
            NotificationBar.getInstance().showMessage(StringResIds.first_entry_hint);
        }
        else if (!Preferences.getBoolean("RealTimesContentFilterViewController.tapPencilPref", false) && this.hasVideoInFirstScenes()) {
            Preferences.putBoolean("RealTimesContentFilterViewController.tapPencilPref", true);
            NotificationBar.getInstance().showMessage(StringResIds.tap_pencil_hint);
        }
    }

    // Rebinds the visible tiles around the drop target so they show the order being dragged.
    private void updateDragPreview() {
        // Hover events repeat while the pointer stays on one tile; an unchanged target means the
        // preview is already correct.
        if (this.currentDropIndex == this.dropTarget.index) {
            return;
        }
        // Shows the previously hidden tile again; it is rebound below to whatever segment now
        // belongs there.
        this.draggedView.setVisibility(0);
        final int index = this.dropTarget.index;
        // Moves the dragged key to position index. With [0,1,2,3,4], key 1 at position 1 and a
        // hover at 3: removal gives [0,2,3,4], and since 3 > 1, insertAfter(2, 1) gives
        // [0,2,3,1,4]. Hovering back to 0 then uses insertBefore(0, 1) on [0,2,3,4], giving
        // [1,0,2,3,4].
        this.dragOrder.removeKey(this.draggedKey);
        if (index > this.currentDropIndex) {
            this.dragOrder.insertAfter(index - 1, this.draggedKey);
        }
        else {
            this.dragOrder.insertBefore(index, this.draggedKey);
        }
        // Forward pass: the tile at the drop target is bound to the dragged segment and becomes
        // the new gap. The rest of that row and each following linked row are then rebound from
        // dragOrder until itemCount is reached.
        final ItemPosition target = this.dropTarget;
        TableRowView tableRowView = target.row;
        int itemIndex = target.index + 1;
        boolean boundDraggedTile = false;
        while (tableRowView != null) {
            this.cancelImageLoading(tableRowView);
            int column;
            if (!boundDraggedTile) {
                final SceneTileView sceneTileView = (SceneTileView)tableRowView.getChildAt(this.dropTarget.columnIndex);
                sceneTileView.beginUpdate();
                this.bindTile(sceneTileView, this.segments.get(this.draggedKey));
                sceneTileView.endUpdate();
                this.draggedView = sceneTileView;
                column = this.dropTarget.columnIndex + 1;
                boundDraggedTile = true;
            }
            else {
                column = 0;
            }
            final int childCount = tableRowView.getChildCount();
            for (; column < childCount && itemIndex < this.itemCount; ++column, ++itemIndex) {
                final SceneTileView sceneTileView = (SceneTileView)tableRowView.getChildAt(column);
                sceneTileView.beginUpdate();
                this.bindTile(sceneTileView, this.segments.get(this.dragOrder.getKeyAt(itemIndex)));
                sceneTileView.endUpdate();
            }
            tableRowView = tableRowView.getNextRow();
            if (tableRowView == null) {
                break;
            }
        }
        // Backward pass: tiles before the target, in this row and then each earlier linked row
        // starting from its last column, are rebound from dragOrder down to index 0. Only rows
        // reachable through getNextRow and getPreviousRow are refreshed.
        final ItemPosition previousTarget = this.dropTarget;
        TableRowView previousRow = previousTarget.row;
        int column = previousTarget.columnIndex - 1;
        int previousIndex = previousTarget.index - 1;
        while (previousRow != null) {
            this.cancelImageLoading(previousRow);
            for (; column >= 0 && previousIndex >= 0; --column, --previousIndex) {
                final SceneTileView sceneTileView = (SceneTileView)previousRow.getChildAt(column);
                sceneTileView.beginUpdate();
                this.bindTile(sceneTileView, this.segments.get(this.dragOrder.getKeyAt(previousIndex)));
                sceneTileView.endUpdate();
            }
            previousRow = previousRow.getPreviousRow();
            if (previousRow == null) {
                break;
            }
            column = previousRow.getChildCount() - 1;
        }
        // Hides the tile at the target so the gap follows the pointer, and records where the key
        // now sits.
        this.draggedView.setVisibility(4);
        this.currentDropIndex = index;
    }

    private void updateSummary() {
        this.hasChanges();
        // Scene count text shows selected versus all segments; the duration is shown only when
        // something is selected, formatted by getScannedDurationText.
        final int size = this.selectedSegments.size();
        this.totalDuration = this.computeTotalDuration();
        this.sceneCountText.setText(this.getString(StringResIds.scene_count_format, Integer.valueOf(size), Integer.valueOf(this.segments.size())));
        if (size > 0) {
            this.durationText.setText(this.getString(StringResIds.duration_format, this.getScannedDurationText(this.totalDuration)));
            this.durationText.setVisibility(0);
        }
        else {
            this.durationText.setVisibility(4);
        }
    }

    private void syncSelectionFlags() {
        // Writes selectedSegments back into each SceneSelection's flag, which computeTotalDuration
        // and updateHasMediaSelected read.
        for (final SceneSelection sceneSelection : this.sceneSelections) {
            sceneSelection.setSelected(this.selectedSegments.contains(sceneSelection.getSegment()));
        }
    }

    // Reorders the scene selections to match the order of the segments list.
    private void reorderSelections() {
        // Maps each segment to its position, then places selections by swapping: while the
        // selection at i belongs elsewhere, it is swapped into its own slot, so each swap fixes
        // one entry. With segments [B,C,A] and selections [A,B,C], A moves to 2 giving [C,B,A], C
        // moves to 1 giving [B,C,A], and B stays. Each selection's segment must be a map key, or
        // unboxing the missing value throws NullPointerException.
        final HashMap<Segment, Integer> hashMap = new HashMap<Segment, Integer>();
        int n = 0;
        for (final Segment segment : this.segments) {
            hashMap.put(segment, n);
            ++n;
        }
        for (int i = 0; i < this.sceneSelections.size(); ++i) {
            for (int current = hashMap.get(this.sceneSelections.get(i).getSegment()); current != i; current = hashMap.get(this.sceneSelections.get(i).getSegment())) {
                this.swapSelections(current, i);
            }
        }
    }

    private void reloadData() {
        // Image loads are cancelled before the table rebinds its tiles; a controller without a
        // view skips the reload.
        if (this.tableView != null) {
            this.cancelImageLoading();
            this.tableView.reloadData();
        }
    }

    private void updateHasMediaSelected() {
        // True when any selected entry's segment has a media item; the Done button depends on
        // this. Each segment must be non-null here.
        for (final SceneSelection sceneSelection : this.sceneSelections) {
            if (sceneSelection.getSegment().getMediaItem() != null && sceneSelection.isSelected()) {
                this.hasMediaSelected = true;
                return;
            }
        }
        this.hasMediaSelected = false;
    }

    public static Bitmap createDragBitmap(final View view) {
        // Renders the view into a bitmap, then draws it onto a larger bitmap filled with
        // dragBorderColor, offset by dragBorderWidth, so a frame surrounds it. A 100×80 view with
        // a 4 px border gives 108×88. The intermediate bitmap is recycled; the view needs non-zero
        // size for Bitmap.createBitmap.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        final Paint paint = new Paint(4);
        paint.setColor(RealTimesContentFilterViewController.dragBorderColor);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        final Paint paint2 = new Paint(4);
        paint2.setAlpha(255);
        final int n = RealTimesContentFilterViewController.dragBorderWidth * 2 + bitmap.getWidth();
        final int n2 = RealTimesContentFilterViewController.dragBorderWidth * 2 + bitmap.getHeight();
        final Rect rect = new Rect(0, 0, n, n2);
        final Bitmap bitmap2 = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas2 = new Canvas(bitmap2);
        canvas2.drawRect(rect, paint);
        final float offset = RealTimesContentFilterViewController.dragBorderWidth + 0;
        canvas2.drawBitmap(bitmap, offset, offset, paint2);
        bitmap.recycle();
        return bitmap2;
    }

    private Segment copySegment(final Segment segment) {
        // Copy constructors make the duplicate a separate object; segments that are neither photo
        // nor video yield null.
        if (segment.isPhoto()) {
            return new PhotoSegment((PhotoSegment)segment);
        }
        if (segment.isVideo()) {
            return new VideoSegment((VideoSegment)segment);
        }
        return null;
    }

    private SceneTileView createTile(final Context context) {
        final SceneTileView sceneTileView = new SceneTileView(context);
        sceneTileView.setClickable(true);
        sceneTileView.setOnClickHandler(this);
        return sceneTileView;
    }

    private String getScannedDurationText(final long n) {
        // Splits milliseconds into whole minutes and leftover seconds, dropping the minutes part
        // when zero. 12500 ms gives "12" and the seconds abbreviation; 75000 ms gives "1", the
        // minutes abbreviation, a space, then "15" and the seconds abbreviation.
        final long seconds = n / 1000L;
        final long remainingSeconds = seconds % 60L;
        final long minutes = seconds / 60L;
        final StringBuilder sb = new StringBuilder();
        if (minutes != 0L) {
            sb.append(minutes);
            sb.append(this.getString(StringResIds.minutes_abbreviation));
            sb.append(" ");
        }
        return sb.append(remainingSeconds).append(this.getString(StringResIds.seconds_abbreviation)).toString();
    }

    private void swapSelections(final int n, final int n2) {
        final SceneSelection sceneSelection = this.sceneSelections.get(n);
        this.sceneSelections.set(n, this.sceneSelections.get(n2));
        this.sceneSelections.set(n2, sceneSelection);
    }

    protected void updateMediaItem(final MediaItem mediaItem) {
        // A null item is ignored. Otherwise every valid selection whose item has the same global
        // persistent ID gets the new item, duplicated scenes of that item included.
        if (mediaItem == null) {
            return;
        }
        for (final SceneSelection sceneSelection : this.sceneSelections) {
            if (sceneSelection.isValid()) {
                final MediaEntity mediaEntity = sceneSelection.getSegment().getMediaItem();
                if (mediaItem.getGlobalPersistentID().equals(mediaEntity.getGlobalPersistentID())) {
                    sceneSelection.getSegment().setMediaItem(mediaItem);
                }
            }
        }
    }

    public void showForGroup(final RealTimesGroup group, final int n, final PresentationCompletionHandler handler) {
        // Ignored while already shown. Each theme selection is wrapped in a new SceneSelection in
        // a separate list, so adding, removing and reordering here leave the theme's list itself
        // untouched.
        if (this.isShownModally()) {
            return;
        }
        this.theme = group.getTheme();
        this.segments = new LinkedList<Segment>();
        this.originalSelections = this.theme.getSceneSelections();
        this.sceneSelections = new ArrayList<SceneSelection>();
        for (final SceneSelection sceneSelection : this.originalSelections) {
            this.sceneSelections.add(new SceneSelection(sceneSelection));
        }
        this.rebuildSegments();
        this.showModal(handler);
    }

    @Override
    public void imageTable_didFinishDrag(final TableView tableView, final int n, final View view, final PointF pointF) {
        // Refreshes the drop target at the release point and re-shows the hidden tile. With both
        // positions valid, the segment moves from its grid index to the target index, computed as
        // row × columnCount + column (row 1, column 2 with 3 columns is 5). It is appended when
        // the target is at or past itemCount, and sceneSelections is then reordered to match. The
        // reload rebinds every tile from segments, and drag state is cleared.
        this.findItemAt((TableRowView)view, n, pointF, this.dropTarget);
        final View draggedView = this.draggedView;
        if (draggedView != null) {
            draggedView.setVisibility(0);
        }
        if (this.dropTarget.isValid() && this.dragSource.isValid()) {
            final ItemPosition source = this.dragSource;
            final int fromIndex = source.rowIndex * this.columnCount + source.columnIndex;
            final int toIndex = this.dropTarget.rowIndex * this.columnCount + this.dropTarget.columnIndex;
            final Segment segment = this.segments.get(fromIndex);
            this.segments.remove(fromIndex);
            if (toIndex >= this.itemCount) {
                this.segments.add(segment);
            }
            else {
                this.segments.add(toIndex, segment);
            }
            if (fromIndex != toIndex) {
                this.broadcastEvent.onSceneReordered();
            }
            this.reorderSelections();
        }
        this.reloadData();
        this.clearDragState();
    }

    protected void onSelectionChanged(final Set<Segment> set) {
        // Flags are synced first because the summary and the media check read them.
        this.syncSelectionFlags();
        this.updateSummary();
        this.updateHasMediaSelected();
    }

    @Override
    public Bitmap imageTable_willFinishDrag(final TableView tableView, final int n, final View view, final PointF pointF) {
        // Prepares drag state: fresh positions, the tile under the point as source, and a preview
        // order 0..itemCount−1 in which the dragged key starts at its own index. The source tile
        // is hidden and a bordered bitmap of it returned; with no tile under the point, null is
        // returned.
        this.dragSource = new ItemPosition();
        this.dropTarget = new ItemPosition();
        this.findItemAt((TableRowView)view, n, pointF, this.dragSource);
        if (this.dragSource.isValid()) {
            this.dragOrder = new IntLinkedList();
            this.draggedKey = this.dragSource.index;
            for (int i = 0; i < this.itemCount; ++i) {
                this.dragOrder.append2(i);
            }
            this.currentDropIndex = this.draggedKey;
            (this.draggedView = this.dragSource.cell).setVisibility(4);
            return createDragBitmap(this.dragSource.cell);
        }
        return null;
    }

    public int getDeselectedPhotoCount() {
        return this.deselectedPhotoCount;
    }

    @Override
    public boolean imageTable_canDrag(final TableView tableView, final int n, final View view, final PointF pointF) {
        // A drag may start only on a grid row.
        return view instanceof TableRowView;
    }

    public int getDeselectedVideoCount() {
        return this.deselectedVideoCount;
    }

    public int getDuplicateCount() {
        return this.duplicateCount;
    }

    public StoryEditorBroadcastEvent getBroadcastEvent() {
        return this.broadcastEvent;
    }

    public Integer getResultValue() {
        return this.resultValue;
    }

    public int getSelectedPhotoCount() {
        return this.selectedPhotoCount;
    }

    public int getSelectedVideoCount() {
        return this.selectedVideoCount;
    }

    @Override
    public int getNumberOfRowsForSection(final int n) {
        // Rounds up: 7 segments in 3 columns give 2 full rows plus a partial one, so 3.
        final int size = this.segments.size();
        final int columnCount = this.columnCount;
        final int rows = size / columnCount;
        return columnCount * rows < size ? rows + 1 : rows;
    }

    @Override
    public View getRowView(final int section, final int row, final View view, final ViewGroup viewGroup) {
        // Builds a row of columnCount tiles when nothing is recycled; otherwise the given row is
        // reused. Tiles past the last segment are made invisible, not removed, so the row keeps
        // its column layout. Afterwards index is the start of the next row; reaching size marks
        // the last row, which gets the last-row padding. With 7 segments and 3 columns, row 2 ends
        // at 9.
        final Resources resources = this.getResources();
        final int size = this.segments.size();
        int index = row * this.columnCount;
        TableRowView tableRowView;
        if (view == null) {
            final FragmentActivity activity = this.getActivity();
            tableRowView = new TableRowView(activity);
            tableRowView.setColumnSpacing(resources.getDimensionPixelSize(DimenIds.column_spacing));
            tableRowView.setCellAspectRatio(1.0f);
            tableRowView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            for (int i = 0; i < this.columnCount; ++i) {
                tableRowView.addView(this.createTile(activity));
            }
        }
        else {
            tableRowView = (TableRowView)view;
        }
        int column = 0;
        while (column < this.columnCount) {
            final SceneTileView sceneTileView = (SceneTileView)tableRowView.getChildAt(column);
            sceneTileView.beginUpdate();
            if (index < size) {
                this.bindTile(sceneTileView, this.segments.get(index));
                sceneTileView.setVisibility(0);
            }
            else {
                sceneTileView.setVisibility(4);
            }
            sceneTileView.endUpdate();
            ++column;
            ++index;
        }
        tableRowView.setPadding(0, 0, 0, (index >= size) ? resources.getDimensionPixelSize(DimenIds.last_row_bottom_padding) : resources.getDimensionPixelSize(DimenIds.row_bottom_padding));
        return tableRowView;
    }

    public int getTrimCount() {
        return this.trimCount;
    }

    public List<SceneSelection> getSceneSelections() {
        return this.sceneSelections;
    }

    @Override
    public void imageTable_willStartDragHover(final TableView tableView, final int n, final View view, final PointF pointF) {
        if (view != null && view instanceof TableRowView) {
            this.findItemAt((TableRowView)view, n, pointF, this.dropTarget);
            if (this.dropTarget.isValid()) {
                this.updateDragPreview();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Close dismisses with code 0. Done dismisses with code 1 only when a selected scene has
        // media; otherwise it shows an alert and the editor stays open.
        if (this.closeButton == view) {
            this.dismiss(0);
        }
        else if (this.doneButton == view) {
            if (!this.hasMediaSelected) {
                this.showNoContentAlert();
            }
            else {
                this.dismiss(1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // The scroll position is saved and the data source detached before columnCount is
        // recomputed; afterwards it is reattached, the position restored and the grid reloaded.
        super.onConfigurationChanged(configuration);
        TableView.ScrollPosition scrollPosition = null;
        if (this.tableView != null) {
            scrollPosition = this.tableView.getScrollPosition();
            this.tableView.setDataSource(null);
        }
        this.computeListViewLayoutParametersFromScreenConfiguration(configuration);
        if (this.tableView != null) {
            this.tableView.setDataSource(this);
            this.tableView.setScrollPosition(scrollPosition);
            this.reloadData();
        }
    }

    @Override
    protected View onCreateContentView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // columnCount is computed before the table gets its data source, because row counts divide
        // by it. hasMediaSelected is computed here so Done works before any tap. The analysis
        // preference is read once per view creation.
        final View inflate = layoutInflater.inflate(LayoutIds.realtimes_content_filter_content, viewGroup, false);
        final Resources resources = this.getResources();
        this.computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());
        final Context context = this.getContext();
        RealTimesContentFilterViewController.dragBorderColor = ResourcesCompat.getColor(context.getResources(), ColorIds.drag_border_color, context.getTheme());
        RealTimesContentFilterViewController.dragBorderWidth = resources.getDimensionPixelSize(DimenIds.drag_border_width);
        (this.tableView = (TableView)inflate.findViewById(ResourceIds.grid_view)).setDataSource(this);
        this.tableView.setDragAndDropDelegate(this);
        this.tableView.setDragAndDropEnabled(true);
        this.sceneCountText = (TextView)inflate.findViewById(ResourceIds.scene_count_text);
        this.durationText = (TextView)inflate.findViewById(ResourceIds.duration_text);
        (this.closeButton = (ImageButton)inflate.findViewById(ResourceIds.close_button)).setOnClickListener(this);
        ((TextView)inflate.findViewById(ResourceIds.header_title)).setText(StringResIds.content_filter_title);
        (this.doneButton = (Button)inflate.findViewById(ResourceIds.done_button)).setText(StringResIds.done);
        this.doneButton.setVisibility(0);
        this.doneButton.setOnClickListener(this);
        this.updateHasMediaSelected();
        this.showAnalysis = Preferences.getBoolean("setting_show_analysis_on_tiles", false);
        if (this.showAnalysis) {
            this.findDuplicates();
        }
        return inflate;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        this.updateSummary();
        this.reloadData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RealTimesContentFilterViewController.this.showHints();
            }
        }, 200L);
    }

    @Override
    public void prepareViewForReuse(final View view) {
        this.cancelImageLoading(view);
        if (view instanceof TableRowView) {
            final TableRowView tableRowView = (TableRowView)view;
            tableRowView.setPreviousRow(null);
            tableRowView.setNextRow(null);
        }
    }

    @Override
    public void imageTable_willFinishDragHover(final TableView tableView, final int n, final View view, final PointF pointF) {
        if (view != null && view instanceof TableRowView) {
            this.findItemAt((TableRowView)view, n, pointF, this.dropTarget);
            if (this.dropTarget.isValid()) {
                this.updateDragPreview();
            }
        }
    }

    @Override
    public void imageTable_didCancelDrag(final TableView tableView, final PointF pointF) {
        final View draggedView = this.draggedView;
        if (draggedView != null) {
            draggedView.setVisibility(0);
        }
        this.reloadData();
        this.clearDragState();
    }

    @Override
    protected void willDismiss(final int n) {
        if (this.originalSelections != null) {
            this.originalSelections = null;
            this.theme = null;
            this.selectedSegments.clear();
            this.segments.clear();
            this.segments = null;
        }
    }

    private void cancelImageLoading(final View view) {
        // Only SceneTileView children of a TableRowView are affected; any other view is ignored.
        if (view instanceof TableRowView) {
            final ViewGroup viewGroup = (TableRowView)view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                final View childAt = viewGroup.getChildAt(i);
                if (childAt instanceof SceneTileView) {
                    ((SceneTileView)childAt).cancelImageLoading();
                }
            }
        }
    }

    @Override
    public void onClick(final View view, final int n) {
        final SceneTileView sceneTileView = (SceneTileView)view;
        final Segment scene = sceneTileView.getScene();
        switch (n) {
            case 1: {
                this.showContextMenu(sceneTileView, scene);
                break;
            }
            case 0: {
                if (this.selectedSegments.contains(scene)) {
                    this.deselectSegment(scene);
                }
                else {
                    this.selectSegment(scene);
                }
                this.reloadData();
                break;
            }
        }
    }

    @Override
    public int getNumberOfSections() {
        return 1;
    }

    @Override
    public int getRowViewType(final int section, final int row) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public View getSectionHeaderView(final int n, final View view, final ViewGroup viewGroup) {
        return null;
    }

    @Override
    public int getSectionHeaderViewType(final int n) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return null;
    }

    @Override
    public boolean hasHeaderForSection(final int n) {
        return false;
    }

    // Doubly linked list of segment indices holding the order shown while dragging.
    private static class IntLinkedList
    {
        /**
         * First node of the list, whatever the name suggests; positions in getKeyAt and the
         * inserts count from here.
         */
        private ListNode previousNode;
        /**
         * Last node of the list; append2 links new nodes after it.
         */
        private ListNode nextNode;

        /**
         * Relinks the neighbours and moves the head or tail when the node sits at an end; the
         * node's own links are left as they were.
         */
        private void unlinkNode(final ListNode node) {
            if (node == this.previousNode) {
                this.previousNode = node.next;
            }
            else {
                node.previous.next = node.next;
            }
            if (node == this.nextNode) {
                this.nextNode = node.previous;
            }
            else {
                node.next.previous = node.previous;
            }
        }

        /**
         * Walks from the head to position n; an out-of-range position throws
         * IndexOutOfBoundsException rather than returning null.
         */
        private ListNode getNodeAt(final int n) {
            ListNode node = this.previousNode;
            int i = 0;
            while (node != null) {
                if (i == n) {
                    return node;
                }
                node = node.next;
                ++i;
            }
            throw new IndexOutOfBoundsException("getNodeAt: " + n);
        }

        private boolean isEmpty() {
            return this.previousNode == null;
        }

        public int getKeyAt(final int n) {
            ListNode node = this.previousNode;
            int i = 0;
            while (node != null) {
                if (i == n) {
                    return node.key;
                }
                node = node.next;
                ++i;
            }
            throw new IndexOutOfBoundsException("getKeyAt: " + n);
        }

        public void clear() {
            // Unlinks node by node from the head, then clears both ends.
            ListNode next;
            for (ListNode node = this.previousNode; node != null; node = next) {
                next = node.next;
                this.unlinkNode(node);
            }
            this.previousNode = null;
            this.nextNode = null;
        }

        public void insertAfter(final int n, final int n2) {
            // Links a node with key n2 right after position n, moving the tail when inserting
            // after the last node; on [0,2,3,4], insertAfter(2, 1) gives [0,2,3,1,4].
            ListNode listNode;
            if ((listNode = this.getNodeAt(n)) == null) {
                listNode = this.nextNode;
            }
            final ListNode listNode2 = new ListNode(n2);
            final ListNode next = listNode.next;
            if (next != null) {
                next.previous = listNode2;
                listNode2.next = next;
            }
            listNode.next = listNode2;
            listNode2.previous = listNode;
            if (listNode == this.nextNode) {
                this.nextNode = listNode2;
            }
        }

        public void insertBefore(final int n, final int n2) {
            // Links a node with key n2 right before position n, moving the head when n is 0.
            ListNode listNode;
            if ((listNode = this.getNodeAt(n)) == null) {
                listNode = this.previousNode;
            }
            final ListNode listNode2 = new ListNode(n2);
            final ListNode previous = listNode.previous;
            if (previous != null) {
                previous.next = listNode2;
                listNode2.previous = previous;
            }
            listNode2.next = listNode;
            listNode.previous = listNode2;
            if (listNode == this.previousNode) {
                this.previousNode = listNode2;
            }
        }

        public void append2(final int n) {
            // Appends in constant time; on an empty list the node becomes both head and tail.
            final ListNode listNode = new ListNode(n);
            if (this.isEmpty()) {
                this.previousNode = listNode;
            }
            else {
                final ListNode last = this.nextNode;
                last.next = listNode;
                listNode.previous = last;
            }
            this.nextNode = listNode;
        }

        public void removeKey(final int n) {
            // Unlinks the first node holding key n; the key is expected to be present, because a
            // missing key leaves node null for unlinkNode.
            if (this.isEmpty()) {
                return;
            }
            ListNode node;
            for (node = this.previousNode; node != null && node.key != n; node = node.next) {}
            this.unlinkNode(node);
        }

        @Override
        public String toString() {
            // Renders keys as "[ 0, 1, 2 ]".
            final StringBuilder sb = new StringBuilder();
            sb.append("[ ");
            for (ListNode next = this.previousNode; next != null; next = next.next) {
                sb.append(next.key);
                if (next.next != null) {
                    sb.append(", ");
                }
            }
            return sb.append(" ]").toString();
        }

        private static class ListNode
        {
            ListNode previous;
            ListNode next;
            int key;

            public ListNode(final int key) {
                this.key = key;
            }
        }
    }

    /**
     * Result of a hit test: the row view, the tile, row and column in the grid, and the flat item
     * index.
     */
    public static class ItemPosition
    {
        public TableRowView row;
        public View cell;
        public int rowIndex;
        public int columnIndex;
        public int index;

        public void reset() {
            // -1 marks each index as unset.
            this.row = null;
            this.cell = null;
            this.rowIndex = -1;
            this.columnIndex = -1;
            this.index = -1;
        }

        public boolean isValid() {
            // Valid only after a successful hit test has filled every field; a new instance has
            // null views and so is invalid too.
            return this.row != null && this.cell != null && this.rowIndex != -1 && this.columnIndex != -1 && this.index != -1;
        }
    }
}
