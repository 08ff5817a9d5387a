/*
 * Backs a label members screen: it loads the label's members off the main thread and hands them to
 * the host as an adapter, answers questions about the label's sharing, collaboration and
 * ownership, and starts leave, unshare and collaboration actions. The label and its owner are
 * looked up once and cached in fields, and every action builds a fresh LabelActionsHandler from
 * the label's plugin and the host's label source. Failures are logged rather than thrown; the
 * owner check then answers false and the member list comes back empty.
 */
package com.gallavio.android.controller;

import com.gallavio.android.adapters.FamilyMemberAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.LabelUserRepository;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.util.Log;

import family.FamilyMember;
import app.screen.ScreenView;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelMembersController {

    private LabelMembersHost host;

    /**
     * label and labelOwner are lazy caches; a null lookup result is not cached and is fetched
     * again on the next call.
     */
    private Long labelId;
    private Label label;
    private FamilyMember labelOwner;

    private Controller controller;
    private LabelUserRepository labelUserRepository;

    /**
     * Private so instances come from create, which supplies the shared Controller and repository
     * singletons.
     */
    private LabelMembersController(LabelMembersHost host, Long labelId, Controller controller, LabelUserRepository labelUserRepository) {
        this.host = host;
        this.labelId = labelId;
        this.controller = controller;
        this.labelUserRepository = labelUserRepository;
    }

    private LabelActionsHandler createLabelAction(Label label) {
        AbstractSource as = controller.getLabels().getPluginForLabel(
                Controller.getInstance().getConnector(), label);
        return new LabelActionsHandler(
                controller,
                as,
                host.getLabelSource());
    }

    private Label getLabel() {
        if (label == null) {
            label = controller.getLabels().getLabel(labelId);
        }
        return label;
    }

    private FamilyMember getLabelOwner() throws IOException {
        if (labelOwner == null) {
            labelOwner = labelUserRepository.getLabelUser(labelId);
        }
        return labelOwner;
    }

    private static String membersErrorMessage() {
        return "unable to get members for label";
    }

    private static String ownerCheckErrorMessage() { return "Error in isCurrentUserTheLabelOwner: return false"; }

    private static String membersUpdateErrorMessage() {
        return "error updating members";
    }

    /**
     * Reads from LabelUserRepositoryImpl's singleton rather than the injected repository; any
     * exception is logged and yields an empty list, so the host still receives an update.
     */
    private List<? extends FamilyMember> fetchMembers() {
        try {
            return LabelUserRepositoryImpl.getInstance().getLabelUsers(labelId);
        } catch (Exception e) {
            Log.error("LabelMembersViewController", LabelMembersController::membersErrorMessage);
        }
        return new ArrayList<>();
    }

    public static LabelMembersController create(LabelMembersHost host, Long labelId) {
        return new LabelMembersController(host,
                labelId,
                Controller.getInstance(),
                LabelUserRepositoryImpl.getInstance());
    }

    private String leavingLabelMessage() {
        return "Error leaving label " + labelId;
    }

    private String unsharingLabelMessage() {
        return "Error un-sharing label " + labelId;
    }

    private String collaborationErrorMessage() {
        return "Error changing collaboration for label " + labelId;
    }

    private void notifyMembersUpdated(List members) throws Exception {
        // The adapter gets the label's guid along with the members; getLabel runs here on the main
        // thread.
        host.onMembersUpdated(new FamilyMemberAdapter(members, getLabel().getGuid()));
    }

    private static void logMembersError(Throwable error) throws Exception {
        Log.errorWithCause("LabelMembersViewController", LabelMembersController::membersUpdateErrorMessage, error);
    }

    /**
     * Each action resolves the label first, so a failed lookup or handler call is logged under the
     * label id and the runnable is not handed on.
     */
    public void leaveLabel(Runnable labelOpener) {
        try {
            Label label = getLabel();
            createLabelAction(label).confirmLeaveLabel(label, labelOpener);
        } catch (Exception e) {
            Log.errorWithCause("LabelMembersViewController", this::leavingLabelMessage, e);
        }
    }

    public void unshareLabel(Runnable labelRemover) {
        try {
            Label label = getLabel();
            createLabelAction(label).confirmRemoveSharedLabel(label, labelRemover);
        } catch (Exception e) {
            Log.errorWithCause("LabelMembersViewController", this::unsharingLabelMessage, e);
        }
    }

    public void changeCollaboration(boolean isChecked) {
        try {
            Label label = getLabel();
            createLabelAction(label).requestToggleCollaboration(label, isChecked, true);
        } catch (Exception e) {
            Log.errorWithCause("LabelMembersViewController", this::collaborationErrorMessage, e);
        }
    }

    public void loadMembers() {
        // fetchMembers runs on the io scheduler and the host is notified on the Android main
        // thread; errors go to logMembersError.
        Observable
                .fromCallable(this::fetchMembers)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::notifyMembersUpdated, LabelMembersController::logMembersError);

    }

    /**
     * DEFAULT labels count as shared once haveBeenShared is true; any other origin is shared only
     * when it is SHARED. For example a FLASHBACK origin gives false.
     */
    public boolean isSharedLabel() {
        Label label = getLabel();
        if(label.getOrigin().equals(Labels.Origin.DEFAULT.toString())){
            return label.haveBeenShared();
        } else {
            return label.getOrigin().equals(Labels.Origin.SHARED.toString());
        }
    }

    public String getLabelType2() {
        return getLabel().getLabelType();
    }

    /**
     * Compares the owner's user id with the profile's; any exception, including a missing owner,
     * is logged and answered as false.
     */
    public boolean isCurrentUserOwner() {
        try {
            FamilyMember familyMember = getLabelOwner();
            String ownerId = familyMember.getUserId();
            String currentUserId = controller.getConfiguration().getProfileModel().getUserId();
            return ownerId.equals(currentUserId);
        } catch (Exception e) {
            Log.errorWithCause("LabelMembersViewController", LabelMembersController::ownerCheckErrorMessage, e);
            return false;
        }
    }

    public boolean isCollaborativeLabel() {
        return getLabel().isCollaborative();
    }

    /**
     * Implemented by the screen: it receives the members adapter and provides the ScreenView each
     * label action is built with.
     */
    public interface LabelMembersHost {

        void onMembersUpdated(FamilyMemberAdapter members);

        ScreenView getLabelSource();

    }
}
