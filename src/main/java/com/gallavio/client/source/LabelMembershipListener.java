/*
 * Turns every table event (insert, update, delete, clear or batch) into the same
 * LabelMembershipBusMessage on the global event bus. The message is built with no arguments, so it
 * carries no detail of the change.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import eventbus.GlobalEventBus;

import java.util.List;

/*
 * Table listener which posts a LabelMembershipBusMessage on every change of the table.
 */
public class LabelMembershipListener implements TableListener {

    private void postMembershipChange() {
        GlobalEventBus.post(new LabelMembershipBusMessage());                
    }

    @Override
    public void onDeleted(Object o) {
        postMembershipChange();
    }

    @Override
    public void onCleared() {
        postMembershipChange();
    }

    /**
     * A whole batch produces one message, not one per operation.
     */
    @Override
    public void onBatchExecuted(List<Table.TableOperation> list) {
        postMembershipChange();
    }

    @Override
    public void onInserted(StorageRecord storageRecord) {
        postMembershipChange();
    }

    @Override
    public void onUpdated(StorageRecord storageRecord) {
        postMembershipChange();
    }
}
