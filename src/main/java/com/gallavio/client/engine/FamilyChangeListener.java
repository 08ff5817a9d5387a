/*
 * Turns family bus messages into user notifications. A growing member list shows a new-members
 * notice. Remotely added items owned by someone else show a thumbnail notice and mark the snackbar
 * store as synced. Model changes are handled at once by comparing member names of the old and new
 * model. FamilyItemAdded events go into a subject whose pipeline drops first-sync events, maps
 * them to item ids and keeps only items whose stored owner differs from the current username. It
 * then applies a 10 second throttleLast, so at most one item id per window reaches
 * onItemThrottled.
 */
package com.gallavio.client.engine;

import app.family.storage.FamilyModel;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.controller.SnackbarTimestampStore;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.RxUtils;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import eventbus.BusListener;

public class FamilyChangeListener implements BusListener {
    private Controller controller;
    /**
     * Fed by onBusMessage with every FamilyItemAdded; the pipeline built in the constructor is its
     * subscriber.
     */
    private PublishSubject<FamilyItemAdded> addedSubject;

    @SuppressWarnings("deprecation")
    public FamilyChangeListener(Controller controller) {
        this.controller = controller;
        addedSubject = PublishSubject.create();
        // The ownership filter does a storage lookup for every remote event before throttling.
        // throttleLast then keeps only the newest survivor per window: ids 5, 6 and 7 arriving
        // within one 10 second window result in a single notification for 7.
        addedSubject
                .filter(this::isAddedRemotely)
                .map(FamilyItemAdded::getItemId)
                .filter(this::isOwnedByOther)
                .throttleLast(getThrottleMillis(), TimeUnit.MILLISECONDS)
                .subscribe(this::onItemThrottled, RxUtils.LOG_ERROR);
    }

    @SuppressWarnings("deprecation")
    private Set<String> extractMemberNames(FamilyModel model) {
        // A set is used, so two members with the same name count once and cannot show up as an
        // addition.
        Set<String> memberIds = new HashSet<>();
        for (FamilyModel.Member member : model.getMembers()) {
            memberIds.add(member.getName());
        }
        return memberIds;
    }

    private void onFamilyModelChanged(FamilyModelChangeBusMessage message) {
        FamilyModel newModel = message.getNewModel();
        FamilyModel oldModel = message.getOldModel();

        // Ignore if old model has no members
        if (oldModel.hasNoMembers()) {
            // Skipping an empty old model means the first population of the family, for example 0
            // to 3 members, shows no invite.
            return;
        }

        // Only additions matter; a change that only removes members yields an empty set and
        // nothing is shown.
        Set<String> newMembers = findNewMembers(oldModel, newModel);
        if (!newMembers.isEmpty()) {
            onMembersAdded(newModel, newMembers);
        }
    }

    private boolean isAddedRemotely(FamilyItemAdded event) {
        // Items delivered as part of the first sync are not treated as new arrivals.
        return !event.isFirstSync();
    }

    @SuppressWarnings("deprecation")
    private boolean isOwnedByOther(Long itemId) {
        // The record comes from the active table of the local source reached through the
        // Controller singleton, not through the controller field.
        StorageRecord record = MediaMetadataUtils.getItemByKey(
            itemId,
            Controller
                .getInstance()
                .getConnector()
                .getLocalSource()
                .getActiveTable()
        );
        String owner = record.getStringField(
            record.getFieldIndex("owner")
        );
        String username = new ProfileHelper()
            .getConfiguration()
            .getUsername();
        // A null owner counts as not owned by another user, so such items are filtered out.
        return owner != null &&  !owner.equals(username);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBusMessage(BusMessage message) {
        // Any other message type is ignored.
        if (message instanceof FamilyModelChangeBusMessage) {
            onFamilyModelChanged((FamilyModelChangeBusMessage) message);
        } else if (message instanceof FamilyItemAdded) {
            FamilyItemAdded familyItemAdded = (FamilyItemAdded) message;
            addedSubject.onNext(familyItemAdded);
        }
    }

    @SuppressWarnings("deprecation")
    protected Set<String> findNewMembers(FamilyModel oldModel, FamilyModel newModel) {
        Set<String> oldMemberIds = extractMemberNames(oldModel);
        Set<String> newMemberIds = extractMemberNames(newModel);
        // find added member ids
        newMemberIds.removeAll(oldMemberIds);
        return newMemberIds;
    }

    @SuppressWarnings("deprecation")
    protected void onMembersAdded(FamilyModel newModel, Set<String> newMembers) {
        showFamilyInvite();
    }

    @SuppressWarnings("deprecation")
    protected void onItemThrottled(Long itemId) {
        showItem(itemId);
        refreshFamilyList();
    }

    protected void showItem(Long itemId) {
        controller.getSourceState().showThumbnailNotification(itemId);
    }

    @SuppressWarnings("deprecation")
    protected void showFamilyInvite() {
        new NotificationController(controller).showNewMembersInFamily();
    }

    @SuppressWarnings("deprecation")
    protected void refreshFamilyList() {
        // Fire-and-forget: completion is ignored and errors are only logged.
        new SnackbarTimestampStore()
                .markSyncedAsync()
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }

    public boolean isEnabled() {
        return false;
    }

    protected long getThrottleMillis() {
        // 10 seconds, that is 10000 ms; the constructor reads this once, so changing it affects
        // only listeners created afterwards.
        return TimeUnit.SECONDS.toMillis(10);
    }
}
