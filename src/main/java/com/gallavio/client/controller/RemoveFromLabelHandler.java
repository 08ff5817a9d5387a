/*
 * Removes media items from a label for one view source. It builds a toast text from localized
 * messages, shows it on the given screen, and then hands the removal to a label scheduler together
 * with the source id. Joined labels take their items as strings. Other labels take numeric ids,
 * which are first mapped to guids through the source's active table.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import messages.MessageLookup;

import java.util.List;
import java.util.Vector;

public class RemoveFromLabelHandler {

    private final RefreshablePlugin viewSource;
    private final LabelActionListener labelManager;
    private final MessageLookup resources;
    private final ScreenNavigator toaster;

    public RemoveFromLabelHandler(RefreshablePlugin viewSource) {
        // The default scheduler comes from ServiceLocator; the second constructor lets a caller
        // supply its own.
        this(viewSource, ServiceLocator.getLabelWorkScheduler());
    }

    public RemoveFromLabelHandler(RefreshablePlugin viewSource, LabelActionListener labelManager) {
        this.viewSource = viewSource;
        this.resources = Controller.getInstance().getSourceManager();
        this.toaster = Controller.getInstance().getSyncManager();
        this.labelManager = labelManager;
    }

    public void removeFromJoinedLabel(List<String> items,
                                      Label label, ScreenView screen) {
        String message = this.resources.getIndexedMessage
                                       (
                                            "remove_from_joined_label_adding_toast",
                                            viewSource.getName(),
                                            items.size()
                                       );
        toaster.showToast(screen, message);
        // Only this method uses the injected labelManager; removeFromLabel always asks
        // ServiceLocator for the scheduler.
        labelManager.removeItemsFromLabel
                         (
                                items,
                                label,
                                viewSource.getId()
                         );
    }

    public void removeFromLabel(Vector<Long> itemIds, final Label label, final ScreenView screen) {

        if (LogUtils.isLoggable(3)) {
            LogUtils.debugLazy("RemoveFromLabelHandler", () -> removeLabelLogMessage());
        }

        String message;
        // Shared labels use an indexed message with the item count; other labels pick a message
        // variant and substitute ${N} themselves.
        if (label.haveBeenShared()) {
            message = this.resources.getIndexedMessage("remove_from_shared_label_adding_toast",
                                                   this.viewSource.getName(), itemIds.size());
        } else {
            String messageKey;
            // Example: 3 ids choose "multi" and ${N} becomes "3", while 1 or 0 ids choose
            // "single".
            if (itemIds.size() > 1) {
                messageKey = "multi";
            } else {
                messageKey = "single";
            }

            String viewSourceName = this.viewSource.getName();
            String displayName = label.getOrigin();

            message = resources.getMessageWithFallback("remove_from_label_adding_toast", messageKey, viewSourceName, displayName);

            String parameterValue = String.valueOf(itemIds.size());
            message = StringUtils.replace(message, "${N}", parameterValue);
        }
        String value = label.getName();

        // This runs in both branches, after ${N}, so either message text may carry the label name.
        message = StringUtils.replace(message, "${LABEL_NAME}", value);

        // The toast is shown before the removal is scheduled, so it appears regardless of how the
        // removal later ends.
        toaster.showToast(screen, message);

        // Numeric ids are converted to guids in the view source's active table before the removal
        // is scheduled.
        Vector<String> guids = MediaMetadataUtils.getGuidsByIdVector(itemIds, this.viewSource.getActiveTable());
        ServiceLocator.getLabelWorkScheduler().removeItemsFromLabel(guids,
                                                                 label,
                                                                 viewSource.getId());

    }

    private static String removeLabelLogMessage() {
        return "handleRemoveItemsFromLabel";
    }
}
