/*
 * Shows one music track with a play control, seek bar, equalizer indicator, details list and menu
 * actions for folders and favorites, built on the shared open-item screen. The presenter, cast to
 * OpenTrackScreenController, drives the views through setPlayControl, setProgressRange,
 * onStateChanged and setColorIndicator, and these post their view work with runOnUiThread; seek
 * drags and flings go back to the controller. Each folder action builds its handlers per call and
 * chains an Rx lookup into an activity-result picker, with selectedId carrying the item across the
 * picker round trip. A favorite toggle updates the menu at once, but the stored value is written
 * by a delayed runnable for that item, which navigation or pause runs early.
 */
package com.gallavio.android.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.mediametadata.MediaMetadataUtils;
import messages.MessageLookup;
import app.platform.ServiceLocator;
import storage.SqlCursor;
import app.screen.ScreenNavigator;
import app.wiring.AppFactory;

import com.gallavio.android.FavoriteUtil;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.folders.ui.model.RemoveFromFolderHandler;
import com.gallavio.util.Log;
import io.reactivex.Maybe;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

    private static final String TAG_LOG = "AndroidOpenTrackScreen";

    /**
     * Returned by getPreviewView; ColorIndicatorTask tints a layer of this view's background.
     */
    private ImageView previewImage2;
    /**
     * Its tag keeps the last type passed to updatePlayControlIcon, so onWindowFocusChanged can
     * apply it again.
     */
    private ImageView equalizerIcon;

    /**
     * The single info row added by showDetailValue, kept so that the next message replaces it
     * instead of stacking a second row.
     */
    private View detailView;

    private SeekBar seekBar;

    /**
     * Item id carried from a folder action to its picker result; saved in onSaveInstanceState and
     * read back in onCreate, so it survives recreation while the picker is open.
     */
    private Long selectedId;

    /**
     * Keyed by item id. An entry means a favorite write is still waiting; while it exists,
     * refreshFavoriteState ignores the stored value and schedulePendingAction does not post again.
     */
    private Map<Long, Runnable> pendingActions;
    /**
     * Last toggled favorite value for each item with a waiting write, consumed by
     * clearPendingAction.
     */
    private Map<Long, Boolean> pendingStates;
    private Handler handler;

    /**
     * Registered as field initializers, so both launchers exist before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> addToFolderLauncher =
            registerForActivityResult(new FolderPickerContract(), this::addToFolderSelected);
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> moveToFolderLauncher =
            registerForActivityResult(new FolderPickerContract(), this::moveToFolderSelected);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingActions = new HashMap<>();
        pendingStates = new HashMap<>();
        handler = new Handler();
        setLoopEnabled(true);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Restores the id written by onSaveInstanceState, for a picker result delivered after
        // recreation.
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selectedId");
        }
    }

    @Override
    protected boolean isAutoOpenEnabled() {
        return false;
    }

    /**
     * Initialize UI elements, setting up the layout
     */
    @Override
    protected void initViews(Configuration configuration) {
        Log.d(TAG_LOG, () -> logInitializing());

        setContentView(R.layout.actopentrack);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
        }

        // Most of these fields are inherited from the base screen, which reads them after this
        // method has assigned them.
        previewImage2    = (ImageView)    findViewById(R.id.opentrack_imgpreview);
        progressBar      = (ProgressBar)  findViewById(R.id.opentrack_bar_progress);
        equalizerIcon    = (ImageView)    findViewById(R.id.opentrack_imgequalizer);
        nameLabel        = (TextView)     findViewById(R.id.opentrack_lblname);
        itemDetailsLayout= (ViewGroup)    findViewById(R.id.opentrack_layitemdetails);
        previousButton   = (ImageButton)  findViewById(R.id.opentrack_btnprevious);
        nextButton       = (ImageButton)  findViewById(R.id.opentrack_btnnext);
        infoPanel        = (RelativeLayout)findViewById(R.id.opentrack_layinfopanel);
        playLayout       = (RelativeLayout)findViewById(R.id.opentrack_layplay);
        playButton       = (ImageView)     findViewById(R.id.opentrack_btnplay);
        unplayableLabel  = (TextView)     findViewById(R.id.opentrack_lblunplayable);

        infoPanel.setVisibility(View.VISIBLE);

        seekBar         = (SeekBar)       findViewById(R.id.music_track_seek_bar);
    }

    /**
     * Forwards the click to the callback from the most recent setPlayControl call that supplied
     * one; the view is not used.
     */
    private static void onPlayControlClick(final OpenItemScreen.Callback callback, View view) {
        Log.i(TAG_LOG, () -> logPlayControlClick());
        callback.onComplete();
    }

    /**
     * Resolves the drawable shown on the play control button for the given icon type.
     */
    protected int getPlayControlIconRes(final int iconType) {
        if (iconType == 4 || iconType == 5) {
            return 2131232428;
        } else if (iconType == 7) {
            return 2131232430;
        }

        return 2131232429;
    }

    private void showPlayControl(final int iconType, final OpenItemScreen.Callback callback) {
        // The listener is replaced on every call. Only onStopTrackingTouch acts, so a drag makes
        // one seek, to the position where it is released, in the same units as the duration given
        // to setProgressRange.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getPlaybackController().seekTo(seekBar.getProgress());
            }
        });

        Log.i(TAG_LOG, () -> logShowingPlayControl(iconType));

        // A null callback leaves the previous click listener on the button.
        if (callback != null) {
            playButton.setOnClickListener(view -> onPlayControlClick(callback, view));
        }
        // The tag holds the last type applied. When it matches, the image and equalizer are left
        // as they are; for example, two calls with type 7 change the image only once.
        if (playButton.getTag() != Integer.valueOf(iconType)) {
            playButton.setImageResource(getPlayControlIconRes(iconType));
            playButton.setTag(iconType);

            updatePlayControlIcon(iconType);
            // Type 5 leaves any animation already running on the button in place; every other type
            // stops it.
            if (iconType != 5) {
                playButton.clearAnimation();
            }
            Log.i(TAG_LOG, () -> logSetImageResource());
        } else {
            Log.i(TAG_LOG, () -> logImageUnchanged());
        }
    }

    private static String logShowingPlayControl(int iconType) {
        return "Showing play control icontype = " + iconType;
    }

    private static String logSetImageResource() {
        return "Set image resource";
    }

    private static String logImageUnchanged() {
        return "No need to change image resource";
    }

    /**
     * Reloads the current item from the query result and refreshes it,
     * closing the screen when there is nothing left to show.
     */
    @Override
    public void reloadFromQuery() {

        // The playback index is the row to reopen, and the query is made for the presenter's
        // current item id.
        int position = presenter.getPlayback().getPosition().getIndex();
        final Long localId = presenter.getItemId();

        SqlCursor queryResultCache =
                (SqlCursor) queryResultProvider.query(localId).open(this.getApplicationContext());
        // Positions the cursor only when it has not been moved yet and the index is within bounds.
        // An index equal to the row count steps back to the last row; for example, with 3 rows and
        // index 3 the cursor moves to row 2.
        if((queryResultCache.getCursor().isBeforeFirst()) && (position <= queryResultCache.getCursor().getCount()))
        {
            if(position == queryResultCache.getCursor().getCount()){
                queryResultCache.getCursor().moveToPosition(position-1);
            }else{
                queryResultCache.getCursor().moveToPosition(position);
            }
        }
        Cursor cursor = queryResultCache.getCursor();
        // An empty result closes the cursor and then the screen, because there is no item left to
        // show.
        if(cursor  == null || cursor.getCount() == 0){
            if (cursor != null) {
                cursor.close();
            }
            close();
            return;
        }

        int newPos = cursor.getPosition();
        // The presenter takes the whole result, and refreshItem is posted so that the refresh runs
        // on the UI thread.
        presenter.setPlayback(queryResultCache);
        runOnUiThread(() -> refreshItem());
    }
    private void refreshItem(){
        presenter.refreshNow();

    }

    private void showInfoMessage(String message) {
        showDetailValue(message);
    }

    @Override
    public void onStateChanged(final OpenItemScreen.OpenItemState state) {
        super.onStateChanged(state);

        // States not listed leave this null, and showDetailValue then removes the info row without
        // adding one.
        String infoMessage = null;
        switch(state) {
            // Loading
            case UPLOADING:
                infoMessage = getString(R.string.open_item_infobar_uploading);
                break;
            case VALIDATING:
                infoMessage = getString(R.string.open_item_infobar_validating);
                break;
            case SAVING:
                infoMessage = getString(R.string.open_item_infobar_saving);
                break;
            // Info messages
            case NEED_WIFI_TO_UPLOAD:
                infoMessage = getString(R.string.open_item_infobar_notuploaded_pendingwifi);
                break;
            case NEED_NETWORK_TO_UPLOAD:
                infoMessage = getString(R.string.open_item_infobar_notuploaded_pendingnetwork);
                break;
            case NEED_NETWORK_TO_DOWNLOAD:
                infoMessage = getString(R.string.open_item_infobar_notdownloaded_pendingnetwork);
                break;
            case NOT_ENOUGH_SPACE:
                infoMessage = getString(R.string.open_item_infobar_quota_exceeded);
                break;
            case NOT_ENOUGH_SPACE_SUBS_ENABLED:
                infoMessage = getString(R.string.open_item_infobar_quota_exceeded_subscriptions_enabled);
                break;
            case REMOTE_ITEM:
                infoMessage = getString(R.string.open_item_infobar_not_saved_on_device);
                break;
            case ITEMOVERMAXSIZE:
                infoMessage = getString(R.string.open_item_infobar_oversize);
                break;
        }

        final String infoMessage2 = infoMessage;
        runOnUiThread(() -> showInfoMessage(infoMessage2));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with restartRefresh in onResume.
        getPlaybackController().stopRefresh();
    }

    /**
     * Refreshes the item shown according to the new offset
     */
    @Override
    protected boolean navigate(int navigationOffset) {
        // Read before super.navigate changes the item, so that the waiting favorite write for the
        // item being left runs now instead of after its delay.
        final long currentItemId = getPlaybackController().getPlaybackItem().getItemId();
        boolean result = super.navigate(navigationOffset);
        if (result) {
            // Rebuilds the menu so the folder and favorite items match the new item.
            invalidateOptionsMenu();
            runPendingAction(currentItemId);
        }
        return result;
    }

    /**
     * Detect fling event
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        try {
            // A gesture that drifts vertically more than swipeMaxOffPath is not treated as a
            // swipe.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                return false;
            }

            // horizontal swipe
            if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                navigate(1);
            } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                navigate(-1);
            }

        } catch (Exception e) {
            Log.e(TAG_LOG, () -> logFlingFailure(), e);
        }
        // Returns true whether or not it navigated, even after an exception, so the gesture is
        // consumed either way.
        return true;
    }

    private static String logFlingFailure() {
        return "Cannot detect fling";
    }

    @Override
    protected void requestWindowFeatures() {
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void onDetailsChanged(String name, Long size, Vector<String> detailsLabels,
            Vector<String> detailsValues, String uploadStatus, String[] tags, boolean copyrighted) {

        Log.d(TAG_LOG, () -> logSetDetails(name));

         // Cannot update the details if the screen is not ready
        if (itemDetailsLayout == null) {
            Log.w(TAG_LOG, () -> logDetailsNotReady());
            return;
        }

        // Set the "name" of the item
        nameLabel.setText(name);

        // Remove all the details views
        itemDetailsLayout.removeViews(0, itemDetailsLayout.getChildCount());

        // Number of details to show
        int numDetails = detailsLabels.size();

        // Retrieve a reference to the inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        // Add all the details
        boolean shadDividerFirstLine = true;
        // Labels and values are read as parallel lists by index. A null or blank value skips the
        // whole row, including its label.
        for (int i = 0; i < numDetails; ++i) {
            String keyValue = detailsLabels.elementAt(i);
            String detailValue = detailsValues.elementAt(i);

            if (detailValue == null) continue;
            if (detailValue.trim().length() == 0) continue;

            // Create the details view and fill it with details
            Log.v(TAG_LOG, () -> logSettingValue(keyValue, detailValue));
            View detailView = inflater.inflate(R.layout.vwopentrackdetail, null);
            View shadDivider = detailView.findViewById(R.id.opentrackdetail_shadivider);
            TextView domainNameView = (TextView) detailView.findViewById(R.id.opentrackdetail_lblLabel);
            TextView domainHealthView = (TextView) detailView.findViewById(R.id.opentrackdetail_lblValue);

            // The divider is hidden on the first row actually added, which is not always index 0
            // when earlier values were skipped.
            if (shadDividerFirstLine) {
                shadDivider.setVisibility(View.GONE);
                shadDividerFirstLine = false;
            }     

            domainNameView.setText(keyValue);
            domainNameView.setTextColor(getResources().getColor(R.color.custom_music_text_key_color));
            domainHealthView.setText(detailValue);
            domainHealthView.setTextColor(getResources().getColor(R.color.custom_music_text_value_color));
            

            // ...and add the detail itself
            itemDetailsLayout.addView(detailView);
        }

        // ...if copyrighted, add the copyright details
        if (copyrighted) {
            View copyrightView = OpenItemDetailView.createDetailView(
               this,
               stringsProvider.getString("open_item_copyrighted_label"),
               stringsProvider.getString("open_item_copyrighted_value"));

            itemDetailsLayout.addView(copyrightView);
        }
    }

    @Override
    public void setColorIndicator(final int color) {
        Log.d(TAG_LOG, () -> logPasteColor(color));

        // The tint is applied on the UI thread by ColorIndicatorTask.
        runOnUiThread(new ColorIndicatorTask(this, color));
    }

    @Override
    public void setPlayControl(final OpenItemScreen.Callback callback, final int iconType) {
        Log.d(TAG_LOG, () -> logPlayControlType(iconType));

        // The end log is written right after posting, before showPlayControl has run.
        runOnUiThread(() -> showPlayControl(iconType, callback));

        Log.d(TAG_LOG, () -> logPlayControlEnd());
    }

    @Override
    public void setProgressRange(final int position, final int duration) {
        // A duration of zero or less hides the seek bar instead of showing an empty range.
        if (duration <= 0) {
            Log.i(TAG_LOG, () -> logHideSeekBar());
            seekBar.setVisibility(View.GONE);
        } else {
            if (seekBar.getVisibility() == View.GONE) {
                seekBar.setVisibility(View.VISIBLE);
            }

            // The maximum is set before the progress because the seek bar clamps progress to its
            // current maximum; for example, position 90 with duration 200 shows the bar at 45%.
            seekBar.setMax(duration);
            seekBar.setProgress(position);
        }
    }

    @Override
    protected GallavioSubsamplingScaleImageView getPreviewImage() {
        // This screen has no zoomable image; its preview is the ImageView returned by
        // getPreviewView.
        return null;
    }

    @Override
    protected View getPreviewView() {
        return previewImage2;
    }

    private static String logPasteColor(int progress) {
        return "Pasting color " + progress;
    }

    private static String logPlayControlType(int iconType) {
        return "showPlayControl iconType=" + iconType;
    }

    private static String logHideSeekBar() {
        return "duration is less or equal to zero, hiding track seek bar";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_fragment_add_to_folders:
                addToFolder();
                return true;
            case R.id.menuid_fragment_move_to_folder:
                moveToFolder();
                return true;
            case R.id.menuid_fragment_remove_from_folder:
                removeFromFolder();
                return true;
            case R.id.menuid_non_favorites:
            // Both favorite items call the same toggle, which takes its new value from the
            // controller's flag, not from which item was tapped.
            case R.id.menuid_favorites: {
                toggleFavorite();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void moveToFolder() {
        // Here selectedId holds the item's guid parsed as a long, while addToFolder stores the
        // local item id.
        selectedId = currentTrackId();

        MessageLookup messages                  = controller3.getLocalization();
        ScreenNavigator screenNavigator         = controller3.getDisplayManager();
        AddToFolderHandler addToFolderHandler =
                new AddToFolderHandler(
                        AppFactory.createAccountStore(),
                        ServiceLocator.getRefreshScheduler(),
                        messages,
                        screenNavigator
                );
        // The filtered list is not used; any emitted result opens the move picker. An error is
        // only logged, and no picker opens.
        addToFolderHandler.getFilteredItems(Collections.singletonList(selectedId), refreshablePlugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMoveToFolderResult, RxUtils.LOG_ERROR);

    }

    private void onMoveToFolderResult(List list) throws Exception {
        moveToFolderLauncher.launch( FolderPickerContract.getMoveConfiguration());
    }

    private void moveToFolderSelected(Long l) {
        // A null result means the picker closed without a choice, and nothing happens.
        if(l != null)
        {
            MessageLookup messages                      = controller3.getLocalization();
            ScreenNavigator screenNavigator             = controller3.getDisplayManager();
            AddToFolderHandler addToFolderHandler =
                    new AddToFolderHandler(
                            AppFactory.createAccountStore(),
                            ServiceLocator.getRefreshScheduler(),
                            messages,
                            screenNavigator
                    );

            // Uses the guid-based selectedId set in moveToFolder. On success the screen finishes
            // with the same removed-from-folder result as removeFromFolder.
            addToFolderHandler.performSapiCall(Collections.singletonList(selectedId), l)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::finishWithRemovedResult, RxUtils.LOG_ERROR);
        }
    }

    private void addToFolder() {
        // This local id is only the input to handleLuidAddToFolder; onAddToFolderResult replaces
        // it with the id that handler returns.
        selectedId = currentItemId();

        MessageLookup messages                  = controller3.getLocalization();
        ScreenNavigator screenNavigator         = controller3.getDisplayManager();
        AddToFolderHandler addToFolderHandler =
                new AddToFolderHandler(
                        AppFactory.createAccountStore(),
                        ServiceLocator.getRefreshScheduler(),
                        messages,
                        screenNavigator
                );

        LegacyAddToFolderHandler legacyAddToFolderHandler =
                new LegacyAddToFolderHandler(
                        addToFolderHandler,
                        screenNavigator,
                        messages
                );
        // Results are observed on the main thread because onAddToFolderResult launches an
        // activity.
        legacyAddToFolderHandler.handleLuidAddToFolder(Collections.singletonList(selectedId), refreshablePlugin)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddToFolderResult, RxUtils.LOG_ERROR);
    }

    private void onAddToFolderResult(List list) throws Exception {
        // The server's add takes the item's guid: handleLuidAddToFolder answers it for the id.
        selectedId = (Long) list.get(0);
        addToFolderLauncher.launch(FolderPickerContract.getAddConfiguration());
    }

    private void addToFolderSelected(Long l) {
        if(l != null)
        {
            MessageLookup messages                  = controller3.getLocalization();
            ScreenNavigator screenNavigator         = controller3.getDisplayManager();
            AddToFolderHandler addToFolderHandler =
                    new AddToFolderHandler(
                            AppFactory.createAccountStore(),
                            ServiceLocator.getRefreshScheduler(),
                            messages,
                            screenNavigator
                    );

            LegacyAddToFolderHandler legacyAddToFolderHandler =
                    new LegacyAddToFolderHandler(
                            addToFolderHandler,
                            screenNavigator,
                            messages
                    );

            // The screen stays open after adding. The call is given this activity, and its
            // completion value is discarded.
            legacyAddToFolderHandler.handleSapiCallWithProgress(this, Collections.singletonList(selectedId), l)
                    .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
        }
    }

    private void removeFromFolder() {
        // The item's guid is parsed as a long; a guid that is not a plain number makes parseLong
        // throw NumberFormatException.
        Long itemLuid =
                Long.parseLong(
                        MediaMetadataUtils.getGuid(
                                MediaMetadataUtils.getItemByKey(
                                        getPlaybackController().getPlaybackItem().getItemId(),
                                        refreshablePlugin.getActiveTable()
                                )
                        )
                );
        Long parentFolderId = createPreviewerOption().getParentFolderId();

        // Without a parent folder there is nothing to remove from, so only a warning is logged.
        if (parentFolderId != null) {
            MessageLookup messages = controller3.getLocalization();
            ScreenNavigator screenNavigator = controller3.getDisplayManager();
            RemoveFromFolderHandler removeFromFolderHandler =
                    new RemoveFromFolderHandler(
                            AppFactory.createAccountStore(),
                            ServiceLocator.getRefreshScheduler(),
                            messages,
                            screenNavigator
                    );

            removeFromFolderHandler.handleRemoveFromFolder(Collections.singletonList(itemLuid), parentFolderId)
                    .subscribe(this::finishWithRemovedResult, RxUtils.LOG_ERROR);
        } else {
            Log.w(TAG_LOG, AndroidOpenTrackScreen::logMissingParentFolder);
        }
    }

    private void finishWithRemovedResult() {
        // RESULT_OK with this extra tells the screen that started this one that the item left its
        // folder.
        setResult(RESULT_OK, new Intent().putExtra("REMOVED_FROM_FOLDER", "REMOVED_FROM_FOLDER"));
        finish();
    }

    private static String logMissingParentFolder(){
        return "Parent folder id not set!";
    }

    /**
     * Example: item 42 is not a favorite. A toggle sets the flag to true, shows the favorite state
     * and stores {42: true}, and the write runs after 3 s. A second toggle within those 3 s stores
     * {42: false} but schedules nothing new, so the first runnable writes false.
     */
    private void toggleFavorite() {
        // The controller flag flips and the menu follows at once. The stored favorite is written
        // later by the scheduled action, using the item's last toggled value.
        getPlaybackController().togglePending();
        setFavoriteState(getPlaybackController().isPendingPlay());
        pendingStates.put(getPlaybackController().getPlaybackItem().getItemId(),
                getPlaybackController().isPendingPlay());
        schedulePendingAction(getPlaybackController().getPlaybackItem().getItemId());
    }

    /**
     * Only one runnable is posted per item, delayed 3000 ms; later toggles within that delay
     * change only pendingStates.
     */
    private void schedulePendingAction(long itemId) {
        if(!pendingActions.containsKey(itemId)) {
            pendingActions.put(itemId, () -> clearPendingAction(itemId));
            handler.postDelayed(pendingActions.get(itemId), 3000);
        }
    }

    private static String logWindowFocusChanged(boolean focused) {
        return "onWindowFocusChanged " + focused;
    }

    private static String logEqualizerRestore(Integer iconType) {
        return "Restoring equalizer icon of type " + iconType;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG_LOG, () -> logWindowFocusChanged(hasFocus));
        super.onWindowFocusChanged(hasFocus);

        // Applies the remembered equalizer type again, which restarts the frame animation or the
        // spinner for that type.
        Integer iconType = (Integer) equalizerIcon.getTag();
        if(iconType != null) {
            Log.i(TAG_LOG, () -> logEqualizerRestore(iconType));
            updatePlayControlIcon(iconType);
        }
    }
    private static String logEqualizerIcon(int iconType) {
        return "setEqualizerIcon " + iconType;
    }

    /**
     * Shows the equalizer icon for the given type: animated for 4 and 7,
     * paused for 6, spinning for 5 and hidden for any other type.
     */
    private void updatePlayControlIcon(int iconType) {
        Log.d(TAG_LOG, () -> logEqualizerIcon(iconType));

        // The tag is set before the switch, so even a hidden type is remembered for
        // onWindowFocusChanged.
        equalizerIcon.setTag(iconType);

        switch (iconType) {
            case 4:
            case 7:
                equalizerIcon.clearAnimation();
                equalizerIcon.setBackgroundResource(
                        android.R.color.transparent);
                equalizerIcon.setImageResource(R.drawable.equalizer_animation);
                AnimationDrawable equalizerAnimation = (AnimationDrawable)equalizerIcon.getDrawable();
                equalizerAnimation.start();
                equalizerIcon.setVisibility(View.VISIBLE);
                break;
            case 6:
                equalizerIcon.clearAnimation();
                equalizerIcon.setBackgroundResource(
                        android.R.color.transparent);
                equalizerIcon.setImageResource(R.drawable.equalizer_animation);
                equalizerAnimation = (AnimationDrawable)equalizerIcon.getDrawable();
                equalizerAnimation.stop();
                equalizerIcon.setVisibility(View.VISIBLE);
                
                break;
            case 5:
                equalizerIcon.setBackgroundResource(
                    android.R.color.transparent);
                equalizerIcon.setImageResource(R.drawable.common_spinner_white_76);
                // Reuses an animation already attached to the icon and loads the spinning
                // animation only when there is none.
                Animation disappearAnim = equalizerIcon.getAnimation();
                if (disappearAnim == null) {
                    disappearAnim = AnimationUtils
                        .loadAnimation(this, R.anim.spinning);
                }
                equalizerIcon.setAnimation(disappearAnim);
                equalizerIcon.startAnimation(disappearAnim);
                equalizerIcon.setVisibility(View.VISIBLE);
                break;
            default:
                equalizerIcon.clearAnimation();
                equalizerIcon.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bundle.putLong takes a primitive, so a null id is simply not saved.
        if(selectedId != null) {
            outState.putLong("selectedId", selectedId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the new one.
        setIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        MenuItem showInfoMenu = menu.findItem(R.id.menuid_fragment_info);
        if (showInfoMenu != null) {
            menu.findItem(R.id.menuid_fragment_info).setVisible(false);
        }
        MenuItem shareMenu = menu.findItem(R.id.menuid_share);
        if (shareMenu != null) {
            menu.findItem(R.id.menuid_share).setVisible(false);
        }

        // Checked each time the menu is prepared, so folder items follow the server's current
        // capabilities.
        boolean foldersSupported = AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.FOLDERS);

            // In a folder view the remove and move items are offered, remove only if the previewer
            // option allows it; otherwise only add is offered.
            if (createPreviewerOption().getShowFolderOptions()) {
                MenuItem removeFromFolders  =  menu.findItem(R.id.menuid_fragment_remove_from_folder);
                if (removeFromFolders != null) {
                    removeFromFolders.setVisible(foldersSupported && createPreviewerOption().showRemoveFromFolderOption());
                }
                MenuItem moveToFolders  =  menu.findItem(R.id.menuid_fragment_move_to_folder);
                if(moveToFolders != null) {
                    moveToFolders.setVisible(foldersSupported);
                }
            } else {
                MenuItem addFolders = menu.findItem(R.id.menuid_fragment_add_to_folders);
                if (addFolders != null) {
                    addFolders.setVisible(foldersSupported);
                }
            }

            // Runs on every menu preparation, including the one triggered by invalidateOptionsMenu
            // in navigate.
            refreshFavoriteState();

        return res;
    }

    private void refreshFavoriteState() {
        long itemId = getPlaybackController().getPlaybackItem().getItemId();
        // While a write is waiting, the stored value is older than the user's toggle, so it is not
        // read.
        if(!pendingActions.containsKey(itemId)) {
            boolean favorite = MediaMetadataUtils.isFavorite(
                    MediaMetadataUtils.getItemByKey(itemId, refreshablePlugin.getActiveTable()));

            // Makes the controller's flag match the stored value; for example, stored true with
            // flag false toggles the flag once.
            if (favorite != getPlaybackController().isPendingPlay()) {
                getPlaybackController().togglePending();
            }
            setFavoriteState(favorite);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Playback playback =
                refreshablePlugin.getItemPlayer().getPlayback();
        if (playback != null && playback.getMode() == Playback.PlaybackMode.PENDING) {
            controller3.getDisplayManager().showScreenForItem(
                    Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                    refreshablePlugin);
        }
        // Maybe.fromCallable completes empty when the callable returns null, so restartRefresh is
        // skipped when there is no presenter.
        Maybe.fromCallable(this::getPlaybackController).subscribe(OpenTrackScreenController::restartRefresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ItemLocation playbackItem = getPlaybackController().getPlaybackItem();
        // Guarded because runPendingAction takes a primitive long, and unboxing a null id would
        // throw. Only the current item is flushed here; items already left were flushed by
        // navigate.
        if (playbackItem.getItemId() != null) {
            runPendingAction(playbackItem.getItemId());
        }
    }

    private void runPendingAction(long itemId) {
        if(pendingActions.containsKey(itemId)) {
            // Cancels the delayed post and posts the same runnable to run on the next pass of the
            // main looper.
            handler.removeCallbacks(pendingActions.get(itemId));
            handler.post(pendingActions.get(itemId));
        }
    }

    private void clearPendingAction(long itemId) {
        // Stores the item's last toggled value as the favorite, then drops the entry so
        // refreshFavoriteState reads the stored value again.
        FavoriteUtil.setFavorite(itemId, refreshablePlugin, pendingStates.remove(itemId));
        pendingActions.remove(itemId);
    }

    private void setFavoriteState(boolean favorite) {
        // Does nothing until the options menu exists; refreshFavoriteState sets the state again
        // when the menu is prepared.
        if (optionsMenu != null) {
            FavoriteUtil.updateFavoriteMenu(this,
                    favorite,
                    FavoriteUtil.findFavoriteMenuItem(
                            optionsMenu,
                            false
                    ),
                    FavoriteUtil.findNonFavoriteMenuItem(
                            optionsMenu,
                            false
                    )
            );
        }
    }

    private OpenTrackScreenController getPlaybackController() {
        // The presenter is assumed to be an OpenTrackScreenController; any other type throws
        // ClassCastException here.
        return (OpenTrackScreenController)presenter;
    }

    private void showDetailValue(String message) {
        // The previous info row is removed first, so at most one is shown; a null message only
        // removes it.
        removeDetailView();
        if (message == null) {
            return;
        }
        addDetailView();
        TextView detailLabel = detailView.findViewById(R.id.opentrackdetail_lblValue);
        detailLabel.setText(message);
    }

    private void removeDetailView() {
        if(detailView != null) {
            itemDetailsLayout.removeView(detailView);
        }
    }

    private void addDetailView() {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        detailView = inflater.inflate(R.layout.vwopentrackdetail, null);

        itemDetailsLayout.addView(detailView);

        TextView domainNameView = (TextView) detailView.findViewById(R.id.opentrackdetail_lblLabel);
        domainNameView.setTextColor(getResources().getColor(R.color.custom_music_text_key_color));
        // The label comes from the source manager, and the value starts empty until
        // showDetailValue fills it.
        domainNameView.setText(Controller.getInstance().getSourceManager().getString("open_item_info"));

        TextView domainHealthView = (TextView) detailView.findViewById(R.id.opentrackdetail_lblValue);
        domainHealthView.setText("");
        domainHealthView.setTextColor(getResources().getColor(R.color.custom_music_text_value_color));
    }

    private Long currentItemId() {
        // Local item id, as used by handleLuidAddToFolder.
        return getPlaybackController().getPlaybackItem().getItemId();
    }

    private Long currentTrackId() {
        // The item's guid parsed as a long, the id used by the move call.
        return Long.parseLong(MediaMetadataUtils.getGuid(MediaMetadataUtils
                .getItemByKey(getPlaybackController().getPlaybackItem().getItemId(), refreshablePlugin.getActiveTable())));
    }

    private static String logDetailsNotReady(){
        return "Cannot set details: screen not initialized";
    }
    private static String logSetDetails(String name) {
        return "setDetailsInternal " + name;
    }
    private static String logPlayControlClick() {
        return "Click on playcontrol button!";
    }
    private static String logPlayControlEnd() {
        return "showPlayControl end";
    }
    private static String logInitializing(){
        return "Initializing UI";
    }
    private static String logSettingValue(String keyValue, String detailValue) {
        return "Setting " + keyValue + " to \"" + detailValue + "\"";
    }
}
