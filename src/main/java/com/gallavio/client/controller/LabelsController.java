/*
 * Keeps a screen that shows one label up to date. It reacts to LabelsBusMessage for its own
 * labelId, refreshing on UPDATED and closing the screen on DELETED. It also reacts to every change
 * of the labels table, which goes to a PeriodicRefresher that in turn calls refresh. registerBus
 * sets up the bus registration, the table listener and the refresher, and unregisterBus undoes all
 * three.
 */
package com.gallavio.client.controller;

import eventbus.EventBus;
import app.screen.SettingsView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

public class LabelsController extends RefreshBusListener {
    /**
     * Created by registerListeners and set to null by unregisterBus; table events that arrive
     * while it is null are ignored.
     */
    protected PeriodicRefresher refreshTask;
    protected final long labelId;
    protected TableListener labelsListener;

    public LabelsController(Controller controller, SettingsView target, RefreshablePlugin refreshTarget, long labelId) {
        super(controller, target, refreshTarget);
        this.labelId = labelId;
    }

    private void reloadLater() {
        refresh();
    }

    /**
     * Every table event type ends here, whatever row changed.
     */
    private void onLabelsChanged() {
        if (refreshTask != null) {
            refreshTask.onFoldersChanged();
        }
    }
    protected void onLabelDeleted(){
        Controller.getInstance().getSyncManager().closeScreen(target);
    }

    private void registerListeners() {
        // Each registerBus call creates a new refresher and listener, replacing the references
        // held before.
        refreshTask = new PeriodicRefresher(() -> reloadLater());
        labelsListener = new TableListener() {
            @Override
            public void onDeleted(Object o) {
                onLabelsChanged();
            }

            @Override
            public void onCleared() {
                onLabelsChanged();
            }

            @Override
            public void onBatchExecuted(List<Table.TableOperation> list) {
                onLabelsChanged();
            }

            @Override
            public void onInserted(StorageRecord storageRecord) {
                onLabelsChanged();
            }

            @Override
            public void onUpdated(StorageRecord storageRecord) {
                onLabelsChanged();
            }
        };
        Controller.getInstance().getLabels().getLabelsTable().addListener(labelsListener);
    }

    @Override
    public void onMessage(BusMessage message) {
        // The parent handles the message first, and label messages for other ids are ignored.
        super.onMessage(message);
        if (message instanceof LabelsBusMessage) {
            LabelsBusMessage labelsMsg = (LabelsBusMessage)message;
            if (labelsMsg.getLabelId() == labelId) {
                switch (labelsMsg.getAction()) {
                    case UPDATED:
                        refresh();
                        break;
                    case DELETED:
                        onLabelDeleted();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void registerBus() {
        super.registerBus();
        EventBus.getInstance().register(LabelsBusMessage.class, this);
        registerListeners();
    }

    @Override
    public void unregisterBus() {
        super.unregisterBus();
        EventBus.getInstance().unregister(LabelsBusMessage.class, this);
        Controller.getInstance().getLabels().getLabelsTable().removeListener(labelsListener);
        // The refresher is stopped and dropped, so a later registerBus starts from a fresh one.
        if (refreshTask != null) {
            refreshTask.stop();
            refreshTask = null;
        }
    }

    /**
     * Reloads the screen's items and then asks the target to show its settings.
     */
    protected void refresh() {
        refreshAll();
        target.showSettings();
    }

    public void refreshAll(){
        refreshScreen();
    }

}
