/*
 * Presenter that routes label menu events to a LabelActionsHandler built over the same controller,
 * data source and view. It forwards activity results and picked labels to an optional callback.
 * Menu actions that open a prompt or picker first check LabelActionsHandler.hasConnection() and do
 * nothing without a connection. Several handlers re-read the label by id from a fresh Labels
 * lookup before acting, so they work on the stored record rather than the instance the menu passed
 * in.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.LabelActionsView;

import app.sync.refresh.RefreshablePlugin;
import app.screen.SettingsView;

import java.util.Vector;

public class LabelActionsPresenter extends LabelsController implements LabelMenuListener {

    /**
     * Empty when the constructor got a null callback; every forward through it is then skipped.
     */
    private final common.Optional<LabelCallback> resultRelay;
    private LabelActionsHandler labelHelper;

    public LabelActionsPresenter(Controller controller, SettingsView view, RefreshablePlugin dataSource, long requestCode, LabelCallback onResultCallback) {
        super(controller, view, dataSource, requestCode);
        this.resultRelay = common.Optional.ofNullable(onResultCallback);
        this.labelHelper = new LabelActionsHandler(controller, dataSource, view);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        resultRelay.ifPresent((LabelCallback l) -> l.onActivityResult(requestCode, resultCode, returnIntent));
    }

    public void openLabel(Label label){
        labelHelper.publishLabelWithAccount(label);
    }

    public void removeShare(Label label) {
        labelHelper.removeSharedLabel(label);
    }

    @Override
    public void onRemoveShare(Label label) {
        removeShare(label);
    }

    public void attachLabel(Long itemId, Label label){
        labelHelper.moveItemToLabel(itemId, label);
    }

    @Override
    public void onRenameLabel(Label label) {
        // Without a connection the tap is ignored. The target is cast to LabelActionsView, so the
        // attached view must implement it or the cast fails.
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) target).promptLabelName(label);
        }
    }

    @Override
    public void onAddToLabel(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) target).launchPickItem(label, LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    @Override
    public void onSetLabelCover(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) target).launchPickItem(label, LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    @Override
    public void onLabelOptions(Label label) {
        // Reloads the label by id so the options are built from the stored record, not the menu's
        // copy.
        long labelID = label.getId();
        Labels labels = new Labels();
        label = labels.getLabel(labelID);
        labelHelper.showLabelOptions(label);
    }

    @Override
    public void onLabelPicked(Label label) {
        // This also requires an attached target. The copy into finalLabel exists because label is
        // reassigned and the lambda needs an effectively final variable.
        if (LabelActionsHandler.hasConnection() && target != null) {
            long labelID = label.getId();
            Labels labels = new Labels();
            label = labels.getLabel(labelID);
            Label finalLabel = label;
            resultRelay.ifPresent((LabelCallback l) -> l.onLabelSelected(finalLabel));
        }
    }

    @Override
    public void onShareLabel(Label label) {
        long labelID = label.getId();
        Labels labels = new Labels();
        label = labels.getLabel(labelID);
        labelHelper.shareLabel(label);
    }

    @Override
    public void onDeleteLabel(Label label) {
        // onLabelDeleted is not called here; it is handed to the handler as the runnable it runs
        // when the deletion goes ahead.
        Runnable deleteLabelAction = this::onLabelDeleted;
        labelHelper.confirmDeleteLabel(label, deleteLabelAction);
    }

    /**
     * The parameter target shadows the inherited target field and here means the destination
     * label.
     */
    public void applyLabelToItems(Vector<Long> items, Label target, boolean removeSourceLabel) {
        labelHelper.addItems(items, target, removeSourceLabel);
    }
}
