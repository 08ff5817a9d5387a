/*
 * A modal dialog that downloads one or more media items, showing the first item's title, artist
 * and artwork and a single progress bar for the whole batch. Creating the content view builds one
 * transfer observer per item, each using this controller as its display, then starts a background
 * thread that asks the action service to download every item from the set device. State-change
 * notifications either record a completed item or dismiss the dialog, and progress reports are
 * scaled into overall progress. Dismissal detaches the observers, interrupts the thread if it is
 * still running, cancels each item's transfers and clears the list.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.res.BasePlayer;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StyleIds;

import app.media4.TransferManager;

import actions.ActionService;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemDownloadViewController extends ViewController implements View.OnClickListener, MediaTransferObserver.Display {

    /**
     * Zero means no message is set, and the layout's message text is left as inflated.
     */
    private int messageResource;
    private TextView titleText;
    private TextView subtitleText;
    private MediaTransferProgressView progressView;
    private ImageView artworkView;
    private ImageView placeholderView;
    private ImageButton closeButton;
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * Holds one observer per item, in the same order as items; it is null before the content view
     * is created and after cleanup.
     */
    private ItemTransferObserver[] observers;
    /**
     * Set to 1/count so that each item fills an equal share of the bar; for example, 4 items give
     * 0.25.
     */
    private float progressScale;
    /**
     * Mirrors completedItems.size() and is added to the current transfer's fraction in
     * setTransferProgress.
     */
    private int completedCount;
    /**
     * A set, so a repeated completion for the same target item is counted once.
     */
    private Set<MediaItem> completedItems = new HashSet<MediaItem>();
    private Device device;
    /**
     * Cleared by the thread itself when the download call returns, and by willDismiss.
     */
    private Thread downloadThread;

    private class ItemTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String notification, Object obj, Object userData) {
            // Only state changes are handled here, and every notification is still passed to the
            // superclass afterwards.
            if (notification.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) userData;
                MediaItem item = transfer.getMediaItem();
                // Matching is by global persistent ID, so transfers for other items are ignored;
                // once willDismiss clears items, nothing matches.
                if (containsItem(item)) {
                    int newState = transfer.getState();
                    switch (newState) {
                        // It is the target item, not the matched source item, that goes into
                        // completedItems and so is what getCompletedItems returns.
                        case 4: {
                            // mark item as completed
                            markItemCompleted(transfer.getTargetItem());
                            break;
                        }

                        // States 5 and 6 both close with result 0, the same as the close button;
                        // the dismissal is posted to the UI thread instead of running on the
                        // notifying thread.
                        case 5: {
                            dismissOnUiThread(0);
                            break;
                        }

                        case 6: {
                            dismissOnUiThread(0);
                            break;
                        }
                    }
                }
            }

            super.handleNotification(notification, obj, userData);
        }
    }

//--------------------------------------------------------------------------------------------------
// Public Interface
//--------------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public MediaItemDownloadViewController() {
        super();

        setModalWidth(0.85f, 1);
        setModalWidth(0.55f, 2);
    }

    /**
     * Sets the array of MediaItems to download
     *
     * @param items the array of {@link com.altarel.IMP.medialibrary.MediaItem} items
     */
    public void setItems(ArrayList<MediaItem> items) {
        // Copies the list so that later changes to the caller's list do not affect the download or
        // the ID matching.
        this.items = new ArrayList<MediaItem>(items);
    }

    /**
     * Sets the message to display while downloading
     *
     * @param messageResource Resource ID of the message to display
     */
    public void setMessageResource(int messageResource) {
        this.messageResource = messageResource;
    }

    /**
     * Sets the single item to download
     *
     * @param item a {@link com.altarel.IMP.medialibrary.MediaItem} item
     */
    public void setItem(MediaItem item) {
        // Replaces any earlier list with a one-element list.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(item);
        setItems(items);
    }

    /**
     * Gets a list of the items that completed downloading
     *
     * @return a list of {@link com.altarel.IMP.medialibrary.MediaItem} items
     */
    public ArrayList<MediaItem> getCompletedItems() {
        // Returns a fresh copy whose order follows the HashSet, not the order of items.
        return new ArrayList<MediaItem>(completedItems);
    }

    @Override
    public int getModalTheme() {
        return StyleIds.downloadDialogTheme;
    }

//--------------------------------------------------------------------------------------------------
// ViewController Override
//--------------------------------------------------------------------------------------------------

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.mediaItemDownload, container, false);

        if (messageResource != 0) {
            ((TextView)v.findViewById(ResourceIds.messageText)).setText(messageResource);
        }

        artworkView = (ImageView) v.findViewById(ResourceIds.artworkImage);
        placeholderView = (ImageView) v.findViewById(ResourceIds.placeholderImage);
        titleText = (TextView) v.findViewById(ResourceIds.titleText);
        subtitleText = (TextView) v.findViewById(ResourceIds.subtitleText);
        progressView = (MediaTransferProgressView)v.findViewById(ResourceIds.transferProgress);
        closeButton = (ImageButton)v.findViewById(ResourceIds.closeButton);
        closeButton.setOnClickListener(this);

        // Only the first item is displayed; showModal's empty check keeps this get(0) from
        // failing.
        MediaItem item = items.get(0);

        bindItem(item, v.getContext());

        int count = items.size();
        observers = new ItemTransferObserver[count];
        progressScale = 1.0f / (float)count;

        int i = 0;
        for (MediaItem next : items) {
            ItemTransferObserver obs = new ItemTransferObserver();
            obs.setMediaEntity(next);
            obs.setDisplay(this);
            observers[i++] = obs;
        }

        // The download runs off the UI thread, and the Selection is built under the controller's
        // lock because willDismiss clears items under the same lock. The device is whatever
        // setDevice stored before this point, possibly null.
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Selection sel;
                synchronized (MediaItemDownloadViewController.this) {
                    sel = new Selection(items);
                }
                ActionService.getInstance().download(sel, device, null);
                downloadThread = null;
            }
        });
        downloadThread.start();

        return v;
    }

    @Override
    public void showModal(PresentationCompletionHandler completionHandler) {
        // Rejecting an empty list keeps the get(0) call and the 1/count scale in
        // onCreateContentView from failing.
        if (items.isEmpty()) {
            throw new RuntimeException("MediaItemDownloadViewController: no items to download!");
        }
        super.showModal(completionHandler);
    }

    @Override
    public void willDismiss(int result) {
        // Cleanup comes first, so the observers stop reaching this display and the progress view
        // before the transfers are cancelled below.
        doCleanUp();

        // Takes a local copy because the download thread also writes this field.
        Thread thread = downloadThread;
        if (thread != null) {
            thread.interrupt();
            downloadThread = null;
        }

        // Cancels every transfer the transfer manager reports for each item, then clears items
        // under the lock so containsItem stops matching late notifications.
        if (!items.isEmpty()) {
            // cancel the transfers of all items
            for (MediaItem item : items) {
                for (Transfer transfer : TransferManager.getInstance().getTransfersFor(item)) {
                    transfer.cancel();
                }
            }

            synchronized (this) {
                items.clear();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismiss(0);
        }
    }

    /**
     * Sets the item's download operation device.
     *
     * @param device the {@link Device} to download from
     */
    public void setDevice(Device device) {
        this.device = device;
    }

//--------------------------------------------------------------------------------------------------
// MediaTransferObserver.Display Implementation
//--------------------------------------------------------------------------------------------------

    @Override
    public void setTransferStatusText(String text) {
    }

    @Override
    public void setTransferPercentText(String text) {
    }

    @Override
    public void setTransferInfoText(String text) {
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        // getProgressView returns null after doCleanUp, so these display calls do nothing once the
        // dialog is dismissed.
        MediaTransferProgressView view = getProgressView();
        if (view != null) {
            view.setTransferProgressBarColor(color);
        }
    }

    @Override
    public void setTransferProgress(float progress, boolean animated) {
        MediaTransferProgressView view = getProgressView();
        if (view != null) {
            // Adds finished items to the current fraction and then scales the sum; with 2 of 4
            // items done and the current one at 0.5, the bar gets (2 + 0.5) * 0.25 = 0.625.
            float p = (float)completedCount + progress;
            view.setTransferProgress(p * progressScale, animated);
        }
    }

    @Override
    public void setProgressBarVisible(boolean visible, boolean animated) {
    }

    @Override
    public int getTransferDisplayOptions() {
        // Falls back to 0 options once the progress view has been released.
        MediaTransferProgressView view = getProgressView();
        if (view != null) {
            return view.getTransferDisplayOptions();
        } else {
            return 0;
        }
    }

    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers) {
        // Every transfer is kept; none is filtered out.
        return transfers;
    }

//--------------------------------------------------------------------------------------------------
// Private
//--------------------------------------------------------------------------------------------------

    private void bindItem(MediaItem item, Context context) {
        // A null title or artist leaves that text as it was inflated.
        String s = item.getTitle();
        if (s != null) {
            titleText.setText(s);
        }

        s = item.getArtist();
        if (s != null) {
            subtitleText.setText(s);
        }

        URL artworkURL = item.getArtworkURL();
        Bitmap placeholder = PlaceholderFactory.getPlaceholderImage();

        // Exactly one of the two image views is made visible: the artwork view when a URL exists,
        // otherwise the placeholder view. Both get the same placeholder bitmap and background
        // color.
        if (artworkURL != null) {
            artworkView.setContentMode(2);
            artworkView.setImageURL(artworkURL);
            artworkView.setPlaceholderImage(placeholder);
            artworkView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), BasePlayer.artworkBackground, context.getTheme()));
            artworkView.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setContentMode(2);
            placeholderView.setPlaceholderImage(placeholder);
            placeholderView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), BasePlayer.artworkBackground, context.getTheme()));
            placeholderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronized on the same lock that guards clearing items and building the Selection, because
     * notifications call this from outside the UI flow.
     */
    private synchronized boolean containsItem(MediaEntity item) {
        if (items.isEmpty() || item == null) {
            return false;
        }

        String gid = item.getGlobalPersistentID();

        for (MediaItem i : items) {
            String id = i.getGlobalPersistentID();
            // Items with a null ID never match, and an entity with a null ID matches nothing.
            if (id != null && id.equals(gid)) {
                return true;
            }
        }

        return false;
    }

    private MediaTransferProgressView getProgressView() {
        return progressView;
    }

    /**
     * Both fields are nulled, so a second call does nothing.
     */
    private void doCleanUp() {
        if (observers != null) {
            for (ItemTransferObserver obs : observers) {
                obs.setMediaEntity(null);
                obs.setDisplay(null);
            }
            observers = null;
        }

        if (progressView != null) {
            progressView.setMediaEntity(null);
            progressView = null;
        }
    }

    private void dismissOnUiThread(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss(result);
            }
        });
    }

    /**
     * Completion is judged by size alone; for example, with 3 items, the third distinct target
     * item makes completedCount 3, equal to items.size(), and the dialog closes with result 1.
     */
    private synchronized void markItemCompleted(MediaItem item) {
        completedItems.add(item);
        completedCount = completedItems.size();

        if (completedCount == items.size()) {
            dismissOnUiThread(1);
        }
    }
}
