/*
 * Builds the action menu for a media selection and runs the chosen action, reporting progress to
 * an optional Delegate. buildMenu walks the selected entities and adds items whose action ids pass
 * both the ActionFilter and ActionService checks. onMenuItemSelected passes an item's id and data
 * to dispatchAction, which routes each known id to a handler. Some handlers report finished at
 * once, while others hand work to ActionService with this object as the listener and report when
 * onActionComplete or onRealTimesComplete is called back. The selection must be set, through the
 * four-argument constructor or setSelectionAndFilter, before building a menu or dispatching,
 * because most paths read it.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;

import actions.ActionFilter;
import actions.ActionService;
import logging.Logger;
import app.res.StringResIds;
import settings.AppSettings;
import features.FeatureFlags;
import notification.NotificationBar;
import app.media4.TransferManager;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.ExistingGroup;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements both ActionService listener interfaces, so the same object receives select and delete
 * results through onActionComplete and titled RealTimes saves through onRealTimesComplete.
 */
public class MediaActionViewController implements
        ActionService.ActionListener,
        ActionService.RealTimesCompletionListener {
    /**
     * Taken from the singleton when the object is built; the menu checks (canSelect, canDelete)
     * and the select and delete calls all go through this one reference.
     */
    private ActionService actionService = ActionService.getInstance();
    /**
     * Null after the no-argument and one-argument constructors. buildMenu, performWithSelection,
     * confirmSelectionAction, saveRealTimes and showRealTimesOptions all dereference it.
     */
    private Selection selection;
    /**
     * Always assigned by initFilter; the menu builders ask isEnabled(actionId) before adding each
     * item.
     */
    private ActionFilter filter;
    /**
     * Controls whether a NotificationBar message is shown when a RealTimes save or titled save
     * succeeds; it does not affect delegate callbacks.
     */
    private boolean notifyOnComplete = true;

    // delegate

    public interface Delegate {
        /**
         * Sent before an action starts, with the same action id that dispatchAction routed.
         */
        public void mediaActionViewControllerWillPerformAction(MediaActionViewController mediaActionViewController, int action);
        /**
         * In this class didCancel is always false, because notifyActionFinished is the only caller
         * of notifyPresentationDidComplete.
         */
        public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int action, boolean didCancel);
        /**
         * Sent only for RealTimes work: action 37 passes the saved group, and action 38 passes the
         * destination group from the titled save.
         */
        public void mediaActionViewControllerActionDidComplete(MediaActionViewController mediaActionViewController, int action, Object result);
    }

    /**
     * Optional. Every notify method checks it for null, so with no delegate the actions still run
     * silently.
     */
    private Delegate delegate;

    // construction

    public MediaActionViewController() {
    }

    /**
     * Chains to the no-argument constructor, so selection and filter stay unset until
     * setSelectionAndFilter is called.
     */
    public MediaActionViewController(MediaItemGroup album) {
        this();
    }

    /**
     * The viewController and album arguments are not stored; only sel and filter shape the
     * object's state.
     */
    public MediaActionViewController(ViewController viewController, MediaItemGroup album, Selection sel, ActionFilter filter) {
        this(album);

        // a non-null selection is required
        Objects.requireNonNull(sel);

        // only a single item is supported
        if (sel.size() > 1) {
            // For example, a two-entity selection throws here before selection or filter is
            // assigned.
            throw new IllegalArgumentException();
        }

        selection = sel;

        // Must come after the assignment above, because a null filter makes initFilter iterate the
        // selection's entities.
        initFilter(filter);
    }

    // actions

    private void resumeTransfer(Transfer transfer) {
        // Runs synchronously: will-perform, the state change and finished are all reported for
        // action 13 before this returns. A type 1 transfer's entry reads pause, so it is paused;
        // any other is set to 1.
        notifyWillPerformAction(13);

        transfer.setState(transfer.getType() == 1 ? Transfer.STATE_PAUSED : 1);

        notifyActionFinished(13);
    }

    /**
     * If any video story has an unsupported theme, an alert is shown and the method returns
     * without any delegate callback. Otherwise will-perform(1) is sent, and finished arrives later
     * through onActionComplete.
     */
    private void performSelectionAction(final Selection sel) {
        if (!canPerformOn(sel.getVideoStories())) {
            return;
        }

        notifyWillPerformAction(1);

        actionService.select(sel, this);
    }

    private void confirmSelectionAction() {
        // The delete works on this snapshot taken when the dialog opens, not on whatever selection
        // the field holds when the user answers.
        final Selection selectionCopy = new Selection(selection.getEntities());
        final int selectionSize = selectionCopy.size();

        Resources res = getResources();

        // Exactly one entity picks the singular message; any other size, including zero, picks the
        // plural one.
        String messageFormat = res.getString((selectionSize == 1 ? StringResIds.dstr_delete_generic_request_s : StringResIds.dstr_delete_generic_request_m));

        ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController statusPanelViewController, int resultIndex) {
                // Only result index 1 starts the delete. Any other index closes the dialog with no
                // will-perform or finished callback for action 2.
                if (1 == resultIndex) {
                    notifyWillPerformAction(2);

                    actionService.delete(selectionCopy, MediaActionViewController.this);
                }
            }
        };

        // Returns as soon as the dialog is shown; the delete happens later inside the handler
        // above.
        ChoiceDialogController.showItemsDialogRes(StringResIds.dstr_delete_s, messageFormat,
                StringResIds.dstr_item_delete, StringResIds.dstr_cancel, null, handler);
    }

    private void performCustomAction() {
        // Only will-perform is sent for action 36; this class sends no finished or complete
        // callback for it.
        notifyWillPerformAction(36);
    }

    private void saveRealTimes(final List<MediaItem> items) {
        notifyWillPerformAction(37);

        // The first selected entity is cast to RealTimesGroup, so a selection that starts with any
        // other entity type fails here.
        final RealTimesGroup group = (RealTimesGroup) selection.first();

        // make sure the scene selection matches the theme
        group.setSceneCount(group.getTheme().getSceneCount());

        // Called on the calling thread, before the background task reads and rewrites the group's
        // items.
        group.prepareForSave();

        // save to the media library in the background
        new AsyncTask<Void, Void, Void>() {
            // Set on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
            // after doInBackground returns, so the value is visible there.
            private boolean failed;

            @Override
            protected Void doInBackground(Void... params) {
                List<MediaItemGroup> groupToSave = new ArrayList<MediaItemGroup>();
                groupToSave.add(group);

                try {
                    // replace the virtual items of the group with their underlying items
                    List<MediaItem> groupItems = group.getItems();
                    // The copy is taken before clear() so the loop can read the original items
                    // while the returned list is refilled in place, keeping their order.
                    List<MediaItem> groupItemsCopy = new ArrayList<MediaItem>(groupItems);
                    groupItems.clear();

                    for (MediaItem mediaItem : groupItemsCopy) {
                        if (mediaItem.isVirtual()) {
                            VirtualMediaItem vmi = (VirtualMediaItem) mediaItem;

                            // The local device item is preferred. For example, a virtual item with
                            // no local copy is replaced by its backing item, and non-virtual items
                            // are kept as they are.
                            MediaItem localDeviceItem = vmi.getLocalDeviceItem();

                            if (localDeviceItem != null) {
                                groupItems.add(localDeviceItem);
                            } else {
                                groupItems.add(vmi.getBackingItem());
                            }
                        } else {
                            groupItems.add(mediaItem);
                        }
                    }

                    MediaLibrary.getInstance().save(groupToSave,
                            null,
                            8,
                            64,
                            4,
                            null);
                } catch (AbortedException e) {
                    // A failed save is logged and onPostExecute reports nothing.
                    Logger.error("RP-RealTimes", "RealTimes save failed.", e);
                    failed = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A failed save reaches neither the delegate nor the notification bar, and
                // finished for 37 has already been sent by then.
                if (failed) {
                    return;
                }

                if (null != delegate) {
                    delegate.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 37, group);
                }

                if (notifyOnComplete) {
                    NotificationBar.getInstance().show(AppSettings.getInstance().getCompletionMessage());
                }
            }

        }.execute();

        // Runs right after execute(), before the save finishes, so the delegate sees
        // presentation-complete for 37 before actionDidComplete arrives from onPostExecute.
        notifyActionFinished(37);
    }

    private void showRealTimesOptions() {
        notifyWillPerformAction(38);

        // No finished callback is sent for 38; the outcome arrives only as actionDidComplete
        // through notifyCompletion.
        promptForTitle((RealTimesGroup) selection.first());
    }

    //
    // action helpers
    //

    private void promptForTitle(final RealTimesGroup realTimes) {
        // A group that already has a title completes at once, with the same group as both source
        // and destination and no UI shown.
        if (ActionService.getInstance().hasTitle(realTimes)) {
            notifyCompletion(realTimes, realTimes, null);
        } else {
            // popup the appropriate UI for the title
            final TextInputController input = new TextInputController();
            input.setInitialText(realTimes.getTitle());
            input.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController statusPanelViewController, int resultIndex) {
                    // Any result other than 1 drops the flow, and no completion is reported for
                    // 38.
                    if (1 != resultIndex) {
                        return;
                    }

                    // The text is read on the main thread, before the background query, and
                    // captured for both save paths below.
                    final String s = input.getInputText();

                    new AsyncTask<Void, Void, ExistingGroup>() {
                        @Override
                        protected ExistingGroup doInBackground(Void... params) {
                            // A group with null or empty items skips the lookup, so it returns
                            // null and goes straight to a direct save.
                            if (IMPUtil.isNullOrEmpty(realTimes.getItems())) {
                                return null;
                            }

                            // A match needs the typed title and the group's release date; only the
                            // first result of the query is used.
                            GroupQuery query = GroupQuery.forTitleAndDate(s, realTimes.getReleaseDate());

                            List<ExistingGroup> groups = MediaLibrary.getInstance().query(query);
                            return (!groups.isEmpty() ? groups.get(0) : null);
                        }

                        @Override
                        protected void onPostExecute(ExistingGroup group) {
                            // With a match, saving continues only if the confirmation dialog
                            // returns index 1; the anonymous listener forwards to notifyCompletion
                            // just as this object does.
                            if (null != group) {
                                ChoiceDialogController.showItemsDialogWithTitleRes(
                                        StringResIds.dstr_group_this_real_times_s, StringResIds.dstr_q_1_has_existing_real_times_s, StringResIds.dstr_q_1_has_existing_real_times_s_s,
                                        StringResIds.dstr_cancel, null, new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController statusPanelViewController, int resultIndex) {
                                                if (1 == resultIndex) {
                                                    ActionService service = ActionService.getInstance();
                                                    service.saveWithTitle(realTimes, s, new ActionService.RealTimesCompletionListener() {
                                                        @Override
                                                        public void onRealTimesComplete(RealTimesGroup source, RealTimesGroup dest, Exception e) {
                                                            notifyCompletion(source, dest, e);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                ActionService service = ActionService.getInstance();
                                // With no match, the save runs directly and completion arrives
                                // through onRealTimesComplete.
                                service.saveWithTitle(realTimes, s, MediaActionViewController.this);
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    private void initFilter(ActionFilter filter) {
        if (filter == null) {
            // start with an empty filter
            this.filter = new ActionFilter();

            // union the various selection types
            for (MediaEntity entity : selection.getEntities()) {
                // Each entity adds its own allowed actions, so a mixed selection enables the
                // union. For example, a photo and an album together enable every action either one
                // allows.
                this.filter.add(ActionFilter.forEntity(entity));
            }
        } else {
            // accept the set filter
            this.filter = new ActionFilter(filter);
        }
        // Restriction applies after either branch, so resume/pause (13), select (1) and delete (2)
        // items never appear, even when a caller's filter enables them.
        if (FeatureFlags.getInstance().isRestricted()) {
            this.filter.remove(13);
            this.filter.remove(1);
            this.filter.remove(2);
        }
    }


    //
    // misc utils
    //

    private Resources getResources() {
        AppState state = AppState.getInstance();
        return state.getResources();
    }

    private void showUnavailableAlert() {
        ChoiceDialogController.showDialogByRes(StringResIds.dstr_title_alert_s, StringResIds.dstr_unavailable_feature_video_unsupported_s,
                StringResIds.dstr_dialog_button_ok_s, new ViewController.PresentationCompletionHandler() {
                    // An empty handler: the OK button only closes the dialog, and nothing is
                    // reported to the delegate.
                    public void viewControllerDidFinishPresentation(ViewController statusPanelViewController, int resultIndex) {}
                });
    }

    // shows an alert and returns false if any of the groups has an unsupported theme
    private boolean canPerformOn(List<RealTimesGroup> realTimesGroups) {
        // A null list counts as having no groups, so it returns true.
        if (null != realTimesGroups) {
            for (RealTimesGroup realTimesGroup : realTimesGroups) {
                if (realTimesGroup.getTheme().isUnsupported()) {
                    showUnavailableAlert();
                    return false;
                }
            }
        }

        return true;
    }

    //
    // notifications
    //

    private void notifyCompletion(RealTimesGroup srcGroup, RealTimesGroup destGroup, Exception exception) {
        // Any exception ends the flow with no notification and no delegate callback.
        if (null != exception) {
            return;
        }

        if (notifyOnComplete) {
            NotificationBar.getInstance().show(AppSettings.getInstance().getCompletionMessage());
        }

        if (null != delegate) {
            // Always reports action 38, whether the save came straight from promptForTitle or back
            // through a listener; the result is the destination group.
            delegate.mediaActionViewControllerActionDidComplete(this, 38, destGroup);
        }
    }

    private void notifyWillPerformAction(int action) {
        if (null != delegate) {
            delegate.mediaActionViewControllerWillPerformAction(this, action);
        }
    }

    private void notifyActionFinished(int action) {
        // Finished is reported as presentation-complete with didCancel false.
        notifyPresentationDidComplete(action, false);
    }

    private void notifyPresentationDidComplete(int action, boolean didCancel) {
        if (null != delegate) {
            delegate.mediaActionViewControllerPresentationDidComplete(this, action, didCancel);
        }
    }

    //
    // executing
    //

    public void performAction(int action) {
        // Passes a null context, and resumeTransfer dereferences its Transfer, so action 13 needs
        // dispatchAction with a Transfer instead.
        dispatchAction(action, null);
    }

    void performWithSelection() {
        // Wraps the current selection in a new Selection before the theme check and the select
        // call.
        Selection sel = new Selection(selection);
        performSelectionAction(sel);
    }

    //
    // ActionService.RealTimesCompletionListener impl
    //

    @Override
    public void onRealTimesComplete(RealTimesGroup realTimes, RealTimesGroup realTimesCopy, Exception exception) {
        notifyCompletion(realTimes, realTimesCopy, exception);
    }

    //
    // ActionService.ActionListener impl
    //

    @Override
    public void onActionComplete(ActionService actionService, int action, String title, List<MediaEntity> skippedSelection, List<MediaEntity> successfullySaved, List<MediaEntity> ambiguous, List<Exception> exceptions) {

        // Only actions 8, 4 and 14 get extra handling; for every action, finished is sent with the
        // same id at the end.
        if (action == 8) {
            // A null or empty exception list skips logging.
            if (exceptions != null && exceptions.size() != 0) {
                for (Exception exception : exceptions) {
                    Logger.error("RP-Share", exception.getMessage(), exception);
                }
            }
        } else if (action == 4) {
            if (exceptions != null && exceptions.size() != 0) {
                for (Exception exception : exceptions) {
                    // Only NotEnoughStorageException instances are reported; other exceptions for
                    // action 4 are ignored.
                    if (exception instanceof NotEnoughStorageException) {
                        NotEnoughStorageException notEnoughStorageException = (NotEnoughStorageException) exception;
                        notEnoughStorageException.report();
                    }
                }
            }

        } else if (action == 14) {
            reportSkippedItems(skippedSelection, successfullySaved, ambiguous, exceptions);
        }

        // Also reached for ids with no branch above, such as 1 and 2, which is how select and
        // delete report finished.
        notifyActionFinished(action);
    }

    private void reportSkippedItems(List<MediaEntity> skippedSelection, List<MediaEntity> successfullySaved, List<MediaEntity> ambiguous, List<Exception> exceptions) {
        Resources res = getResources();

        // One notification is shown per skipped entity. For example, three skipped entities give
        // three messages, each formatted with that entity's title.
        for (MediaEntity skipped : skippedSelection){
            String skippedStr = String.format(res.getString(StringResIds.dstr_cannot_add_to_collage_info_s), skipped.getTitle());
            NotificationBar.getInstance().show(skippedStr);

        }
    }

    //
    // dispatching
    //

    public void dispatchAction(int action, Object context) {
        // Stays true for any id that matches no branch, including 0 from a null menu item.
        boolean sendFinished = true;

        if (action == 1) {
            performWithSelection();
            sendFinished = false;
        } else if (action == 2) {
            confirmSelectionAction();
            sendFinished = false;
        } else if (action == 13) {
            resumeTransfer((Transfer)context);
            sendFinished = false;
        } else if (action == 38) {
            showRealTimesOptions();
            sendFinished = false;
        } else if (action == 36) {
            performCustomAction();
            sendFinished = false;
        } else if (action == 37) {
            saveRealTimes((List<MediaItem>) context);
            sendFinished = false;
        }

        if (sendFinished) {
            // Unknown ids report finished as action 0, not the requested id. For example,
            // dispatchAction(99, x) calls presentationDidComplete(this, 0, false).
            notifyActionFinished(0);
        }
    }

    /**
     * The selection is replaced first because initFilter may rebuild the filter from it. Unlike
     * the constructor, this method sets no single-item limit.
     */
    public void setSelectionAndFilter(Selection newSelection, ActionFilter newFilter) {
        selection = newSelection;
        initFilter(newFilter);
    }

    public void buildMenu(Menu menu) {
        // Items are added once per entity. An entity that is video or photo takes the item path
        // first; one matching none of the checks adds nothing.
        for (MediaEntity entity : selection.getEntities()) {
            if (entity.isVideo() || entity.isPhoto()) {
                addItemMenuItems(menu, (MediaItem) entity);
            } else if (entity.isEventGroup()) {
                addGroupMenuItems(menu, (MediaItemGroup) entity);
            } else if (entity.isAlbum()) {
                addAlbumMenuItems(menu, (AlbumGroup) entity);
            } else if (entity.isVideoStory()) {
                addRealTimesMenuItems(menu, (RealTimesGroup) entity);
            }
        }
    }

    public void onMenuItemSelected(MenuItem menuItem) {
        int action = 0;
        Object context = null;

        // A null menu item dispatches action 0 with null context, which only sends finished(0).
        if (menuItem != null) {
            action = menuItem.getId();
            context = menuItem.getData();
        }

        dispatchAction(action, context);
    }

    //
    // menu
    //

    private void addItemMenuItems(Menu menu, MediaItem mediaItem) {
        // Transfers are looked up even when action 13 is filtered out.
        List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(mediaItem);
        Resources res = AppState.getInstance().getResources();

        // An item appears only when the filter enables its id and ActionService allows the action
        // for this entity.
        if (filter.isEnabled(1) && actionService.canSelect(mediaItem)) {
            menu.addResourceItem(StringResIds.dstr_item_select, 1);
        }

        if (filter.isEnabled(2) && actionService.canDelete(mediaItem)) {
            menu.addResourceItem(StringResIds.dstr_item_delete, 2);
        }

        if (filter.isEnabled(13)) {
            boolean isVirtual = false;
            for (Transfer transfer : transfers) {
                String resumeString = null;

                // Type 1 transfers always get the pause text, whatever their state; action 13
                // pauses them.
                if (transfer.getType() == 1) {
                    resumeString = res.getString(StringResIds.dstr_item_transfer_pause);
                } else {
                    String name = transfer.getName();
                    int state = transfer.getState();

                    // State 8 offers resume unless flag bit 0x10 is set. For example, flags 0x11
                    // hide the item, while flags 0x01 show resume.
                    if (state == 8) {
                        isVirtual = (transfer.getFlags() & 0x10) != 0;
                        if (!isVirtual) {
                            resumeString = res.getString(StringResIds.dstr_item_transfer_resume);
                        }
                    } else if (state == 512) {
                        String formatString = res.getString(StringResIds.dstr_info_waiting_to_resume_item);
                        resumeString = String.format(formatString, name);
                    }
                }

                if (resumeString != null) {
                    // The transfer is stored as item data; onMenuItemSelected passes it as
                    // context, and dispatchAction hands it to resumeTransfer.
                    MenuItem item = menu.addTextItem(resumeString, 13, transfer);
                    item.setEllipsize(FileDeleteHandler.getEllipsize());
                }
            }
        }

        if (filter.isEnabled(36)) {
            // Depends only on the filter, with no ActionService check, unlike select and delete.
            menu.addResourceItem(StringResIds.dstr_real_times_create_share_title_s, 36);
        }
    }

    private void addAlbumMenuItems(Menu menu, AlbumGroup albumGroup) {
        if (filter.isEnabled(1) && actionService.canSelect(albumGroup)) {
            menu.addResourceItem(StringResIds.dstr_item_select, 1);
        }
        if (filter.isEnabled(2) && actionService.canDelete(albumGroup)) {
            menu.addResourceItem(StringResIds.dstr_item_delete, 2);
        }
    }

    private void addGroupMenuItems(Menu menu, MediaItemGroup mediaItemGroup) {
        if (filter.isEnabled(1) && actionService.canSelect(mediaItemGroup)) {
            menu.addResourceItem(StringResIds.dstr_item_select, 1);
        }
        if (filter.isEnabled(2) && actionService.canDelete(mediaItemGroup)) {
            menu.addResourceItem(StringResIds.dstr_item_delete, 2);
        }
    }

    private void addRealTimesMenuItems(Menu menu, RealTimesGroup realTimesGroup) {
        if (filter.isEnabled(1) && actionService.canSelect(realTimesGroup)) {
            menu.addResourceItem(StringResIds.dstr_item_select, 1);
        }

        if (filter.isEnabled(37)) {
            // Group type 2 uses the multi-video save text; any other type uses the plain save
            // text, with action 37 in both cases.
            int saveResId = (realTimesGroup.getGroupType() == 2 ? StringResIds.dstr_save_real_times_multi_video_s : StringResIds.dstr_save_real_times_s);
            menu.addResourceItem(saveResId, 37);
        }

        if (filter.isEnabled(38)) {
            // Ad hoc and suggested stories show save text, and other groups show name text; both
            // cases dispatch action 38.
            int nameResId = ((realTimesGroup.isAdHocRtGroup() || realTimesGroup.isSuggestedStory()) ? StringResIds.dstr_save_real_times_s : StringResIds.dstr_name_real_times_s);

            menu.addResourceItem(nameResId, 38);
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setNotifyOnComplete(boolean b) {
        // Set this before an action finishes, since it is read only when a save completes.
        this.notifyOnComplete = b;
    }
}
