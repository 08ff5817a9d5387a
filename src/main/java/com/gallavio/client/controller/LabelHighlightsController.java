package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;

import app.screen.ScreenResult;
import app.screen.ScreenView;

import ui.SelectionMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Presenter for the highlights screen.
 */
public class LabelHighlightsController extends LabelsViewController {


    private Label currentLabel;

    /**
     * Shows labels of origin FLASHBACK and EVENT from refreshable plugin 2048. The label picker is
     * given the same id.
     */
    public LabelHighlightsController(SelectionMode mode, ScreenView screen, LabelCallback callback) {
        super(mode,
                Controller.getInstance().getConnector().getSyncSource(2048),
                Controller.getInstance(),
                screen,
                new String[]{Labels.Origin.FLASHBACK.toString(), Labels.Origin.EVENT.toString()},
                "created",
                false, callback);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getEmptyTitle() {
        return Controller.getInstance().getSourceManager().getString("highlights_empty_view_title");
    }

    @Override
    public String getEmptyText() {
        return Controller.getInstance().getSourceManager().getString("highlights_empty_view_text");
    }

    /**
     * The empty state is never shown, whatever the empty texts say.
     */
    @Override
    public boolean isEmptyStateVisible() {
        return false;
    }

    public void onAddItemsRequested(Label label) {
        new HighlightActionsController().showAddToAlbumDialog(label, host.getScreenActivity());
    }

    /**
     * Undo path of the snackbar. It calls setLabelHidden with false for a label hidden by
     * showDeleteUndoDialog.
     */
    private static void deleteLabelOnly(Label label) {
        LabelActionsHandler.setLabelHidden(label, false);
    }

    /**
     * Second snackbar callback. It removes the label through the source and keeps its items
     * (delItems false).
     */
    private static void deleteLabelViaSource(Label label) {
        deleteLabelFromSource(label, false);
    }

    public static void deleteLabelFromSource(Label label, boolean delItems) {
        LabelActionsHandler.removeLabel(label, null, delItems);
    }

    /**
     * The label is hidden at once. The snackbar then runs one of the two callbacks to restore it
     * or remove it.
     */
    public static void showDeleteUndoDialog(Label label, ScreenView screen) {
        LabelActionsHandler.hideLabel(label);
        Controller.getInstance().getSyncManager().showSnackbar(
                ((android.app.Activity) screen).findViewById(android.R.id.content),
                Controller.getInstance().getSourceManager().getString("highlights_discarded"),
                Controller.getInstance().getSourceManager().getString("highlights_undo_action"),
                () -> deleteLabelOnly(label),
                () -> deleteLabelViaSource(label)
        );
    }

    public void onLabelSelected(Label label) {
        // Must be set before the picker opens, because rename and move read it when the result
        // comes back.
        currentLabel = label;
        launchLabelPicker(label);
    }

    /**
     * Opens a highlight from its notification. The "watch movie" variant plays its montage.
     */
    public void openHighlight(Label label, boolean playMontage) {
        if (playMontage) {
            onLabelPicked(label);
        }
    }

    public void showLabelOptions(Label label, Context context) {
        new HighlightActionsController().showCreateAlbumDialog(label, context);
    }


    private void launchLabelPicker(Label label) {
        Map<String, Object> extras = new HashMap<>();
        //The label picker uses the same refreshable plugin as this controller
        extras.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        // The picker gets the selected label's name as its default name.
        extras.put("PARAM_DEFAULT_ALBUM_NAME", label.getName());

        // Request code 123. The result goes to view, which must be a ScreenResult for this cast.
        Controller.getInstance().getSyncManager().showScreenWithResult(
                Controller.ScreenID.LABEL_PICKER_SCREEN_ID, extras,
                123, (ScreenResult) view);
    }

    /**
     * This method is responsible for clearing the {@link #currentLabel} class variable when the
     * label picker is discarded, cancelled or something else
     */
    public void clearCurrentLabel() {
        this.currentLabel = null;
    }

    /**
     * When a new name is chosen by the user, this method is invoked to apply it to the currently selected label
     *
     * @param newName New name of the currently selected label
     */
    public void renameCurrentLabel(String newName) {
        // If no label was selected, null is passed. The field is cleared afterwards so a later
        // result cannot reuse this label.
        new HighlightActionsController().convertHighlightWithName(currentLabel, newName);
        clearCurrentLabel();
    }

    /**
     * Takes the label result from the label picker and propagates the sourceLabel
     * please note: the {@link #currentLabel} field is written correctly in {@link #onLabelSelected}
     *
     * @param source Label resulting from label picker result
     */
    public void moveCurrentLabel(Label source) {
        new HighlightActionsController().convertHighlight(currentLabel, source);
        clearCurrentLabel();
    }
}
