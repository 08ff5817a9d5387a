/*
 * Changes a label's collaborative flag on the server through the SAPI client and then mirrors the
 * change into the local labels table. It also opens a cursor over the labels joined with their
 * item memberships. The remote call comes first, so the local row is rewritten only after the
 * server call returns. Log messages are passed as suppliers rather than as prebuilt strings.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiClient;
import com.gallavio.util.Log;

import app.mediametadata.MediaMetadataUtils;

public class CollaborativeLabelsManager implements LabelStorage {

    private Labels labels;
    private SapiClient sapiClient;

    public CollaborativeLabelsManager(Labels labels, SapiClient sapiClient) {
        this.labels = labels;
        this.sapiClient = sapiClient;
    }

    public static CollaborativeLabelsManager createDefault() {
        // Wires the labels from the controller singleton with a SAPI client from
        // LabelSapiManager.create().
        return new CollaborativeLabelsManager(Controller.getInstance().getLabels(), LabelSapiManager.create());
    }

    @Override
    public void setCollaborative(Label label, boolean isCollaborative) throws Exception {
        try {
            Log.debug("CollaborativeLabelsManager", () -> {
                return collaborationMessage(label, isCollaborative);
            });
            // If this call throws, neither the label object nor the stored row changes; the
            // exception is logged and rethrown.
            this.sapiClient.setLabelCollaborative(label.getGuid(), isCollaborative);
            Log.debug("CollaborativeLabelsManager", () -> {
                return successMessage();
            });
            label.setIsCollaborative(isCollaborative);
            Table labelTable = labels.getLabelsTable();
            StorageRecord record = labels.getLabelRecord(label.getId());
            // The flag is stored as a long, 1 for collaborative and 0 otherwise, on the row
            // fetched by the label's local id.
            record.setLong(record.getFieldIndex("collaborative"), isCollaborative ? 1 : 0);
            MediaMetadataUtils.updateItem(record, labelTable);
        } catch (Exception e) {
            Log.errorLazy("CollaborativeLabelsManager", () -> {
                return collaborationErrorMessage(label);
            }, e);
            throw e;
        }
    }

    private static String collaborationMessage(Label label, boolean isCollaborative) {
        return String.format("Settings collaborative flag for label with guid %s, new value %s", label.getGuid(), isCollaborative);
    }

    private static String collaborationErrorMessage(Label label) {
        return "Error setting label collaboration for label: " + label.getGuid();
    }

    private static String successMessage() {
        return "SAPI called with success. Going to update the DB";
    }

    @Override
    public RecordCursor openLabelTable(String lastLabelGuid, boolean reverse) {
        Log.debug("CollaborativeLabelsManager", () -> {
            return loadingMessage();
        });
        RecordCursor labelsCursor = null;
        try {
            Table labelsTable = labels.getLabelsTable();
            Table labelItemsTable = labels.getLabelItemsTable();
            String primaryTable = labelsTable.getTableName();
            String joinCondition = labels.buildItemLabelJoinClause();
            labelsTable.open();
            labelItemsTable.open();
            String orderColumn = null;
            // An order is applied only when a last label guid is given; with null, the query runs
            // without an order clause.
            if (lastLabelGuid != null) {
                orderColumn = Labels.buildSingleOrderBy(primaryTable, lastLabelGuid, reverse);
            }
            // Selects from both tables joined by the Labels join clause, with the items table's
            // label_id column passed after the FROM list.
            labelsCursor = labelsTable.queryRows(null, null, joinCondition, null, primaryTable + ", " + labelItemsTable.getTableName(), labelItemsTable.getTableName() + ".label_id", null, orderColumn, null, true);
        } catch (Exception e) {
            Log.errorLazy("CollaborativeLabelsManager", () -> {
                return readErrorMessage();
            }, e);
        }
        // Stays null if opening or querying throws, so callers must check it before iterating.
        return labelsCursor;
    }

    private static String loadingMessage() {
        return "Loading the collaborative labels from DB";
    }

    private static String readErrorMessage() {
        return "Error reading the collaborative labels from DB";
    }
}
