package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import com.gallavio.zefiro.R;

import app.thumbnail.state.ThumbnailStateView;

/**
 * Shows every thumbnail state on one image. Syncing and paused both map to the single ongoing
 * state.
 */
public class FullStatesLayer extends ThumbnailStateView {

    public FullStatesLayer(Activity activity) {
        super(activity);
        setImageResource(R.drawable.all_layers);
    }

    /**
     * Sets the ongoing state; when it is set, the to-upload state is set as well.
     */
    @Override
    public void setSyncing(boolean syncing) {
        // Clearing syncing is skipped while to-download is set, so a paused item keeps its ongoing
        // state.
        if (!syncing && isToDownload()) {
            return; // ongoing is not cleared while the item is to download
        }

        // Clearing syncing leaves to-upload set; only clearStates or setToUpload(false) resets it.
        if (syncing && !isToUpload()) {
            setToUpload(true);
        }
        setOngoing(syncing);
    }

    /**
     * Sets the ongoing state; when it is set, the to-download state is set as well.
     */
    @Override
    public void setPaused(boolean paused) {
        // Mirrors setSyncing: clearing paused is skipped while to-upload is set.
        if (!paused && isToUpload()) {
            return; // ongoing is not cleared while the item is to upload
        }

        // Clearing paused leaves to-download set.
        if (paused && !isToDownload()) {
            setToDownload(true);
        }
        setOngoing(paused);
    }

    @Override
    public void clearStates() {
        setOverQuota(false);
        setToUpload(false);
        setOngoing(false);
        setToDownload(false);
        setIsFacebook(false);
        setIsDropbox(false);
        setIsInstagram(false);
        setItemOverMaxSize(false);
    }

    public boolean isToDownload() {
        return isStateActive(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return isStateActive(ThumbnailState.TO_UPLOAD);
    }

    @Override
    public void setIsDropbox(boolean isDropbox) {
        setStateValue(ThumbnailState.IS_DROPBOX, isDropbox);
    }

    @Override
    public void setIsFacebook(boolean isFacebook) {
        setStateValue(ThumbnailState.IS_FACEBOOK, isFacebook);
    }

    @Override
    public void setIsInstagram(boolean isInstagram) {
        setStateValue(ThumbnailState.IS_INSTAGRAM, isInstagram);
    }

    @Override
    public void setItemOverMaxSize(boolean overMaxSize) {
        setStateValue(ThumbnailState.IS_OVERMAXSIZE, overMaxSize);
    }

    @Override
    public void setOngoing(boolean ongoing) {
        setStateValue(ThumbnailState.ONGOING, ongoing);
    }

    @Override
    public void setOverQuota(boolean overQuota)  {
        setStateValue(ThumbnailState.OVERQUOTA, overQuota);
    }

    @Override
    public void setToDownload(boolean toDownload) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, toDownload);
    }

    @Override
    public void setToUpload(boolean toUpload) {
        setStateValue(ThumbnailState.TO_UPLOAD, toUpload);
    }
}
