/*
 * Adds media items, given as id vectors, to labels and reports the outcome. addToLabel routes to
 * the new-label or existing-label path, which records an analytics event and then runs the add on
 * the caller thread or, above 100 items, on a fresh thread; both paths hand the items to
 * AddToLabelController and toast on the return screen. The album entry points instead start an
 * AddItemsTask, which stops on local items, measures the largest local-only size, optionally asks
 * the bandwidth saver, and then opens the label picker with the chosen quality flag.
 */
package com.gallavio.client.controller;

import analytics.monitor.AnalyticsExtras;

import app.analytics.AnalyticsHolder;
import app.mediametadata.MediaMetadataUtils;
import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LocalItemsValidator;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddToLabelHandler {

    /**
     * Plugin whose name, pending origins, id and active table the handler reads.
     */
    private final RefreshablePlugin context;

    /**
     * Message lookup taken from the registry's source manager; builds the toast texts.
     */
    private final MessageLookup strings;

    /**
     * Navigator taken from the registry's sync manager; shows toasts, dialogs and the picker
     * screen.
     */
    private final ScreenNavigator dialogs;

    private final BandwidthSaverController bandwidthSaver;

    private final AddToLabelController labelUpdater;

    private final Labels labels;

    public AddToLabelHandler(RefreshablePlugin context, Controller registry) {
        this.context = context;
        this.strings = registry.getSourceManager();
        this.dialogs = registry.getSyncManager();
        this.bandwidthSaver = registry.getBandwidthSaver();
        this.labelUpdater = new AddToLabelController(registry);
        this.labels = registry.getLabels();
    }

    /**
     * Returns the largest "size" among items MediaMetadataUtils marks local-only, skipping the
     * rest. Empty input or no local-only item gives 0, which AddItemsTask reads as no bandwidth
     * prompt. Example: local sizes 5 and 7 plus a non-local 9 give 7.
     */
    private long findLargestSize(Vector<Long> ids,
                                        Table dataModel) {
        long largest = 0;
        for (Long id : ids) {
            StorageRecord record = MediaMetadataUtils.getItemByKey(id, dataModel);
            if (MediaMetadataUtils.isLocalOnly(record)) {
                int col = record.getColumnIndex("size");
                long size = record.getLong(col);
                if (size > largest) {
                    largest = size;
                }
            }
        }
        return largest;
    }

    private void addToExistingLabel(final Vector<Long> ids, final Label label, final boolean fullQualityForced, final ScreenView returnScreen) {
        // run() below executes the lambda on the current thread; start() executes it on a new one.
        Thread addThread = new Thread(() -> addItemsToExistingLabel(ids, label, fullQualityForced, returnScreen));

        // Tracked before the add begins, so the event is recorded even when the work runs later on
        // another thread.
        trackLabelAction(ExtraValue.LABELS_ADD, Labels.labelTypeFromSources(context.getPendingOrigins()));
        // Example: 101 ids go to a background thread; 100 or fewer are added before this method
        // returns.
        if (ids.size() > 100) {
            addThread.start();
        } else {
            addThread.run();
        }
    }

    private void addToNewLabel(final Vector<Long> ids, final String labelName, final boolean fullQualityForced, final ScreenView returnScreen) {
        // One type drives both the analytics event and the new label's type.
        final String trackedType = Labels.labelTypeFromSources(context.getPendingOrigins());
        final String labelType = trackedType;
        final Thread addThread = new Thread(() -> {
            addItemsToCreatedLabel(labelName, labelType, ids, fullQualityForced, returnScreen);
        });

        trackLabelAction(ExtraValue.LABEL_CREATE, trackedType);
        if (ids.size() > 100) {
            addThread.start();
        } else {
            addThread.run();
        }
    }

    private void addItemsToExistingLabel(
            Vector ids,
            Label label,
            boolean fullQualityForced,
            ScreenView returnScreen) {

        String msgKey = null;
        // The label is left unchanged only when every item is already in it; a single missing item
        // adds the whole batch.
        if (isAlreadyInLabel(ids, label)) {
            msgKey = "add_to_label_failed_toast_already_added";
        } else {
            labelUpdater.addItemsToLabel(ids, label, fullQualityForced, context);
            // Shared labels get their own wording of the adding toast.
            msgKey = label.haveBeenShared() ? "add_to_shared_label_adding_toast"
                    : "add_to_label_adding_toast";
        }
        // Without a return screen the add still happens but no toast is shown.
        if (returnScreen != null) {
            // The text is looked up with the plugin name and item count, then the ${LABEL_NAME}
            // placeholder is filled in.
            String message = strings.getIndexedMessage(msgKey, context.getName(), ids.size());
            message = StringUtils.replace(message, "${LABEL_NAME}", label.getName());
            dialogs.showToast(returnScreen, message);
        }
    }

    private void addItemsToCreatedLabel(String labelName, String labelType, Vector ids, boolean fullQualityForced, ScreenView returnScreen) {
        // Id -1 marks a label not yet stored, matching the check in addToLabel; no membership
        // check is made because a new label holds no items.
        Label newLabel = new Label(-1, labelName);

        // A null type leaves the type as the constructor set it.
        if (labelType != null) {
            newLabel.setLabelType(labelType);
        }
        labelUpdater.addItemsToLabel(ids, newLabel, fullQualityForced, context);
        if (returnScreen != null) {
            String message = strings.getIndexedMessage("add_to_label_adding_toast", context.getName(), ids.size());
            message = StringUtils.replace(message, "${LABEL_NAME}", labelName);
            dialogs.showToast(returnScreen, message);
        }
    }

    private void openLabelPicker(final Vector<Long> ids, final ScreenView parent,
            final ScreenResult calledScreen, final String labelName, final long labelId, boolean fullQualityForced) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("REFRESHABLE_PLUGIN_ID_PARAM", context.getId());
        args.put("PARAM_DEFAULT_ALBUM_NAME", labelName);
        args.put("EXTRA_EXCLUDED_LABEL_ID", labelId);
        List stringIds = new ArrayList();
        for (Long id : ids) {
            stringIds.add(String.valueOf(id));
        }
        args.put("PARAM_ITEMS_TO_ADD", stringIds);
        args.put("PARAM_BWS_FORCED", fullQualityForced);

        // With no calling ScreenResult the picker opens for a result on the parent view; otherwise
        // the result is routed through calledScreen. Both use request code 123.
        if (calledScreen == null) {
            dialogs.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID,
                            args, 123, parent);
        } else {
            dialogs.showScreenWithResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, args,
                            123, calledScreen);
        }
    }

    /**
     * "gallery" maps to MEDIA_ALBUM, "music" to MUSIC_PLAYLIST, "docs" to FILES_SET; any other
     * type, including null, records nothing.
     */
    private void trackLabelAction(ExtraValue action, String labelType) {
        Event event = null;
        if ("gallery".equals(labelType)) {
            event = Event.MEDIA_ALBUM;
        } else if ("music".equals(labelType)) {
            event = Event.MUSIC_PLAYLIST;
        } else if ("docs".equals(labelType)) {
            event = Event.FILES_SET;
        }
        if (event != null) {
            AnalyticsExtras extra = new AnalyticsExtras();
            extra.putValue(ExtraKey.ACTION, action);
            AnalyticsHolder.monitor.trackEvent(event, extra);
        }
    }

    public void addToLabel(final Vector<Long> ids, final Label label, final boolean fullQualityForced, final ScreenView returnScreen) {
        // -1 is the id of a label that has not been created yet.
        if (label.getId() == -1) {
            addToNewLabel(ids, label.getName(), fullQualityForced, returnScreen);
        } else {
            addToExistingLabel(ids, label, fullQualityForced, returnScreen);
        }
    }

    /**
     * True only when every item's guid has a row with this label's id; the first guid without one
     * returns false. If no guids come back the loop is skipped and the result is true. Any
     * exception is logged and reported as false.
     */
    public boolean isAlreadyInLabel(Vector<Long> ids, Label label) {
        Table list = labels.getLabelItemsTable();
        try {
            list.open();

            int colGuid = list.getColumnIndex("item_guid");
            int labelIdColumn = list.getColumnIndex("label_id");

            // Membership is stored by guid, so ids are first mapped to guids through the active
            // table.
            Vector<String> guids = MediaMetadataUtils.getGuidsByIdVector(ids, context.getActiveTable());
            for (String itemGuid : guids) {
                RecordCursor cel = null;
                try {
                    FilterCriteria newCriteria = list.newCriteria();
                    // Both conditions must hold on the same row: this guid and this label id.
                    newCriteria.addCondition(colGuid, true, 0, itemGuid);
                    newCriteria.addCondition(labelIdColumn, true, 0, label.getId());

                    cel = list.select(newCriteria);

                    if (!cel.hasMoreElements()) {
                        return false;
                    }
                } finally {
                    // Each cursor is closed before the next guid or the early return.
                    if (cel != null) {
                        cel.close();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.errorLazy("AddToLabelHandler", () -> getMembershipErrorMessage(), e);
            return false;
        }
    }

    public void addItemsToLabel(List<Long> ids, String labelName, final boolean fullQualityForced, final ScreenView returnScreen) {
        // Always creates a new label named labelName; the list is copied into a Vector for the
        // shared path.
        addToNewLabel(new Vector<>(ids), labelName, fullQualityForced, returnScreen);
    }

    public void addItemsToAlbum(Vector<Long> ids, ScreenView parent, long labelId) {
        // An empty string becomes the picker's default label name.
        startAddThread(ids, parent, "", labelId);
    }

    public void startAddThread(final Vector<Long> ids, final ScreenView parent, final String labelName, final long labelId) {
        AddItemsTask task = new AddItemsTask(ids, parent, labelName, labelId);
        // The task runs on its own thread, so this returns at once.
        task.start();
    }

    public void addItemsToAlbumWithScreen(Vector<Long> ids, ScreenResult returnScreen, long labelId) {
        startAddThreadWithScreen(ids, returnScreen, "", labelId);
    }

    public void startAddThreadWithScreen(Vector<Long> ids, ScreenResult returnScreen, String labelName, long labelId) {
        AddItemsTask task = new AddItemsTask(ids, returnScreen, labelName, labelId);
        task.start();
    }

    /**
     * Background job behind the album entry points: check for local items, measure sizes, then
     * open the picker. Built from a ScreenResult, the picker result goes back through that screen;
     * otherwise screen stays null and the picker opens on callback.
     */
    private class AddItemsTask extends Thread {

        private Vector<Long> items;

        private ScreenView callback;

        private String labelName;

        private long labelId;

        private ScreenResult screen;

        /**
         * Volatile because the wait dialog's action sets it from another thread.
         */
        private volatile boolean cancelled = false;

        AddItemsTask(Vector<Long> items, ScreenResult screen, String labelName, long labelId) {
            // The view is taken from the screen's result before the screen itself is stored.
            this(items, (ScreenView) screen.getResult(), labelName, labelId);
            this.screen = screen;
        }

        AddItemsTask(Vector<Long> items, ScreenView callback, String labelName, long labelId) {
            this.items = items;
            this.callback = callback;
            this.labelName = labelName;
            this.labelId = labelId;
        }

        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            int dialogId = -1;
            // Only batches over 100 show a cancellable wait dialog; dialogId stays -1 otherwise,
            // which the later close calls test for.
            if (items.size() > 100) {
                dialogId = dialogs.showDialogWithAction(callback, strings.getMessage("message_please_wait"), () -> cancel());
            }

            LocalItemsValidator validator = new LocalItemsValidator(Controller.getInstance());
            // If any item is local the user is told, removeLocalItems is called and the task ends
            // without opening the picker.
            if (validator.containsLocalItems(items, context)) {
                String message = strings.getMessage("add_to_album_some_items_are_local");
                dialogs.postToast(message);
                validator.removeLocalItems(items, context);
                if (dialogId >= 0) {
                    dialogs.closeProgressDialog(callback, dialogId);
                }
                return;
            }

            Table dataModel = context.getActiveTable();
            final long largestSize = findLargestSize(items, dataModel);

            // A cancel made during the size scan ends the task here before the picker opens.
            if (cancelled) {
                return;
            }
            if (dialogId >= 0) {
                dialogs.closeProgressDialog(callback, dialogId);
            }

            // A positive size sends the choice through the bandwidth saver, whose complete
            // callback opens the picker with the quality it settled on; otherwise the picker opens
            // with full quality off.
            if (largestSize > 0) {
                BandwidthSaverController.BandwidthTask task = new BandwidthSaverController.BandwidthTask() {

                    @Override
                    public boolean isBandwidthAvailable(long expectedSpeed) {
                        // Reports bandwidth as available when the largest item size exceeds
                        // expectedSpeed.
                        return largestSize > expectedSpeed;
                    }

                    @Override
                    public void complete(boolean fullQuality) {
                        openLabelPicker(items, callback, screen, labelName, labelId, fullQuality);
                    }
                };
                bandwidthSaver.requestTransfer(callback, task, false, true, false);
            } else {
                openLabelPicker(items, callback, screen, labelName, labelId, false);
            }
        }
    }

    private static String getMembershipErrorMessage() {
        return "Failed to check items label membership";
    }

}
