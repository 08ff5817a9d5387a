/*
 * Turns the result Intent of a label-picking screen into an add-to-label operation. Both public
 * handlers check the same three extras in a fixed order and log one error and stop at the first
 * missing one. Otherwise they look up the refreshable plugin by id through the controller's
 * connector, parse the item ids from strings to Long, read an optional forced flag, and pass
 * everything to a new AddToLabelHandler. The handlers differ only in the label: an existing
 * serialized Label, or the name of a label to create. Any exception is caught and logged with a
 * per-handler message and is never rethrown.
 */
package com.gallavio.android;

import android.content.Intent;

import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.source.Label;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

public class ActivityResultUtils {

    /**
     * The extras are checked as plugin id, then items, then label, so only the first missing one
     * is logged. A null data Intent throws NullPointerException inside the try and ends up in the
     * catch log.
     */
    public static void handleAddItemsResult(Intent data, ScreenView screenView, Controller controller) {
        try {
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Log.errorLazy("ActivityResultUtils", () -> pluginIdNotFoundMessage());
            } else if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                Log.errorLazy("ActivityResultUtils", () -> itemsNotFoundMessage());
            } else if (!data.hasExtra("RESULT_LABEL_SELECTED")) {
                Log.errorLazy("ActivityResultUtils", () -> labelNotFoundMessage());
            } else {
                // The default of 0 applies only if the extra is stored under a non-int type,
                // because its presence was already checked.
                int rpID = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
                RefreshablePlugin refreshablePlugin = controller.getConnector().getSourceById(rpID);
                // A value that is not a Label throws ClassCastException here, which the catch logs
                // before any items are added.
                Label labelSelected = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                Log.infoLazy("ActivityResultUtils", () -> selectedLabelMessage(labelSelected));
                // Each string is parsed to a Long, so ["12", "7"] becomes [12L, 7L]. A non-numeric
                // entry throws NumberFormatException and aborts the whole call before any handler
                // is created.
                List items = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
                Vector<Long> itemsIds = new Vector<Long>();
                for (Object item : items) {
                    itemsIds.add(Long.valueOf(Long.parseLong((String) item)));
                }
                // A missing PARAM_BWS_FORCED extra counts as false.
                boolean isBwsForced = data.getBooleanExtra("PARAM_BWS_FORCED", false);
                AddToLabelHandler addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
                addToLabelHandler.addToLabel(itemsIds, labelSelected, isBwsForced, screenView);
            }
        } catch (Exception ex) {
            Log.errorLazyWithCause("ActivityResultUtils", () -> addItemsFailedMessage(), ex);
        }
    }

    /**
     * The label is rendered with string concatenation, so a null label prints as "null".
     */
    private static String selectedLabelMessage(final Label labelSelected) {
        return "Selected label result: " + labelSelected;
    }

    private static String pluginIdNotFoundMessage() {
        return "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot add items to label";
    }

    private static String itemsNotFoundMessage() {
        return "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot add items to label";
    }

    private static String labelNotFoundMessage() {
        return "LabelPickerScreen.RESULT_LABEL_SELECTED not found in Intent data. Cannot add items to label";
    }

    private static String addItemsFailedMessage() {
        return "Error adding items to label";
    }

    /**
     * Follows the same checks and parsing as handleAddItemsResult. The label comes from
     * RESULT_CREATE_NEW_LABEL as a plain name string and goes to addItemsToLabel instead of
     * addToLabel.
     */
    public static void handleCreateLabelResult(Intent data, ScreenView screenView, Controller controller) {
        try {
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Log.errorLazy("ActivityResultUtils", () -> createPluginIdNotFoundMessage());
            } else if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                Log.errorLazy("ActivityResultUtils", () -> createItemsNotFoundMessage());
            } else if (!data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                Log.errorLazy("ActivityResultUtils", () -> createLabelNotFoundMessage());
            } else {
                int rpID = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
                RefreshablePlugin refreshablePlugin = controller.getConnector().getSourceById(rpID);
                // getStringExtra returns null if the extra exists but is not a String, and that
                // null is passed on as the label name.
                String labelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                List items = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
                Vector<Long> itemsIds = new Vector<Long>();
                for (Object item : items) {
                    itemsIds.add(Long.valueOf(Long.parseLong((String) item)));
                }
                boolean isBwsForced = data.getBooleanExtra("PARAM_BWS_FORCED", false);
                AddToLabelHandler addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
                addToLabelHandler.addItemsToLabel(itemsIds, labelName, isBwsForced, screenView);
            }
        } catch (Exception ex) {
            Log.errorLazyWithCause("ActivityResultUtils", () -> createLabelFailedMessage(), ex);
        }
    }

    private static String createPluginIdNotFoundMessage() {
        return "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot create new label with items";
    }

    private static String createItemsNotFoundMessage() {
        return "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot create new label with items";
    }

    private static String createLabelNotFoundMessage() {
        return "LabelPickerScreen.RESULT_CREATE_NEW_LABEL not found in Intent data. Cannot create new label with items";
    }

    private static String createLabelFailedMessage() {
        return "Error creating new label with items";
    }

}
