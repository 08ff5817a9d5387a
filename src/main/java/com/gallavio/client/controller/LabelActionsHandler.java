/*
 * Turns label menu actions into confirmation dialogs, introduce-yourself prompts and background
 * work on labels. Public entry points first check for a connection and a non-null label, then
 * either show a dialog or prompt whose callback runs the private action, or call the action
 * directly. The instance methods share the controller, account, screen, strings and dialog manager
 * given at construction, while the static ones reach the Controller singleton and ServiceLocator
 * themselves. Deleting and leaving a label mark it hidden and dirty in local storage, run the
 * caller's callback, post a DELETED bus message and tell the label work scheduler, in that order.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.platform.ServiceLocator;

import app.screen.ScreenView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelStorage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import app.http2.MediaSetManager;
import app.share.AlbumDialog;
import app.sync.refresh.RefreshablePlugin;
import messages.MessageLookup;
import eventbus.GlobalEventBus;

import java.util.List;
import java.util.Vector;

import app.http2.MediaSetSapiManager;

public class LabelActionsHandler {

    private final Controller controller;
    private final RefreshablePlugin account;
    private final ScreenView screen;
    /**
     * Supplies the localized strings used by the instance methods; the deprecated constructor
     * fills it with the controller's source manager.
     */
    private final MessageLookup strings;
    /**
     * Only confirmDeleteLabel uses this; the other dialogs go through ServiceLocator or the sync
     * manager.
     */
    private final DialogManager dialogHandler;

    /**
     * @deprecated Use the constructor that also takes the message lookup and the dialog manager.
     */
    @Deprecated
    public LabelActionsHandler(final Controller controller,
                               final RefreshablePlugin account,
                               final ScreenView screen) {
        // Takes the message lookup from the controller's source manager and the dialog manager
        // from ServiceLocator.
        this(controller,
                account,
                screen,
                controller.getSourceManager(),
                ServiceLocator.getDialogManager());
    }

    public LabelActionsHandler(final Controller controller,
                               final RefreshablePlugin account,
                               final ScreenView screen,
                               final MessageLookup strings,
                               final DialogManager dialogHandler) {
        this.controller = controller;
        this.account = account;
        this.screen = screen;
        this.strings = strings;
        this.dialogHandler = dialogHandler;
    }

    private void unshareLabel(final Label label, final Runnable afterActionRunnable) {
        final ExternalServiceHandler externalServiceHandler = new ExternalServiceHandler(controller);
        // The cast needs the account to be an AbstractSource at runtime, otherwise a
        // ClassCastException is thrown before any analytics are sent.
        externalServiceHandler.removeShare(label, (AbstractSource) account);
        AnalyticsExtras extras = new AnalyticsExtras();
        // Account names other than files, music and gallery leave the extras empty, but the
        // REMOVE_SHARE event is still tracked.
        switch (account.getName()) {
            case "files":
                extras.putValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_FILES);
                break;
            case "music":
                extras.putValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_MUSIC);
                break;
            case "gallery":
                extras.putValue(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_GALLERY);
                break;
        }
        AnalyticsHolder.monitor.trackEvent(Event.REMOVE_SHARE, extras);
        // The callback runs only after removeShare returns and the event is tracked; null means no
        // follow-up.
        if (afterActionRunnable != null){
            afterActionRunnable.run();
        }
    }

    /**
     * Reached only from the prompt callback in requestToggleCollaboration; the last flag is passed
     * on as the toast switch.
     */
    private void toggleLabelCollaboration(final Label label, final boolean isNewStatusShared, final boolean shouldIntroduceYouself) {
        setCollaborationEnabled(label, isNewStatusShared, shouldIntroduceYouself);
    }

    public void addItemsToLabel(Vector<Long> itemIds, Label label, boolean isSyncing) {
        // Rechecks connection and label, which also covers the deferred path that reaches here
        // later from the prompt callback.
        if (!isValidLabel(label)) {
            return;
        }

        new AddToLabelHandler(account, controller).addToLabel(itemIds, label, isSyncing, screen);
    }

    /**
     * Maps the label type to the word put into the share dialog title; any type other than gallery
     * or docs yields an empty string, so the placeholder is simply removed.
     */
    private String getLabelTypeTitle(final Label label) {
        switch (label.getLabelType()) {
            case "gallery":
                return strings.getString("share_collaboration_dialog_label_type_album");
            case "docs":
                return strings.getString("share_collaboration_dialog_label_type_set");
        }
        return "";
    }

    /**
     * The connection check runs before the null check, so it happens even for a null label; both
     * must pass for any guarded action to proceed.
     */
    private static boolean isValidLabel(final Label label) {
        return hasConnection() && label != null;
    }

    /**
     * Passes overrideRemote on as the isSyncing flag; used as the prompt callback in addItems.
     */
    private void addItemsToLabelDeferred(final Vector itemIds, final Label label, final boolean overrideRemote) {
        addItemsToLabel(itemIds, label, overrideRemote);
    }

    /**
     * Overridable factory for the manager handed to the album dialog.
     */
    protected MediaSetManager getCollaborationManager() {
        return MediaSetSapiManager.create();
    }

    /**
     * Overridable factory for the storage that setCollaborative is called on; it is fetched on
     * every call.
     */
    protected LabelStorage getLabelSource() {
        return CollaborativeLabelsManager.createDefault();
    }

    /**
     * Opens the album dialog on the screen's activity for this label, after the connection and
     * label checks.
     */
    private void startCollaboration(final Label label) {
        if (!isValidLabel(label)) {
            return;
        }

        final AlbumDialog dialog =  AlbumDialog.create(screen.getScreenActivity(), controller)
                .forLabel(label, getCollaborationManager());
        dialog.show();
    }

    private void startSharing(Label label) {
        Runnable collaborate = () -> requestCollaboration(label);
        // Passes 126 as the prompt code; collaboration starts only from the prompt's callback.
        IntroduceYourselfUtil.create().introduceWithParams(screen, 126,
                collaborate, IntroduceYourselfUtil.actionOnLabelParams(label.getLabelType()));
    }

    private void requestCollaboration(Label label) {
        startCollaboration(label);
    }

    private void setCollaborationEnabled(final Label label, final boolean collaborative, final boolean showNotification) {
        if (!isValidLabel(label)) {
            return;
        }

        // The toast appears at once, before the background thread has done anything, so it
        // announces the request rather than its outcome.
        if (showNotification) {
            if (collaborative) {
                ToastHelper.showLocalizedToast(strings.getString("enabling_collaboration_label_toast"));
            } else {
                ToastHelper.showLocalizedToast(strings.getString("disabling_collaboration_label_toast"));
            }
        }

        // The storage call runs off the calling thread and is not waited for; errors surface only
        // as a notification from setCollaborationLabelEnabled.
        new Thread(() -> setCollaborationLabelEnabled(label, collaborative)).start();
    }

    private void setCollaborationLabelEnabled(final Label label, final boolean collaborative) {
        try {
            getLabelSource().setCollaborative(label, collaborative);
        } catch (Exception e) {
            // Any exception from storage becomes a permanent error notification whose title
            // depends on the requested direction; nothing is rethrown.
            ErrorNotification.create(
                    collaborative ? strings.getString("enabling_collaboration_label_toast_error") :
                            strings.getString("disabling_collaboration_label_toast_error"),
                    strings.getString("enable_disable_collaboration_detail_error"),
                    ErrorNotification.PersistenceType.PERMANENT).show();
        }
    }

    /**
     * Collaborative when already shared or when the origin differs from DEFAULT's string; for
     * example an unshared label with a null origin counts as collaborative, because equals(null)
     * is false.
     */
    private boolean isCollaborative(final Label label) {
        return label.haveBeenShared() ||
                !Labels.Origin.DEFAULT.toString().equals(label.getOrigin());
    }

    private void enableLabelCollaboration(final Label label) {
        setCollaborationEnabled(label, true, false);
    }

    /**
     * The runnable runs right after the background thread is started, without waiting for
     * collaboration to be enabled, and no toast is shown.
     */
    private void enableCollaborationThen(final Label label, final Runnable benefitOfCollaborationRequest) {
        enableLabelCollaboration(label);
        benefitOfCollaborationRequest.run();
    }

    /**
     * Delegates to leaveLabel, so it shows the leave toast rather than the delete toast.
     */
    private static void deleteLabel(Label label, final Runnable afterActionRunnable) {
        leaveLabel(label, afterActionRunnable);
    }

    /**
     * Used by confirmDeleteLabel; passing true makes removeLabel show the delete toast.
     */
    private static void deleteLabelAndNotify(final Label label, final Runnable afterActionRunnable) {
        removeLabel(label, afterActionRunnable, true);
    }

    private static void renameLabel(final Label label, final RefreshablePlugin account, String newName) {
        final String oldName = label.getName();
        // An unchanged name does nothing; otherwise the name is set on the Label object before
        // publishLabel, which can still return early without a connection.
        if (!newName.equals(oldName)) {
            label.setName(newName);
            publishLabel(label, account);
        }
    }

    /**
     * Static, so it takes strings from the Controller singleton; the confirm callback receives the
     * edited text and hands it to renameLabel, and cancel has no action.
     */
    public static void showRenameDialog(final Activity activity, final Label label, final RefreshablePlugin account) {
        final MessageLookup strings = Controller.getInstance().getSourceManager();

        ServiceLocator.getDialogManager().showActivityEditTextDialog(activity,
                strings.getMessageWithFallback("label_view_menu_name_face", account.getName(), label.getOrigin()),
                label.getName(), false, strings.getString("label_view_name_face_dialog_ok"),
                newName -> renameLabel(label, account, newName), strings.getString("dialog_cancel"), null);

    }

    public static void removeLabel(Label label, final Runnable afterDeleteLabel, final boolean showNotification) {
        // The label is hidden in storage before the caller's callback and the DELETED bus message,
        // so both see it already marked deleted; the scheduler is told afterwards and the optional
        // toast comes last.
        long labelId = hideLabel(label);

        if (afterDeleteLabel != null) {
            afterDeleteLabel.run();
        }

        GlobalEventBus.post(new LabelsBusMessage(labelId, BusMessage.Action.DELETED));

        ServiceLocator.getLabelWorkScheduler().onLabelDeleted(label);

        if (showNotification) {
            showDeleteToast(label);
        }
    }

    /**
     * Does not publish directly: after the connection check it asks the label work scheduler to
     * rename the label for the account's id.
     */
    public static void publishLabel(Label label, final RefreshablePlugin account) {
        if (!isValidLabel(label)) {
            return;
        }
        ServiceLocator.getLabelWorkScheduler().renameLabel(label, account.getId());
    }

    private static void showLeaveToast(final Label label) {
        final Controller controller = Controller.getInstance();
        // Picks the message by label type, then replaces ${LABEL_NAME} with the label's name
        // before posting it through the sync manager.
        controller.getSyncManager().postToast(StringUtils.replaceAll(controller.getSourceManager().getMessageWithFallback("leave_label_toast",
                label.getLabelType()), "${LABEL_NAME}", label.getName()));
    }

    private static void showDeleteToast(final Label label) {
        final Controller controller = Controller.getInstance();
        // Unlike the leave toast, the message is looked up with gallery and the label's origin
        // rather than the label type.
        controller.getSyncManager().postToast(StringUtils.replaceAll(controller.getSourceManager().getMessageWithFallback("delete_label_toast",
                "gallery", label.getOrigin()), "${LABEL_NAME}", label.getName()));
    }

    /**
     * Same steps as removeLabel with the notification always on, but it posts the leave toast
     * instead.
     */
    public static void leaveLabel(Label label, final Runnable afterLeaveRunnable) {
        long labelId = hideLabel(label);

        if (afterLeaveRunnable != null) {
            afterLeaveRunnable.run();
        }

        GlobalEventBus.post(new LabelsBusMessage(labelId, BusMessage.Action.DELETED));

        ServiceLocator.getLabelWorkScheduler().onLabelDeleted(label);

        showLeaveToast(label);
    }

    public static Long hideLabel(final Label label) {
        // Only hides; the returned id is the label's own id, which callers unbox into a long.
        return setLabelHidden(label, true);
    }

    public static boolean hasConnection() {
        // Every call goes through the Controller singleton, handing the localized no-connection
        // text to the sync manager's check.
        return Controller.getInstance().getSyncManager().isConnectedOrToast(Controller.getInstance().getSourceManager().getString("no_connection_toast"));
    }

    public void removeSharedLabel(final Label label) {
        // Overload with no follow-up callback.
        confirmRemoveSharedLabel(label, null);
    }

    public void confirmRemoveSharedLabel(final Label label, final Runnable afterActionRunnable) {
        if (!isValidLabel(label)) {
            return;
        }

        Runnable removeRunnable = () -> unshareLabel(label, afterActionRunnable);
        // Nothing is unshared until the dialog's remove action runs; ${ALBUM_NAME} in the message
        // becomes the label's name.
        String message = StringUtils.replaceAll(strings.getString("share_label_remove_message"), "${ALBUM_NAME}", label.getName());
        controller.getSyncManager().showThreeButtonDialog(screen, message,
                removeRunnable,
                strings.getString("share_label_remove_action"),
                null,
                strings.getString("dialog_cancel"), 0);
    }

    public void shareLabel(final Label label) {
        if (!isValidLabel(label)) {
            return;
        }

        // The collaborative-edit dialog is skipped for already shared labels; either way
        // startSharing then shows the introduce-yourself prompt.
        showCollaborativeEditDialog(label, () -> startSharing(label));
    }

    public void confirmLeaveLabel(final Label label, final Runnable afterActionRunnable) {
        if (!isValidLabel(label)) {
            return;
        }

        String message = StringUtils.replaceAll(strings.getMessageWithFallback("message_leave_label" ,
                label.getLabelType()), "${LABEL_NAME}", label.getName());
        // The timed dialog's action goes through deleteLabel, that is leaveLabel, so the label is
        // hidden locally and the leave toast shown.
        Runnable leave = () -> deleteLabel(label, afterActionRunnable);
        controller.getSyncManager().showTimedDialog(screen, message, leave, null, 0);
    }

    public void confirmDeleteLabel(final Label label, final Runnable afterActionRunnable) {
        if (!isValidLabel(label)) {
            return;
        }

        // The stored record is read by the label's id; a set_id other than -1 selects the
        // shared-label wording.
        StorageRecord record = Controller.getInstance().getLabels().getLabelRecord(label.getId());

        String msgKey = record.getLong(record.getFieldIndex("set_id")) != -1L
                ? "sourcefilteredview_delete_shared"
                : "sourcefilteredview_delete";
        String buttonKey = "delete_label_confirm_delete";

        if (label.isHighlight()) {
            msgKey = "sourcefilteredview_delete_highlight";
            buttonKey = "common_discard";
        }

        // Checked after the highlight case, so a label that is both highlight and face gets the
        // face message; both use the discard button.
        if (label.isFace()) {
            msgKey = "sourcefilteredview_delete_face";
            buttonKey = "common_discard";
        }

        // The fallback lookup is keyed by the account name, unlike the leave dialog which uses the
        // label type.
        String message = StringUtils.replaceAll(strings.getMessageWithFallback(msgKey,
                this.account.getName()), "${LABEL_NAME}", label.getName());

        Runnable delete = () -> deleteLabelAndNotify(label, afterActionRunnable);
        dialogHandler.showTwoButtonDialog(screen, null, message,
                strings.getString(buttonKey), delete,
                strings.getString("delete_label_cancel_delete"), null);
    }

    public void addItems(Vector<Long> itemIds, Label label, boolean isSyncing) {
        if (!isValidLabel(label)) {
            return;
        }

        Label ileLabel = label;
        // With id -1 the given label is used as is; otherwise it is reloaded from Labels so the
        // collaborative check sees the stored sharing state and origin.
        if (ileLabel.getId() != -1L) {
            final Label storedLabel = new Labels().getLabel(ileLabel.getId());
            // Collaborative labels need the prompt with code 128 first; items are added only in
            // its callback and this call returns at once.
            if(isCollaborative(storedLabel)) {
                Runnable addPictures = () -> addItemsToLabelDeferred(itemIds, storedLabel, isSyncing);
                IntroduceYourselfUtil.create().introduceWithParams(screen, 128,
                        addPictures, IntroduceYourselfUtil.actionOnLabelParams(label.getLabelType()));
                return;
            }
            // Non-collaborative labels continue with the stored copy, not the caller's object.
            ileLabel = storedLabel;
        }
        addItemsToLabel(itemIds, ileLabel, isSyncing);
    }

    public void removeItems(List<Long> imgIds, Long labelId) {
        // Hands the item ids and label id to a LabelMergeTask and starts it; no connection check
        // happens here.
        final LabelMergeTask mergeTask = new LabelMergeTask(imgIds, labelId);
        mergeTask.startMerge();
    }

    public static Long setLabelHidden(final Label label, final boolean hidden) {
        Labels labels = Controller.getInstance().getLabels();
        long labelId = label.getId();
        // Both the deleted and dirty flags are set for the id; hidden false clears deleted but
        // still marks the label dirty.
        labels.setLabelDeleted(labelId, hidden);
        labels.setLabelDirty(labelId, true);

        return labelId;
    }

    /** Opens the label's members screen, as the label menu's members entry does. */
    public void showLabelOptions(Label label) {
        // Only the label id reaches the members screen, under EXTRA_LABEL_ID.
        java.util.Map<String, Object> data = new java.util.Hashtable<>();
        data.put("EXTRA_LABEL_ID", label.getId());
        controller.getSyncManager().showScreenWithData(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, data);
    }

    public void publishLabelWithAccount(Label label) {
        publishLabel(label, account);
    }

    public void moveItemToLabel(final Long itemId, final Label label) {
        if (!isValidLabel(label)) {
            return;
        }

        // Schedules setLabelCover for the item on this label with the account's id.
        ServiceLocator.getLabelWorkScheduler().setLabelCover(itemId, label, account.getId());
    }

    public void requestToggleCollaboration(final Label label, final boolean isNewStatusShared, final boolean shouldIntroduceYouself) {
        if (!isValidLabel(label)) {
            return;
        }

        // The toggle runs only from the prompt callback, with code 125 identifying this prompt.
        Runnable toggleRunnable = () -> toggleLabelCollaboration(label, isNewStatusShared, shouldIntroduceYouself);
        IntroduceYourselfUtil.create().introduceWithParams(screen, 125,
                toggleRunnable, IntroduceYourselfUtil.actionOnLabelParams(label.getLabelType()));
    }

    private static String alreadySharedMessage() {
        return "label already has been shared, collaborative edit dialog not required";
    }

    protected void showCollaborativeEditDialog(final Label label, Runnable afterActionRunnable) {
        // afterActionRunnable must be non-null: it runs directly for shared labels, and otherwise
        // both dialog buttons lead to it, the positive one after enabling collaboration in the
        // background.
        if (label.haveBeenShared()) {
            LogUtils.debug("LabelActionsHandler", LabelActionsHandler::alreadySharedMessage);
            afterActionRunnable.run();
            return;
        }

        ServiceLocator.getDialogManager().showTwoButtonDialog(screen, strings.getString("share_collaboration_dialog_title").replace("$LABEL_TYPE$", getLabelTypeTitle(label)),
                strings.getString("share_collaboration_dialog_msg"), strings.getString("share_collaboration_dialog_positive"),
                () -> enableCollaborationThen(label, afterActionRunnable), strings.getString("share_collaboration_dialog_negative"),
                afterActionRunnable);
    }
}
