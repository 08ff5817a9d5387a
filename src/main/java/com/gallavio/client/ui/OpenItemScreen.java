/*
 * Contract for the screen that shows one opened item. The presenter drives it through the title,
 * loading and progress indicators, item display, info bar and play controls, and OpenItemState
 * lists the info-bar states.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.InfoBarController;
import com.gallavio.client.storage.StorageRecord;

import app.screen.ScreenResult;
import app.screen.ScreenView;

import app.sync.refresh.RefreshablePlugin;

import java.util.Vector;

import ui.SelectionListener;

public interface OpenItemScreen extends ScreenView, ScreenResult, SelectionListener, InfoBarController.InfoBarListener {

    /**
     * States chosen by OpenItemInfoBarResolver; that resolver never returns UPLOAD_FAILED and has
     * no message key for it or for DEFAULT_STATE.
     */
    enum OpenItemState {
        UPLOADING,
        VALIDATING,
        SAVING,
        NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NEED_NETWORK_TO_DOWNLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        UPLOAD_PAUSED,
        DOWNLOAD_PAUSED,
        UPLOAD_PAUSED_BATTERY,
        DOWNLOAD_PAUSED_BATTERY,
        UPLOAD_FAILED,
        REMOTE_ITEM,
        DEFAULT_STATE,
        ITEMOVERMAXSIZE
    }

    public interface Callback {
        void onComplete();
    }

    void setTitle(String title);
    void setLoading(boolean loading);

    /** A preview of the current item has been fetched: it can be shown instead of the spinner. */
    default void onPreviewAvailable() {
        setLoading(false);
    }
    void reloadFromQuery();
    void setProgressRange(int min, int max);
    void setColorIndicator(int color);
    void setSaveEnabled(boolean enabled);
    void showItem(String title, Long id, Vector<String> imagesPaths,
            Vector<String> imagesRemoteUrls, String remoteUrl, String[] info,
            boolean needToDisplayMediumSizeImage);
    void showItemInfo(RefreshablePlugin plugin, StorageRecord record);
    void setPlayControl(Callback callback, int iconType);
    void hideInfoBar();
    void showDefaultState();
    void close();


}
