/*
 * Shows collaborative labels by handing a storage cursor from a LabelStorage to a selection view.
 * Each label action (edit, move, share, delete, add items) goes to a fresh LabelActionsHandler
 * bound to the plugin that owns that label. The static create method wires the parts: the
 * singleton Controller, a default CollaborativeLabelsManager as label storage, the sync source
 * with id 2048 and the controller's Labels. It also passes the DEFAULT and SHARED origin names to
 * the parent. The counts the parent reads come from viewCount, which callers push in through
 * setViewCount.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelStorage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.util.Log;

import app.screen.ScreenView;
import messages.MessageLookup;
import ui.SelectionMode;

import java.util.Vector;

public class CollaborativeLabelsViewController extends LabelsViewController {
    private Controller controller10;
    private SelectionMode view2;
    private String sourceName;
    private boolean flag;
    private LabelStorage sourceLabels;
    private Labels labels;
    private ScreenView labelsStorage;
    private MessageLookup resources;
    /**
     * Written only by setViewCount. Both getLabelCount and getItemCountOfSource return it, so they
     * report 0 until a caller sets it, whatever loadLabels counted.
     */
    private int viewCount;


    CollaborativeLabelsViewController(SelectionMode view, AbstractSource source, Controller controller, ScreenView screen, String[] strings, String sourceName, boolean flag, LabelStorage sourceLabels, Labels labels, MessageLookup bus, LabelCallback callback) {
        super(view, source, controller, screen, strings, sourceName, flag, callback);
        this.controller10 = controller;
        this.view2 = view;
        this.sourceName = sourceName;
        this.flag = flag;
        this.sourceLabels = sourceLabels;
        this.labels = labels;
        this.labelsStorage = screen;
        this.resources = bus;
    }

    /**
     * The origins array is built from the enum names, so the parent receives
     * Labels.Origin.DEFAULT.toString() and then SHARED.toString(), in that order.
     */
    public static CollaborativeLabelsViewController create(SelectionMode view, ScreenView screen, String sourceName, boolean flag, LabelCallback callback) {

        Controller controller = Controller.getInstance();
        CollaborativeLabelsManager collaborativeLabels = CollaborativeLabelsManager.createDefault();
        AbstractSource albumSource = controller.getConnector().getSyncSource(2048);
        MessageLookup sourceManager = controller.getSourceManager();
        return new CollaborativeLabelsViewController(view, albumSource, controller, screen, new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()}, sourceName, flag, collaborativeLabels, controller.getLabels(), sourceManager, callback);

    }

    @Override
    public String getEmptyTitle() {
        return resources.getMessage("collaborative_empty_view_title");
    }

    @Override
    public int getLabelCount() {
        return viewCount;
    }

    @Override
    public void editLabel(Label label) {
        Log.debugLazy("CollaborativeLabelsViewController", () -> describeRenameLabel());
        labelController(label).publishLabelWithAccount(label);
    }

    @Override
    public void moveLabel(Long label, Label item) {
        Log.debugLazy("CollaborativeLabelsViewController", () -> describeSetCover());
        labelController(item).moveItemToLabel(label, item);
    }

    private static String describeSetCover() {
        return "Calling setCover";
    }

    @Override
    public void loadLabels() {
        // A new cursor is opened on each call. Its count goes to the inherited itemCount, or 0
        // when the storage returns no cursor. The cursor, even a null one, is given to the view,
        // and updateEmptyState runs only after both are set.
        RecordCursor labelsCursor = sourceLabels.openLabelTable(sourceName, flag);
        this.itemCount = labelsCursor != null ? labelsCursor.getCount() : 0;
        view2.setStorage(labelsCursor);

        updateEmptyState();
    }

    @Override
    public void onShareLabel(Label label) {
        Log.debugLazy("CollaborativeLabelsViewController", () -> describeGetLink());
        labelController(label).shareLabel(label);
    }

    @Override
    public void onDeleteLabel(Label label) {
        Log.debugLazy("CollaborativeLabelsViewController", () -> describeRemoveLabel());
        labelController(label).confirmDeleteLabel(label, null);
    }

    /**
     * A new handler is built on every call and nothing is cached. The owning plugin is looked up
     * through the singleton Controller's connector, while the handler gets the controller and
     * screen stored at construction.
     */
    protected LabelActionsHandler labelController(Label label) {
        AbstractSource source =  labels.getPluginForLabel(Controller.getInstance().getConnector(), label);
        return new LabelActionsHandler(controller10, source, labelsStorage);
    }

    @Override
    public void applyLabels(Vector<Long> items, Label label, boolean selected) {
        Log.debugLazy("CollaborativeLabelsViewController", () -> describeAddToLabel());
        labelController(label).addItems(items, label, selected);
    }

    @Override
    public int getItemCountOfSource() {
        return this.viewCount;
    }

    @Override
    public String getTitle() {
        // The title is always the empty string; the empty-state title and text come from message
        // keys instead.
        return "";
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    @Override
    public String getEmptyText() {
        return resources.getMessage("collaborative_empty_view_description");
    }

    private static String describeAddToLabel() {
        return "Calling addToLabel";
    }

    private static String describeGetLink() {
        return "Calling getLink";
    }

    private static String describeRemoveLabel() {
        return "Calling removeLabel";
    }

    private static String describeRenameLabel() {
        return "Calling renameLabel";
    }
}
