/*
 * Base for a cast session: subclasses supply connection, playback and upload handling. This class
 * keeps the listener list and the integer mode, state, cause, result and error codes, and posts
 * crouton bar visibility messages on the event bus. Notifications go to every registered non-null
 * listener in registration order. isUploadPending reads an item's sync and upload status columns
 * to decide whether its content upload is still pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.bus.BusMessage;

import app.sync.refresh.RefreshablePlugin;

import java.util.ArrayList;
import java.util.List;

public abstract class Cast{

    /**
     * All five codes start at -1 until a subclass or caller sets them; their values are not
     * interpreted here.
     */
    public int mode = -1;
    public int state = -1;
    public int cause = -1;
    public int result = -1;
    public int error = -1;

    /**
     * Iterated directly during notification, so a listener must not add or remove listeners from
     * inside a callback.
     */
    private List<CastListener> listeners = new ArrayList<>();

    public static class ToggleCroutonBarMessage extends BusMessage {
        public final boolean visible;
        public ToggleCroutonBarMessage(boolean visible)  { this.visible = visible; }
    }
    public static class DisconnectCastMessage extends BusMessage { }

    public void showCroutonBar() {
        // Sends through the EventBus singleton; whoever handles ToggleCroutonBarMessage shows or
        // hides the bar from its visible flag.
        eventbus.EventBus.getInstance().sendMessage(new ToggleCroutonBarMessage(true));
    }
    public void hideCroutonBar() {
        eventbus.EventBus.getInstance().sendMessage(new ToggleCroutonBarMessage(false));
    }


    public void notifyConnectionChanged(boolean connected) {
        for (CastListener listener: listeners) {
            // addListener lets null entries into the list, and they are skipped here.
            if (listener != null) {
                listener.onConnectionChanged(connected);
            }
        }
    }

    public void notifyDisconnect() {
        for (CastListener listener: listeners) {
            if (listener != null) {
                listener.onDisconnect();
            }
        }
    }

    public interface CastListener {
        void onConnect();
        void onDisconnect();
        void onConnectionChanged(boolean connected);
        void onReady();
    }

    public abstract boolean isConnected();

    public abstract boolean isCasting();

    public abstract void startCast();

    public abstract void pauseCast();

    public abstract void stopCast();

    public abstract void disconnect();

    public abstract boolean canCastItem(StorageRecord item, RefreshablePlugin controller);

    public abstract boolean canCastItemById(Long id, RefreshablePlugin controller);

    public abstract void prepareItem(RefreshablePlugin controller,
                                     StorageRecord item);

    public abstract void uploadItem(RefreshablePlugin compositePlugin,
                                    StorageRecord item);

    public abstract void play();

    public abstract void pause();

    public abstract void seek();

    public abstract int getDeviceType();

    public abstract String getDeviceName();

    public abstract int getStatus();

    public abstract void release();

    /**
     * Gets if has pending upload
     *
     * @param item
     * @return true if the item's content upload is pending and its sync is not running
     */
    public boolean isUploadPending(StorageRecord item) {
        // Columns are looked up by name on each call, so the record must contain both sync_status
        // and upload_content_status.
        int syncStatusIndex = item.getColumnIndex("sync_status");
        Long syncStatus = item.getLongOrNull(syncStatusIndex);
        int uploadContentStatusIndex = item.getColumnIndex("upload_content_status");
        Long uploadContentStatus = item.getLong(uploadContentStatusIndex);
        // Pending when upload_content_status is 2 and sync_status is null or anything but 2; e.g.
        // upload 2 with sync null gives true, while upload 2 with sync 2 gives false.
        return uploadContentStatus.longValue() == 2L
                && (syncStatus == null || syncStatus.longValue() != 2L);
    }

    public void addListener(CastListener listener) {
        // There is no duplicate check: adding the same listener twice makes it receive each
        // notification twice.
        listeners.add(listener);
    }

    public void removeListener(CastListener listener) {
        // List.remove drops only the first occurrence, so a listener added twice stays registered
        // once.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public List<CastListener> getListeners() {
        // Returns the live list, so changes made by the caller affect later notifications.
        return listeners;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCause() {
        return cause;
    }

    public void setCause(int cause) {
        this.cause = cause;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
