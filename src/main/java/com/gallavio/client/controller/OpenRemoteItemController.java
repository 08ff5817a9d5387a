package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * Controller which can open a remote version of an item
 */

public abstract class OpenRemoteItemController extends OpenItemScreenController {

    private static final String TAG_LOG = "OpenItemWithRemoteVersionScreenController";

    /**
     * Set while a remote start is preparing in the background. handlePlayRequest clears it to
     * cancel that start before playback begins.
     */
    protected Boolean remoteStartPending = false;

    private final Object remoteStartLock = new Object();


    /**
     * Local items play at once. Remote items need a remote version and a connection; without a
     * remote version the item can't be played, which the user is told. Returns true only when
     * remote playback was started or the playback screen was opened.
     */
    public boolean tryOpenItem() {
        Log.debug(TAG_LOG, this::getPlayingMessage);
        if(getPlaybackItem().getLocations().hasLocal()) {
            boolean started = player.load(screen);
            player.setListener(getLabelSource());
            return started;
        }

        if(!getPlaybackItem().hasRemoteItem()) {
            // Nothing on the device opens it (its type is not one played by default, and no app
            // views it): the user is told.
            Log.error(TAG_LOG, this::getCannotOpenMessage);
            showUnplayableMessage();
            return false;
        } else if (PromotionPolicy.isPromotionActive()) {
            String message = strings.getString("no_roaming_toast");
            dialogs.showToast(message);
        } else if (!dialogs.isConnectedOrShowMessage(screen, strings.getString("no_connection_toast"))) {
            attachScreen();
            return false;
        } else {
            // Both branches count as opened. Supported items are prepared off this thread, and the
            // rest go to the playback screen.
            if (isItemSupported()) {
                startRemotePlayback();
            } else {
                openPlaybackScreen();
            }
            return true;
        }

        return false;
    }

    private String getCannotOpenMessage() {
        return "Cannot open file " + getPlaybackItem();
    }

    private String getPlayingMessage() {
        return "Playing " + getPlaybackItem().toString();
    }

    protected void openPlaybackScreen(){
        saveItems(true, true);
    }


    /**
     * A play press while the player is loading cancels the pending remote start instead of
     * starting another one. That case reports success.
     */
    private boolean handlePlayRequest() {
        Log.debug(TAG_LOG, OpenRemoteItemController::getPlayPauseLabel);
        if (player.isLoading()) {
            synchronized (remoteStartLock) {
                //Cancel the remote play since the user has pressed the play button while it was pending
                remoteStartPending = false;
                player.cancelLoading();
                return true;
            }
        } else {
            return tryOpenItem();
        }
    }

    @Override
    public void onComplete() {
        if (!handlePlayRequest()) {
            Log.error(TAG_LOG, OpenRemoteItemController::getUnplayableMessage);
        }
    }

    /**
     * The player is marked loading and the flag is set before the thread starts, so a play press
     * during refreshUrls() can cancel.
     */
    protected void startRemotePlayback() {
        Log.debug(TAG_LOG, OpenRemoteItemController::getStartingRemoteMessage);

        synchronized (remoteStartLock) {
            player.startLoading();
            remoteStartPending = true;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                getPlaybackItem().refreshUrls();

                // Checked after refreshUrls() returns, so a cancel made while preparing keeps the
                // source unset and playback off. The flag is cleared either way.
                synchronized (remoteStartLock) {
                    if (remoteStartPending) {
                        player.setListener(getLabelSource());
                        player.load(screen);
                    } else {
                        Log.info(TAG_LOG, this::getInterruptedMessage);
                    }
                    remoteStartPending = false;
                }
            }

            private String getInterruptedMessage() {
                return "Playback was interrupted before starting";
            }
        };
        thread.start();
    }

    private static String getUnplayableMessage() {
        return "This item cannot be played";
    }

    private static String getStartingRemoteMessage() {
        return "Starting remote play";
    }

    private static String getPlayPauseLabel() {
        return "PLAY or PAUSE";
    }
}
