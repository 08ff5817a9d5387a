package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

import java.util.ArrayList;
import java.util.List;

import app.sync.refresh.RefreshablePlugin;

import eventbus.EventBus;

/**
 * Listens for changes in the metadata table, and forwards them to the bus.
 * This proxy is expected to receive all the table events and distribute them
 * in the bus, using the proper message implementation ({@link MetadataBusMessage})
 *
 */
public class MetadataBusProxy extends TableBusNotifier {

    /**
     * Instantiate the proxy
     * @param source the source object that will be used as source starter in Bus messages
     * @param table the storage table that is listened to
     */
    public MetadataBusProxy(RefreshablePlugin source, Table table) {
        super(source, table);
    }

    @Override
    protected SourceMarker createMessage(RefreshablePlugin source, Table table, int operation, StorageRecord record, Object key) {
        return new MetadataBusMessage(table, source, operation, record, key);
    }

    /**
     * A batch is posted as one aggregated message instead of one message per operation.
     */
    @Override
    public void onBatchExecuted(List<Table.TableOperation> operations) {
        List<MetadataBusMessage> events = new ArrayList<MetadataBusMessage>();
        for (Table.TableOperation tableOperation : operations) {
            // Let's aggregate the operations that would be sent by the single operation event
            switch (tableOperation.getType()) {
                // Operation types 0 and 1 carry the record. Type 2 carries only the key.
                case 0:
                    events.add(new MetadataBusMessage(table, context,
                                                      0,
                                                      tableOperation.getRecord(), null));
                    break;
                case 1:
                    events.add(new MetadataBusMessage(table, context,
                                                      1,
                                                      tableOperation.getRecord(), null));
                    break;
                case 2:
                    events.add(new MetadataBusMessage(table, context,
                                                      2,
                                                      null, tableOperation.getKey()));
                    break;
                // Operations of any other type are dropped from the aggregated message.
                default:
                    break;
            }
        }

        // An empty batch, or one with only unhandled types, posts nothing.
        if (events.size() > 0) {
            // Let's send an aggregated message
            EventBus.getInstance().post(new MetadataMultipleOperationsBusMessage(table, context, events));
        }
    }

    @Override
    protected String getLogTag() {
        return "MetadataBusProxy";
    }

}
