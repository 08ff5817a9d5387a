/*
 * Keeps a progress display in step with the transfers of one media entity. Setting both a Display
 * and a MediaEntity registers this listener on the EventBus for progress and state-change
 * notifications, and clearing either one deregisters it and hides the bar. Each matching
 * notification is posted to a main-looper Handler. The Handler re-reads the entity's transfer
 * list, lets the Display filter it and reduces it to one status code. It then pushes colour,
 * status text, remaining-time text, percent text and progress to the Display. mMediaEntity,
 * mDisplay, mIsObserving and mWaitCycle are the state these paths share.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import res.ColorIds;
import app.res.StringResIds;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppState;

import java.util.Iterator;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import app.media4.TransferManager;
import common.EventBus;
import common.NotificationListener;

public class MediaTransferObserver implements NotificationListener {
    /**
     * Bit tested in Display.getTransferDisplayOptions(); when it is set, the Long string variants
     * are chosen for the status message.
     */
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT = 1;
    public static final int TRANSFER_DISPLAY_OPTION_NONE = 0;
    private static final int IMPERATIVE_LEVEL_ALL = 2;
    private static final int IMPERATIVE_LEVEL_NONE = 0;
    private static final int IMPERATIVE_LEVEL_SOME = 1;
    /**
     * Average-rate threshold: when some transfer is in state 2 and the mean average rate of the
     * active transfers is below this, the status can become TRANSFER_STATUS_SLOW.
     */
    private static final float SLOW_TRANSFER_RATE_THRESHOLD = 20480.0f;
    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT = 5.0f;
    /**
     * Current-rate threshold: a mean current rate below this makes getStatusForTransfers return
     * TRANSFER_STATUS_PAUSED_NO_CONNECTION unless the purpose is 9.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD = 1.0f;
    /**
     * Status codes returned by getStatusForTransfers and used to pick colour and message;
     * transferStateDidChange and getStatusForTransfers also compare Transfer.getState() values
     * against them.
     */
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 2;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED = 5;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING = 4;
    private static final int TRANSFER_STATUS_PAUSED_WIFI = 3;
    private static final int TRANSFER_STATUS_QUEUED = 6;
    private static final int TRANSFER_STATUS_RUNNING = 0;
    private static final int TRANSFER_STATUS_SLOW = 1;
    private static final int TRANSFER_STATUS_TRANSCODING = 8;
    private static final int TRANSFER_STATUS_WAITING = 7;
    /**
     * Number of frames in the waiting animation; mWaitCycle runs 0..3 and decides how many dots
     * are shown.
     */
    private static final int WAIT_CYCLE_LENGTH = 4;
    private Display mDisplay;
    private Handler mHandler;
    /**
     * Tracks whether both observers are registered, so that each is added and removed only once.
     */
    private boolean mIsObserving;
    /**
     * Volatile, so handleNotification, which copies it to a local before use, sees the latest
     * value set from any thread.
     */
    private volatile MediaEntity mMediaEntity = null;
    private int mWaitCycle = 0;

    /**
     * Removes both observers only when they are registered and an EventBus instance exists;
     * mIsObserving is cleared either way, so a later registerForNotifications adds them again.
     */
    private void deregisterFromNotifications() {
        EventBus eventBus;
        if (this.mIsObserving && (eventBus = EventBus.getInstance()) != null) {
            eventBus.removeObserver(this, "transfer.progress");
            eventBus.removeObserver(this, "transfer.state.change");
        }
        this.mIsObserving = false;
    }

    /**
     * Linear scan of the group's items comparing global persistent IDs; returns false at once if
     * the item has no global ID, and items with a null ID never match.
     */
    private boolean doesGroupContainsMediaItem(MediaItemGroup mediaItemGroup, MediaItem mediaItem) {
        boolean dontDoesGroupContainsMediaItem = false;
        String globalPersistentID = mediaItem.getGlobalPersistentID();
        if (globalPersistentID != null) {
            Iterator<MediaItem> itemIterator = mediaItemGroup.getItems().iterator();
            while (true) {
                if (!itemIterator.hasNext()) {
                    break;
                }
                String gpuid = itemIterator.next().getGlobalPersistentID();
                if (gpuid != null && gpuid.equals(globalPersistentID)) {
                    dontDoesGroupContainsMediaItem = true;
                    break;
                }
            }
        }
        return dontDoesGroupContainsMediaItem;
    }

    /**
     * Averages one rate over the transfers that are active and report that rate: the true flag
     * reads current rates, false reads average rates. pNoBoolean[0], when given, reports whether
     * any transfer counted, and with none the result is 0. Example: active transfers at 10000 and
     * 30000 average to 20000, below the slow threshold of 20480.
     */
    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean isUpload, boolean[] pNoBoolean) {
        float rate = 0.0f;
        int packetCount = 0;
        Iterator<Transfer> transferIterator = transfers.iterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            boolean hasRate = isUpload ? transfer.hasCurrentRate() : transfer.hasAverageRate();
            if (transfer.isActive() && hasRate) {
                rate += isUpload ? transfer.getCurrentRate() : transfer.getAverageRate();
                packetCount++;
            }
        }
        if (packetCount > 0) {
            if (pNoBoolean != null) {
                pNoBoolean[0] = true;
            }
            return rate / ((float) packetCount);
        } else if (pNoBoolean == null) {
            return rate;
        } else {
            pNoBoolean[0] = false;
            return rate;
        }
    }

    /**
     * Largest remaining-seconds value among transfers that have an average rate, whether active or
     * not; the flag reports whether any transfer qualified, and 0 is returned when none did.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] pNoBoolean) {
        int maxTimeRemaining = 0;
        boolean hasTimeRemaining = false;
        Iterator<Transfer> transferIterator = transfers.iterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            if (transfer.hasAverageRate()) {
                hasTimeRemaining = true;
                maxTimeRemaining = Math.max(maxTimeRemaining, transfer.getRemainingSeconds());
            }
        }
        if (pNoBoolean != null) {
            pNoBoolean[0] = hasTimeRemaining;
        }
        return maxTimeRemaining;
    }

    /**
     * Mean of the per-transfer progress values; an empty list gives 0/0, which is NaN in float
     * arithmetic, and updateProgressBarForTransfers only calls this after checking the list is
     * non-empty.
     */
    private float getOverallProgressForTransfers(List<Transfer> transfers) {
        float progress = 0.0f;
        int numTransfers = transfers.size();
        Iterator<Transfer> transferIterator = transfers.iterator();
        while (transferIterator.hasNext()) {
            progress += transferIterator.next().getProgress();
        }
        return progress / ((float) numTransfers);
    }

    private String getProgressPercent(float progress) {
        // Rounds up, so any started transfer shows at least 1%; for example 0.123 becomes 12.3 and
        // is shown as "13%".
        return (int) Math.ceil(progress * 100.0f) + "%";
    }

    /**
     * Maps a status code to a themed colour. Slow gets its own colour, and codes 2, 3 and 5 share
     * the paused colour. TRANSFER_STATUS_PAUSED_STREAMING, queued, waiting, transcoding and -1 all
     * fall to the running colour.
     */
    private int getStatusBarColorWithProgress(int pStatus, Context context) {

        int color;
        switch (pStatus) {
            case TRANSFER_STATUS_SLOW:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.transferSlow, context.getTheme());
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.transferPaused, context.getTheme());
                break;
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_QUEUED:
            default:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.transferRunning, context.getTheme());
                break;
        }
        return color;
    }

    /**
     * Reduces the transfer list to one status code and fills three out-arrays: pIPurpose[0] gets
     * the OR of all purpose flags, pNoInt6[0] gets 0 and pFlags[0] gets the OR of all content
     * flags.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] pIPurpose, int[] pNoInt6, int[] pFlags) {
        int status = TRANSFER_STATUS_RUNNING;
        int pInt4 = TRANSFER_STATUS_RUNNING;
        int purpose = TRANSFER_STATUS_RUNNING;
        int flags = TRANSFER_STATUS_RUNNING;
        int allPaused = TRANSFER_STATUS_RUNNING;
        int transferProgressMoving = TRANSFER_STATUS_RUNNING;
        // Stays 1 only while every transfer is in state 7 (TRANSFER_STATUS_WAITING); an empty list
        // leaves it at 1.
        int transferWaitingAny = TRANSFER_STATUS_SLOW;
        Iterator<Transfer> transferIterator = transfers.iterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            int pState = transfer.getState();
            // status and purpose keep only the last transfer's values, unlike the flags, which
            // accumulate across all transfers.
            status = transfer.getProcessingState();
            float progress = transfer.getProgress();
            if (pState != TRANSFER_STATUS_WAITING) {
                transferWaitingAny = TRANSFER_STATUS_RUNNING;
            }
            // Latches to 1 once any transfer has progress above 0.1.
            if (transferProgressMoving == 0) {
                transferProgressMoving = progress > 0.1f ? TRANSFER_STATUS_SLOW : TRANSFER_STATUS_RUNNING;
            }
            // Latches to 1 once any transfer's state equals 2; after that the first condition
            // keeps it at 1.
            if (allPaused != 0 || pState == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
                allPaused = TRANSFER_STATUS_SLOW;
            } else {
                allPaused = TRANSFER_STATUS_RUNNING;
            }
            flags |= transfer.getPurposeFlags();
            purpose = transfer.getPurpose();
            pInt4 |= transfer.getContentFlags();
        }
        if (pIPurpose != null) {
            pIPurpose[0] = flags;
        }
        if (pNoInt6 != null) {
            pNoInt6[0] = 0;
        }
        if (pFlags != null) {
            pFlags[0] = pInt4;
        }
        int pInt5;
        // Branch taken when some transfer is in state 2.
        if (allPaused != 0) {
            boolean[] pNoBoolean = new boolean[]{false};
            float averageTransfer0B = getAverageTransferRateForTransfers(transfers, false, pNoBoolean);
            if (pNoBoolean[0] && averageTransfer0B < SLOW_TRANSFER_RATE_THRESHOLD) {
                pInt5 = TRANSFER_STATUS_SLOW;
            } else {
                pInt5 = TRANSFER_STATUS_RUNNING;
            }
            pNoBoolean = new boolean[]{false};
            float averageTransfer1B = getAverageTransferRateForTransfers(transfers, true, pNoBoolean);
            int uploadIsStalling = pNoBoolean[0] && averageTransfer1B < STALLING_TRANSFER_RATE_THRESHOLD ? TRANSFER_STATUS_SLOW : TRANSFER_STATUS_RUNNING;
            int i13;
            // When the last transfer's purpose is 9, its processing state decides: 1 gives
            // WAITING, 2 gives TRANSCODING and anything else gives -1. A status of -1 matches no
            // message case, so the status text becomes null.
            if ((purpose == 9 ? TRANSFER_STATUS_SLOW : TRANSFER_STATUS_RUNNING) != 0) {
                if (status == 1) {
                    i13 = TRANSFER_STATUS_WAITING;
                } else if (status == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
                    i13 = TRANSFER_STATUS_TRANSCODING;
                } else {
                    i13 = -1;
                }
                return i13;
            } else if (uploadIsStalling != 0) {
                return TRANSFER_STATUS_PAUSED_NO_CONNECTION;
            } else {
                int slow;
                if (pInt5 != 0) {
                    slow = TRANSFER_STATUS_SLOW;
                } else {
                    slow = TRANSFER_STATUS_RUNNING;
                }
                return slow;
            }
        } else if (transferWaitingAny != 0) {
            if (transferProgressMoving != 0) {
                pInt5 = TRANSFER_STATUS_PAUSED_QUEUED;
            } else {
                pInt5 = TRANSFER_STATUS_QUEUED;
            }
            return pInt5;
        } else {
            // Mixed states with none at 2 also end up as status 2.
            return TRANSFER_STATUS_PAUSED_NO_CONNECTION;
        }
    }

    /**
     * Picks the purpose-specific message string. pi2 is matched as a single value, so a mix of
     * purpose bits falls to the default. A pNoInt2 above 0 selects the inactive strings, and
     * purpose 16 only splits below 2 from 2 and above, so the paused caller's 1 gets its plain
     * form. noMessage selects Long variants only for purposes 16 and 128.
     */
    private String getStatusMessageForTransferPurpose(int pi2, boolean noMessage, int pNoInt2, int pNoInt3) {
        int msgResId;
        Resources resources = AppState.getInstance().getResources();
        int i12;
        switch (pi2) {
            case 1:
            case 4:
                // For purposes 1 and 4, a content-flag value of exactly 8 switches to the flagged
                // strings.
                if (pNoInt3 == TRANSFER_STATUS_TRANSCODING) {
                    i12 = pNoInt2 > 0 ? StringResIds.flaggedTransferInactive : StringResIds.flaggedTransferActive;
                } else {
                    i12 = pNoInt2 > 0 ? StringResIds.transferInactive : StringResIds.transferActive;
                }
                msgResId = i12;
                break;
            case 2:
                msgResId = pNoInt2 > 0 ? StringResIds.purpose2Inactive : StringResIds.purpose2Active;
                break;
            case 16:
                if (pNoInt2 < 2) {
                    msgResId = noMessage ? StringResIds.purpose16Long : StringResIds.purpose16;
                } else {
                    msgResId = noMessage ? StringResIds.purpose16QueuedLong : StringResIds.purpose16Queued;
                }
                break;
            case 8:
            case 32:
            case 256:
                msgResId = StringResIds.genericTransfer;
                break;
            case 128:
                if (noMessage) {
                    i12 = pNoInt2 > 0 ? StringResIds.flaggedTransferInactiveLong : StringResIds.flaggedTransferActiveLong;
                } else {
                    i12 = pNoInt2 > 0 ? StringResIds.flaggedTransferInactive : StringResIds.flaggedTransferActive;
                }
                msgResId = i12;
                break;
            default:
                msgResId = pNoInt2 > 0 ? StringResIds.otherTransferInactive : StringResIds.otherTransferActive;
        }
        return resources.getString(msgResId);
    }

    /**
     * Builds the status line for a status code. Running or transcoding gives the purpose message
     * plus the percent, and slow adds a slow note. Paused codes give a pause reason, queued gives
     * a formatted queued text and waiting gives an animated dots string. Any other code, such as
     * -1, returns null; noMessage carries the long-text option.
     */
    private String getStatusMessageWithProgress(float pFloat1, int pi2, int pNoInt2, int statusCode, int purpose, boolean noMessage) {
        String message2 = null;
        Resources resources = AppState.getInstance().getResources();
        String progressPercent = " " + getProgressPercent(pFloat1);
        int i12;
        int i8;

        switch (statusCode) {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
                //Running or transcoding
                message2 = getStatusMessageForTransferPurpose(pi2, noMessage, 0, purpose) + progressPercent;
                break;
            case TRANSFER_STATUS_SLOW:
                //Running: Slow
                i8 = noMessage ? StringResIds.slowLong : StringResIds.slow;
                message2 = getStatusMessageForTransferPurpose(pi2, noMessage, 0, purpose) + progressPercent + ": " + resources.getString(i8);
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                //Paused states:
                if (noMessage) {
                    // With the long option the inactive purpose text leads, always in its short
                    // form; without it only the pause reason is shown.
                    message2 = getStatusMessageForTransferPurpose(pi2, false, 1, purpose);
                }

                if (statusCode == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
                    i12 = StringResIds.pausedNoConnection;
                } else if (statusCode == TRANSFER_STATUS_PAUSED_WIFI) {
                    i12 = StringResIds.pausedWifi;
                } else if (statusCode == TRANSFER_STATUS_PAUSED_STREAMING && noMessage) {
                    i12 = StringResIds.pausedStreamingLong;
                } else {
                    i12 = StringResIds.paused;
                }

                // Append pause message to the end of the purpose message, if present.
                if (message2 != null) {
                    message2 += "  " + resources.getString(i12);
                } else {
                    message2 = resources.getString(i12);
                }
                break;

            case TRANSFER_STATUS_QUEUED:
                //Queued
                String queuedStringFormat = resources.getString(StringResIds.queuedFormat);

                // The queued format receives the purpose text in its queued form (pNoInt2 of 2).
                message2 = String.format(queuedStringFormat,
                        getStatusMessageForTransferPurpose(pi2, noMessage, 2, purpose));
                break;

            case TRANSFER_STATUS_WAITING:
                //Waiting
                String preloader = resources.getString(StringResIds.waiting);
                // Loop and reset waiting dots within preloader
                i12 = ((WAIT_CYCLE_LENGTH + mWaitCycle) - 1) % WAIT_CYCLE_LENGTH;
                // Adds i12 dots and then (3 - i12) two-space pads, so the string keeps the same
                // length in every frame. Example: mWaitCycle 0 gives i12 = 3, three dots and no
                // padding; mWaitCycle 1 gives no dots and three pads.
                for (int i9 = 0; i9 < i12; i9++) {
                    preloader += " .";
                }
                i8 = ((WAIT_CYCLE_LENGTH - i12) - 1);
                for (int i10 = 0; i10 < i8; i10++) {
                    preloader += "  ";
                }

                // Advances one frame per call and wraps at WAIT_CYCLE_LENGTH, so the dots move
                // only while updates with a waiting status keep arriving.
                mWaitCycle++;
                if (mWaitCycle >= WAIT_CYCLE_LENGTH) {
                    mWaitCycle = 0;
                }
                message2 = preloader;
                break;
        }
        return message2;
    }

    /**
     * Formats the largest remaining time, truncating: 45 gives "45s", 125 gives "2m", and 3725 is
     * 62 minutes and gives "1h, 2m". Returns null when no transfer has an average rate.
     */
    private String getTimeRemainingTextForTransfers(List<Transfer> transfers) {
        String timeRemainingText;
        boolean[] pNoBoolean = new boolean[]{false};
        int maxTimeRemaining = getMaxTimeRemainingForTransfers(transfers, pNoBoolean);
        if (pNoBoolean[0]) {
            if (maxTimeRemaining < 60) {
                timeRemainingText = Integer.toString(maxTimeRemaining) + "s";
            } else if (maxTimeRemaining < 3600) {
                timeRemainingText = Integer.toString(maxTimeRemaining / 60) + "m";
            } else {
                int totalMinutes = maxTimeRemaining / 60;
                timeRemainingText = Integer.toString(totalMinutes / 60) + "h, " + Integer.toString(totalMinutes % 60) + "m";
            }
        } else {
            timeRemainingText = null;
        }
        return timeRemainingText;
    }

    private boolean isTransferManagerPaused() {
        return TransferManager.getInstance().isPaused();
    }

    private void onFbUploadFinished() {
        updateProgressBarVisibility(true, true);
    }

    /**
     * Adds both observers once; mIsObserving prevents duplicate registrations when
     * syncProgressDisplay runs repeatedly.
     */
    private void registerForNotifications() {
        if (!this.mIsObserving) {
            EventBus.getInstance().addObserver(this, "transfer.progress");
            EventBus.getInstance().addObserver(this, "transfer.state.change");
        }
        this.mIsObserving = true;
    }

    /**
     * Decides whether a transfer belongs to the observed entity by trying several tests in order.
     * These are the same reference, non-zero equal object IDs, and equal non-null global
     * persistent IDs. Next is a video story whose persistent ID is a prefix of the other's global
     * ID, in either direction. Last is a group containing the item by global ID, in either
     * direction. Two nulls match by reference, and a single null never matches.
     */
    private boolean sameMediaEntities(MediaEntity mediaEntity1, MediaEntity mediaEntity2) {
        boolean equal = true;
        if (mediaEntity1 == mediaEntity2) {
            return true;
        } else if (mediaEntity1 == null || mediaEntity2 == null) {
            return false;
        } else {
            long objectID1 = mediaEntity1.getObjectID();
            long objectID2 = mediaEntity2.getObjectID();
            if (objectID1 != 0 && objectID2 != 0 && objectID1 == objectID2) {
                return true;
            }
            String globalPersistentID1 = mediaEntity1.getGlobalPersistentID();
            String globalPersistentID2 = mediaEntity2.getGlobalPersistentID();
            if (globalPersistentID1 != null && globalPersistentID1.equals(globalPersistentID2)) {
                return true;
            }
            String persistentID1 = mediaEntity1.getPersistentID();
            String persistentID2 = mediaEntity2.getPersistentID();
            if (mediaEntity1.isVideoStory() && globalPersistentID2 != null && persistentID1 != null && globalPersistentID2.startsWith(persistentID1)) {
                return true;
            }
            if (mediaEntity2.isVideoStory() && globalPersistentID1 != null && persistentID2 != null && globalPersistentID1.startsWith(persistentID2)) {
                return true;
            }
            if ((mediaEntity1 instanceof MediaItemGroup) && (mediaEntity2 instanceof MediaItem) && doesGroupContainsMediaItem((MediaItemGroup) mediaEntity1, (MediaItem) mediaEntity2)) {
                return true;
            }
            // Last check: equal stays true only when entity1 is an item contained in entity2 as a
            // group.
            if (!((mediaEntity1 instanceof MediaItem) && (mediaEntity2 instanceof MediaItemGroup)) || !doesGroupContainsMediaItem((MediaItemGroup) mediaEntity2, (MediaItem) mediaEntity1)) {
                equal = false;
            }
            return equal;
        }
    }

    /**
     * Resync run after either setter. With both entity and display present it registers, fetches
     * the entity's transfers and draws them; otherwise it deregisters. Visibility is then set
     * without animation.
     */
    private void syncProgressDisplay() {
        boolean hideProgress;
        if (this.mMediaEntity == null || this.mDisplay == null) {
            deregisterFromNotifications();
            hideProgress = true;
        } else {
            registerForNotifications();
            List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(this.mMediaEntity);
            int transferCount = transfers.size();
            // Visibility follows the unfiltered list, so the bar can become visible while the
            // Display's filter leaves nothing to draw.
            if (transferCount > 0) {
                updateProgressBarForTransfers(transfers);
                hideProgress = false;
            } else {
                hideProgress = true;
            }
        }
        updateProgressBarVisibility(hideProgress, false);
    }

    /**
     * Ignores which transfer fired and redraws from the entity's full list, using mMediaEntity as
     * it is when the posted runnable runs.
     */
    private void transferDidChangeProgress(Transfer transfer) {
        TransferManager transferManager = TransferManager.getInstance();
        if (transferManager != null) {
            updateProgressBarForTransfers(transferManager.getTransfersFor(this.mMediaEntity));
        }
    }

    /**
     * Adjusts visibility by the changed transfer's state, then redraws from the full list unless
     * the bar was hidden. States 0 and 2 show the bar, 4, 5 and 6 hide it when no other transfer
     * remains, and 7 shows it. Any other state only redraws.
     */
    private void transferStateDidChange(Transfer transfer) {
        List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(this.mMediaEntity);
        boolean transferProgressUpdated = false;

        int transferState = transfer.getState();
        if (transferState != TRANSFER_STATUS_RUNNING && transferState != TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
            if (transferState == TRANSFER_STATUS_PAUSED_STREAMING || transferState == TRANSFER_STATUS_PAUSED_QUEUED
                    || transferState == TRANSFER_STATUS_QUEUED) {
                // Hide the progress bar when this transfer is the only one left
                boolean onlyThisTransfer = true;
                // An empty list also leaves onlyThisTransfer true, so the bar is hidden.
                for (Transfer otherTransfer : transfers) {
                    if (otherTransfer != transfer) {
                        onlyThisTransfer = false;
                    }
                }
                if (onlyThisTransfer) {
                    updateProgressBarVisibility(true, true);
                } else {
                    transferProgressUpdated = true;
                }
            } else {
                if (transferState == TRANSFER_STATUS_WAITING) {
                    updateProgressBarVisibility(false, true);
                }
                transferProgressUpdated = true;
            }
        } else {
            updateProgressBarVisibility(false, true);
            transferProgressUpdated = true;
        }
        if (transferProgressUpdated) {
            updateProgressBarForTransfers(transfers);
        }
    }

    /**
     * Draws the filtered transfers onto the Display; an empty filtered list leaves the Display
     * unchanged. One-element arrays carry the out-values of getStatusForTransfers.
     */
    private void updateProgressBarForTransfers(List<Transfer> transfers) {
        if (this.mDisplay != null) {
            List<Transfer> filteredTransfers = this.mDisplay.filterTransfers(transfers);
            if (!filteredTransfers.isEmpty()) {
                int[] pPurpose = new int[TRANSFER_STATUS_SLOW];
                int[] pNoInt6 = new int[TRANSFER_STATUS_SLOW];
                int[] pFlags = new int[TRANSFER_STATUS_SLOW];
                int status = getStatusForTransfers(filteredTransfers, pPurpose, pNoInt6, pFlags);
                int i10 = pPurpose[TRANSFER_STATUS_RUNNING];
                int uiState = pNoInt6[TRANSFER_STATUS_RUNNING];
                int operationalPayload = pFlags[TRANSFER_STATUS_RUNNING];
                float progress = getOverallProgressForTransfers(filteredTransfers);
                int color = getStatusBarColorWithProgress(status, AppState.getInstance().getActivity());

                // No time text for waiting or for status 2.
                String timeRemainingText = (status == TRANSFER_STATUS_WAITING || status == TRANSFER_STATUS_PAUSED_NO_CONNECTION) ? null : getTimeRemainingTextForTransfers(filteredTransfers);
                String text = (this.mDisplay.getTransferDisplayOptions() & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) != 0 ? getStatusMessageWithProgress(progress, i10, uiState, status, operationalPayload, true) : getStatusMessageWithProgress(progress, i10, uiState, status, operationalPayload, false);
                // Percent text appears only for waiting, because the waiting status line shows
                // dots instead of a percent.
                String progressText = status == TRANSFER_STATUS_WAITING ? getProgressPercent(progress) : null;
                this.mDisplay.setTransferProgressBarColor(color);
                this.mDisplay.setTransferStatusText(text);
                this.mDisplay.setTransferInfoText(timeRemainingText);
                this.mDisplay.setTransferPercentText(progressText);
                // Progress is set without animation on every update.
                this.mDisplay.setTransferProgress(progress, false);
            }
        }
    }

    private void updateProgressBarVisibility(boolean isHidden, boolean isAnimated) {
        if (this.mDisplay != null) {
            this.mDisplay.setProgressBarVisible(!isHidden, isAnimated);
        }
    }

    public Display getDisplay() {
        return this.mDisplay;
    }

    public MediaEntity getMediaEntity() {
        return this.mMediaEntity;
    }

    @Override
    public void handleNotification(String name, Object observer, Object data) {
        // Copies the volatile entity and the display into locals so the checks and the matching
        // use one consistent pair. Only transfers matching the entity are handled, and the work is
        // posted to the main-looper Handler so Display calls run on the main thread.
        MediaEntity mediaEntity = this.mMediaEntity;
        Display display = this.mDisplay;
        if (mediaEntity != null && display != null && TransferManager.getInstance() != null) {
            if ("transfer.state.change" == name) {
                final Transfer transfer = (Transfer) data;
                if (sameMediaEntities(mediaEntity, transfer.getMediaEntity())) {
                    this.mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            MediaTransferObserver.this.transferStateDidChange(transfer);
                        }
                    });
                }
            } else if ("transfer.progress" == name) {
                final Transfer transfer2 = (Transfer) data;
                if (sameMediaEntities(mediaEntity, transfer2.getMediaEntity())) {
                    this.mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            MediaTransferObserver.this.transferDidChangeProgress(transfer2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Resyncs only when the reference changes; setting null deregisters and hides the bar.
     */
    public void setDisplay(Display display) {
        if (this.mDisplay != display) {
            this.mDisplay = display;
            syncProgressDisplay();
        }
    }

    /**
     * Observing starts only once both the entity and a display are set, in either order.
     */
    public void setMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != this.mMediaEntity) {
            this.mMediaEntity = mediaEntity;
            syncProgressDisplay();
        }
    }

    /**
     * Receives all drawing calls; filterTransfers chooses which of the entity's transfers feed the
     * status, and bit 1 of getTransferDisplayOptions requests long status text.
     */
    public interface Display {
        List<Transfer> filterTransfers(List<Transfer> list);

        int getTransferDisplayOptions();

        void setProgressBarVisible(boolean z, boolean z2);

        void setTransferInfoText(String str);

        void setTransferPercentText(String str);

        void setTransferProgress(float f, boolean z);

        void setTransferProgressBarColor(int i);

        void setTransferStatusText(String str);
    }

    public MediaTransferObserver() {
        // The Handler is bound to the main looper, so posted notification work runs there
        // whichever thread constructs the observer.
        this.mHandler = new Handler(Looper.getMainLooper());
    }
}
