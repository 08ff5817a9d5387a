/*
 * Playback backed by an in-memory list of ItemLocation whose order is the play order; it is never
 * persisted. The constructor registers the instance on the EventBus for metadata messages, and
 * reset unregisters it. Positions wrap around the list in both directions. Removal finds the index
 * through the inherited findPosition and then removes by index.
 */
package com.gallavio.client.controller;

import app.sync.refresh.RefreshablePlugin;

import eventbus.BusListener;
import eventbus.EventBus;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemLocationArrayPlayback extends Playback implements BusListener {

    private List<ItemLocation> playbackItems = new ArrayList<ItemLocation>();

    public ItemLocationArrayPlayback(ItemLocation... items) {
        // The no-argument constructor registers the bus listeners first, then the given items are
        // appended in argument order.
        this();
        Collections.addAll(playbackItems, items);
    }

    public ItemLocationArrayPlayback() {
        EventBus eventBus = EventBus.getInstance();
        eventBus.register(MetadataBusMessage.class, this);
        eventBus.register(MetadataMultipleOperationsBusMessage.class, this);
    }

    /**
     * @inheritDoc
     */

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public ItemLocation getItemAt(ScriptPosition pos) {
        // An undefined position or an empty list returns the EMPTY sentinel, which also avoids a
        // modulo by zero.
        if (pos.isUndefined() || getScriptSize() == 0) {
            return ItemLocation.EMPTY;
        }

        int position = pos.getIndex();
        // Java's % keeps the sign of the dividend, so negative indices are shifted. With size 3,
        // index -1 gives -1, then 2; index 4 gives 1.
        position = position % getScriptSize();
        if (position < 0) {
            position = position + getScriptSize();
        }
        return playbackItems.get(position);
    }

    /**
     * @inheritDoc
     */
    @Override
    public ItemLocation[] getItems() {
        return playbackItems.toArray(new ItemLocation[playbackItems.size()]);
    }

    @Override
    public void reset() {
        super.reset();
        // Unregistering after super.reset stops further metadata messages from reaching a reset
        // playback.
        EventBus eventBus = EventBus.getInstance();
        eventBus.unregister(MetadataBusMessage.class, this);
        eventBus.unregister(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public boolean removeItem(Long itemId, RefreshablePlugin dataSource) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.verbose("ItemLocationArrayPlayback", "removeItem " + itemId +
                    " in " + dataSource.getName());
        }

        ScriptPosition pos = findPosition(itemId, dataSource);
        // The index is an Integer and may be null when the item is absent, which the log and the
        // check below rely on.
        Integer indexToRemove = pos.getIndex();

        if(LogUtils.isLoggable(2)) {
            if(indexToRemove == null) {
                LogUtils.info("ItemLocationArrayPlayback", "Item not found in this playback object");
            } else {
                LogUtils.info("ItemLocationArrayPlayback", "It's track #"+indexToRemove);
            }
        }

        if(!pos.isUndefined()) {
            boolean removed = false;
            // A missing index means the item cannot be removed from the list
            if(indexToRemove == null) {
                if(LogUtils.isLoggable(2)) {
                    LogUtils.info("ItemLocationArrayPlayback", "Item cannot be removed form the list of item location");
                }
                return false;
            }

            if(LogUtils.isLoggable(2)) {
                LogUtils.info("ItemLocationArrayPlayback", "Removing item "+itemId);
            }

            // intValue() selects List.remove(int), which removes by position; passing the Integer
            // would call remove(Object) instead.
            removed = playbackItems.remove(indexToRemove.intValue()) != null;

            return removed;
        } else {
            return false;
        }
    }

    @Override
    public int getScriptSize() {
        return playbackItems.size();
    }

}
