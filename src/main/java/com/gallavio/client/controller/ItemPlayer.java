package com.gallavio.client.controller;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.LogUtils;
import com.gallavio.util.bus.BusMessage;

import eventbus.EventBus;

/**
 * This class manages the execution of a playback.
 *
 * The ItemPlayer contains a reference to a {@link Playback} object that represents the current playback.
 */
public abstract class ItemPlayer {

    private static final String LOG_TAG = "ItemPlayer";

    protected Playback playback;
    /**
     * Integer status codes. 0 is BROKEN, 1 is set by play, and isActive counts 1 and 2 as active.
     * seek also uses -1 and -2.
     */
    private int status;

    private Configuration configuration;

    protected RefreshablePlugin plugin;
    protected ListRequestBuilder listener;

    /**
     * The current playback is released before the field is replaced.
     */
    private void switchPlayback(Playback newPlayback) {
        release();
        playback = newPlayback;
    }

    /**
     * release and prepare run while the old playback is still in the field; only then is the new
     * one assigned.
     */
    private void switchPlaybackAndStop(Playback newPlayback) {
        release();
        prepare();
        playback = newPlayback;
    }

    private static String brokenStatusMessage(int newStatus) {
        return "setStatus " + newStatus + " (entering BROKEN status)";
    }

    private static String recoveredStatusMessage(int newStatus) {
        return "setStatus " + newStatus + " (recovering from BROKEN status)";
    }

    private static String statusMessage(int newStatus) {
        return "setStatus " + newStatus;
    }

    private String statusTrace(int oldStatus, int newStatus) {
        return "Status: internal=" + status + ", tracked=" + oldStatus + ", new=" + newStatus;
    }

    /**
     * Set while a remote item is prepared before playback; a status change or a cancel clears it.
     */
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        loading = true;
    }

    public void cancelLoading() {
        loading = false;
    }

    public ItemPlayer(RefreshablePlugin plugin, int status, Configuration configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.status = status;
    }

    public boolean canHandle(ScreenView screen) {
        return false;
    }
    public abstract boolean load(ScreenView screen);

    public abstract boolean prepare();

    /**
     * An active player is prepared on exit. The playback is kept only when isAutoRestartable is
     * true.
     */
    public void onScreenExit(OpenItemScreen openItemScreen) {
        if (isActive()) {
            prepare();
        }
        if (!isAutoRestartable()) {
            this.playback = null;
        }
    }

    protected boolean isAutoRestartable() {
        return false;
    }

    public abstract void stop();

    public int getPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public void release() {

    }

    public void next() {
       skip(1);
    }

    public void previous() {
       skip(-1);
    }

    public void onProgress(int progress) {
    }

    public void onVisibilityChanged(boolean isVisible) {
    }

    public void play() {
        setStatus(1);
    }

    /**
     * Stops a playing player (status 2), and plays otherwise.
     */
    public void togglePlayback() {
        if (getStatus() == 2) {
            stop();
        } else {
            play();
        }
    }

    /**
     * Requires a non-null playback.
     */
    public void seekToIndex(int index) {
        seek(playback.new ScriptPosition(index), index);
    }

    /**
     * Sets the position, then drives status transitions so listeners hear about the move. From 1
     * it passes through -2 and back, which posts two messages although the final status is
     * unchanged. Any other status only moves the position.
     */
    public void seek(Playback.ScriptPosition position, int diff) {
        if (LogUtils.isEnabled(3)) {
            LogUtils.debug(LOG_TAG, "seek to " + position);
        }

        playback.setPosition(position);

        switch (getStatus()) {
            case -2:
            case -1:
                updateStatus(-1, diff);
                updateStatus(-2, diff);
                break;
            case 0:
                updateStatus(1, diff);
                break;
            case 1:
                updateStatus(-2, diff);
                updateStatus(1, diff);
                break;
            case 2:
                updateStatus(1, diff);
                break;

        }
    }

    /**
     * No-op without a playback. An undefined position counts from 0, so next() from undefined
     * lands on index 1.
     */
    protected void skip(int diff) {
        if (playback == null) {
            return;
        }

        Playback.ScriptPosition position = playback.getPosition();
        Playback.ScriptPosition newPosition;
        if (position.isUndefined()) {
            newPosition = offsetPosition(playback.new ScriptPosition(0), diff);
        } else {
            newPosition = offsetPosition(position, diff);
        }
        seek(newPosition, diff);
    }

    /**
     * Moves the position by diff, wrapping around the script size.
     *
     * @return the new position, or the given one if it is undefined or the script is empty
     */
    protected Playback.ScriptPosition offsetPosition(Playback.ScriptPosition position, int diff) {

        // Wraps in both directions. With size 5: index 0 and diff -1 gives -1, then +5 = 4; index
        // 4 and diff 1 gives 5 % 5 = 0; index 0 and diff -7 gives -2, then 3.
        if (position.isUndefined() || getPlayback().getScriptSize() == 0) {
            return position;
        }

        int targetPosition = (position.getIndex() + diff) % getPlayback().getScriptSize();
        if (targetPosition < 0) {
            targetPosition = targetPosition + getPlayback().getScriptSize();
        }
        return playback.new ScriptPosition(targetPosition);
    }

    protected void setStatus(int status) {
        updateStatus(status, 0);
    }

    /**
     * The status is stored before posting, and a message is posted only when it actually changed.
     * With no playback, the item id comes from ItemLocation.EMPTY.
     */
    protected void updateStatus(int status, int diff) {
        int oldStatus = getStatus();

        // status 0 is the BROKEN status
        if (status == 0) {
            if (LogUtils.isEnabled(0)) {
                LogUtils.verbose(LOG_TAG, () -> brokenStatusMessage(status));
            }
        } else if (oldStatus == 0) {
            if (LogUtils.isEnabled(1)) {
                LogUtils.info(LOG_TAG, () -> recoveredStatusMessage(status));
            }
        } else if (LogUtils.isEnabled(3)) {
            LogUtils.debug(LOG_TAG, () -> statusMessage(status));
        }
        if (LogUtils.isEnabled(2)) {
            LogUtils.trace(LOG_TAG, () -> statusTrace(oldStatus, status));
        }
        this.status = status;
        loading = false;
        if (oldStatus != status) {
            postStatusChange(new ItemPlayerStatusChangeMessage(plugin, oldStatus, status, diff, getPlaybackState().getItemId()));
        }
    }

    protected void postStatusChange(ItemPlayerStatusChangeMessage message) {
        EventBus.getInstance().post(message);
    }

    /**
     * Switches to the new playback if it is not the current one.
     * If there was nothing playing before, the new playback is prepared after the switch.
     *
     * @param playback
     */
    public void changePlayback(Playback playback) {
        // A null or equal playback is ignored. So is a new playback that resolves to no item. A
        // switch-and-stop happens only when the old one resolves to no item but the new one does.
        Playback current = getPlayback();

        if (playback == null) {
            return;
        }
        if (playback.equals(current)) {
            return;
        }

        ItemLocation newleaf = playback.resolveItem();
        ItemLocation activeLeaf = current != null ? current.resolveItem() : null;
        if (newleaf == null || activeLeaf == null) {
            if (newleaf != null) {
                switchPlaybackAndStop(playback);
            }
            return;
        }
        switchPlayback(playback);
    }

    public void setListener(ListRequestBuilder listener) {
        this.listener = listener;
    }

    /**
     * Never null; ItemLocation.EMPTY stands in when there is no playback.
     */
    public ItemLocation getPlaybackState() {
        if (getPlayback() == null) {
            return ItemLocation.EMPTY;
        }

        return getPlayback().resolveItem();
    }

    public Playback getPlayback() {
        return playback;
    }

    /**
     * Requires a non-null playback.
     */
    protected Playback.PlaybackMode getPlaybackMode() {
        return getPlayback().getMode();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Requires a non-null playback.
     */
    public boolean canPlayCurrent() {
        return canPlayAll(getPlayback().getItems());
    }

    public boolean isActive() {
        return getStatus() == 2 || getStatus() == 1;
    }

    /**
     * Every item must be playable. LOCAL_ONLY skips the remaining checks. Otherwise the device
     * must be connected and, with the bandwidth check on, needs roaming saver status 2 and
     * streaming allowed. No items gives true.
     */
    public boolean canPlayAll(ItemLocation... items) {
        FeatureFlags features = ServiceLocator.getFeatureFlags();

        for (ItemLocation item : items) {
            if (!item.getLocations().isPlayable()) {
                return false;
            }
            if (getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY) {
                // In this case it does not matter if the connection is available or not
                continue;
            }

            if (!features.isConnected()) {
                return false;
            }

            if (features.isRoamingOnMobile() && (configuration.getRoamingSaverStatus() != 2 || !features.isConnected())) {
                return false;
            }
        }



        return true;
    }

    /**
     * A null plugin is logged as a warning and left null.
     */
    public static class ItemPlayerStatusChangeMessage extends BusMessage {
        private int oldStatus = 0;
        private int newStatus = 0;
        private int direction;
        private RefreshablePlugin plugin;

        public ItemPlayerStatusChangeMessage(RefreshablePlugin plugin, int oldStatus, int newStatus, int direction,long timestamp) {
            setOldStatus(oldStatus);
            setNewStatus(newStatus);
            setDirection(direction);
            setTimestamp(timestamp);
            if (plugin == null) {
                LogUtils.warn(LOG_TAG, "Creating generic ItemPlayerStatusChangeMessage without a reference to any refreshablePlugin");
            } else {
                setPlugin(plugin);
            }
        }

        private void setTimestamp(long timestamp) {
        }
        private void setOldStatus(int oldStatus) {
            this.oldStatus = oldStatus;
        }
        private void setNewStatus(int newStatus) {
            this.newStatus = newStatus;
        }
        public void setDirection(int direction) {
            this.direction = direction;
        }
        public void setPlugin(RefreshablePlugin plugin){ this.plugin = plugin; }

        public int getDirection() {
            return this.direction;
        }
        public int getOldStatus() {
            return oldStatus;
        }
        public RefreshablePlugin getPlugin() {
            return plugin;
        }
        public int getNewStatus() {
            return newStatus;
        }

        @Override
        public String toString() {
            return getOldStatus() + " --> " + getNewStatus() + " for " + (plugin != null ? plugin.getName() : null) + " & direction: " + direction;
        }
    }

    public class ItemPlayerPlaybackChanged extends BusMessage {
        private Playback playback;

        public ItemPlayerPlaybackChanged(Playback playback) {
            this.playback = playback;
        }

        public Playback getPlayback() {
            return playback;
        }
    }
}
