package com.gallavio.android.activities;

import app.family.IntentItemPlayer;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;
import app.screen.ScreenView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Base class for media players that specifies some methods used for downloading and performing
 * a playback of an item.
 *
 */
public abstract class BaseItemFragment extends SourceHolderFragment {

    private static final String TAG_LOG = "PlayableItemSourceHolderFragment";

    @Override
    protected boolean supportsFullscreen() {
        return false;
    }

    /**
     * Called when the user produces an action that led to play the item.
     */
    protected void onPlayRequested() {
        // Usually nothing to do
    }

    /**
     * Called when the item download is completed.
     */
    protected void onDownloadComplete() {
        // Usually nothing to do
    }

    @Override
    protected boolean checkConnection() {
        ScreenView activity = (ScreenView)getActivity();

        return AndroidDisplayManager.getDisplayManager(getActivity()).isConnectedOrShowMessage(
                activity, 
                AndroidLocalization.create(getActivity()).getString("no_connection_toast"));
    }

    protected void playCurrentItem() {
        // Always true here, so every completed download leads to playItem.
        boolean bDownloadPreview = true;

        long itemId = getArguments().getLong("item_id");

        downloadItem(true, bDownloadPreview, itemId);
    }
    
    protected SaveItemsHandler createItemController(Controller controller) {
        return new SaveItemsHandler(getRefreshablePlugin(), controller);
    }
    /**
     * Download the item with given itemId and plays if it it is playable.
     */
    protected void downloadItem(boolean bShowProgressDialog, boolean bDownloadPreview, long itemId) {

        // Without a connection nothing is downloaded and neither callback runs.
        if (!checkConnection()) {
            return;
        }

        Vector<Long> itemIds = new Vector<Long>();
        itemIds.addElement(itemId);
        Controller controller = AppInitializer.getInstanceCompat(getActivity()).getController();
        // Only one download per item and source is allowed. A second request only shows a message,
        // otherwise saving starts with onDownloadComplete and the play handler as callbacks.
        SaveItemsHandler saveItemController = createItemController(controller);
        if(controller.getEventBus().find(itemId, getRefreshablePlugin().getId()) != null) {
            String message = controller.getSourceManager().getString("download_already_in_progress");
            controller.getSyncManager().postToast(message);
        } else {
            // Start the download of this item
            saveItemController.saveItems(
                    itemIds, bShowProgressDialog, (ScreenView)getActivity(), this::onDownloadComplete, () -> { handlePlayResult(bDownloadPreview); }, false, false);
        }
    }

	private void handlePlayResult(boolean bDownloadPreview) {
		// onPlayRequested runs even when bDownloadPreview is false and nothing is played.
		onPlayRequested();
		if (bDownloadPreview) {
		    playItem();
		}
	}

	protected boolean shouldBlockPlayback() {
	    boolean featureEnabled = ServiceLocator.getFeatureFlags().isMobileConnected();
	    int storageMode = Controller.getInstance().getConfiguration().getBandwidthSaverStatus();
	    // Playback is blocked only on a mobile connection when the bandwidth saver status is exactly 2.
	    return featureEnabled && storageMode == 2;
    }

    /**
     * Plays the item of this fragment using a new player.
     */
    public boolean playItem() {
        Log.debug(TAG_LOG, BaseItemFragment::playPressedMessage);

        RefreshablePlugin source = getRefreshablePlugin();
        ItemPlayer player = new IntentItemPlayer(AppInitializer.getInstanceCompat(getActivity()).getController(), source, -2);

        long itemId = getArguments().getLong("item_id");
        ItemLocation itemLocation = new ItemLocation(itemId, source);

        Playback sourceArrayPlayback = new ItemLocationArrayPlayback(itemLocation);
        // The playback holds a single location, and position 0 selects it.
        sourceArrayPlayback.setPosition(sourceArrayPlayback.new ScriptPosition(0));
        player.changePlayback(sourceArrayPlayback);

        // Loadable items return the result of player.load. Playable items start unless blocked and
        // return true even when blocked. Anything else returns false.
        if (itemLocation.getLocations().hasLocal()) {
            return player.load((ScreenView)getActivity());

        } else if (itemLocation.getLocations().isPlayable()) {
            if (!shouldBlockPlayback()) {
                startPlayback(player, itemLocation);
            }
        }  else {
            Log.error(TAG_LOG, BaseItemFragment::cannotPlayMessage);
            return false;
        }
        return true;
    }

    private static String playPressedMessage() {
        return "PLAY pressed";
    }

    private static String cannotPlayMessage() {
        return "Cannot play the item";
    }

    protected abstract void startPlayback(ItemPlayer player, ItemLocation itemLocation);

    /** Starts the playback; subclasses first ask the bandwidth saver. */
    protected void checkBandwidthThenPlay(ItemPlayer player, ItemLocation itemLocation) {
        startPlayback(player, itemLocation);
    }
}
