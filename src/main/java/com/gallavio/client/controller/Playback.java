package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.LogUtils;
import com.gallavio.util.bus.BusMessage;

import app.sync.refresh.RefreshablePlugin;

/**
 * An ordered script of PlaybackItems with a current ScriptPosition. Subclasses supply the items,
 * the size and removal.
 */
public abstract class Playback {


	public enum PlaybackMode {
		/** initialized, no state yet */
		UNDEFINED,
		/**playback contains only pending items*/
		PENDING,
		/** playback contains only local items */
		LOCAL_ONLY,
		/** playback contains both local and remote items */
		LOCAL_AND_REMOTE
	}

	protected PlaybackListener listener;

	private ItemLocation currentItem;

	/**
	 * Shared undefined position with a null index and time. next() and previous() on any undefined
	 * position return this instance.
	 */
	public final ScriptPosition nullPosition = new NullPosition();

	protected class NullPosition extends ScriptPosition {

		public NullPosition() {
			super(null,null);
		}
	}

	/**
	 * Lightweight object to hold the internal position of the script,
	 * and have convenience methods around items to check if the script
	 * is "at the beginning", "at the end".
	 *
	 */
	public class ScriptPosition {
		private Integer index;
		private Long time;

		public ScriptPosition(Integer index, Long time) {
			super();
			this.index = index;
			this.time = time;
		}
		/**
		 * Position at the given index, with the time set to 0
		 * @param index
		 */
		public ScriptPosition(int index) {
			this.index = index;
			this.time = 0L;
		}

		public Long getTime() {
			return this.time;
		}

		/**
		 * Get the next position
		 * @return a new instance representing the next position after this
		 */
		public ScriptPosition next() {
			if (isUndefined())
				return nullPosition;
			// Wraps around: in a 3-item script #2 moves to #0. Every returned position starts at
			// time 0.
			if(isLast()) {
				return new ScriptPosition(0);
			} else {
				return new ScriptPosition(index+1);
			}
		}
		/**
		 *
		 * @return a new instance representing the previous position before this
		 */
		public ScriptPosition previous() {
			if (isUndefined())
				return nullPosition;
			// Wraps the other way: in a 3-item script #0 moves to #2.
			if(isFirst()) {
				return new ScriptPosition(getScriptSize()-1);
			} else {
				return new ScriptPosition(index-1);
			}
		}

		public Integer getIndex() {
			return index;
		}

		protected boolean isFirst() {
			return index == 0;
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof ScriptPosition)) {
				return false;
			}

			ScriptPosition other = (ScriptPosition) obj;

			// special case on the nullPosition
			if (this.isUndefined() && other.isUndefined()) {
				return true;
			} else {
				boolean indexEquals = other.getIndex()!=null?other.getIndex().equals(this.getIndex()):this.getIndex()==null;
				boolean timeEquals = other.getTime()!=null?other.getTime().equals(this.getTime()):this.getTime()==null;
				return indexEquals && timeEquals;
			}

		}

		public boolean isLast() {
			// An index past the end also counts as last, so next() from it returns to #0.
			return index >= (getScriptSize() - 1);
		}

		public boolean isUndefined() {
			if (this.getIndex()==null) {
				return true;
			}
			// nullPosition's index is null, so only a null index makes a position undefined.
			return this.getIndex().equals(nullPosition.getIndex());
		}

		public void resetTime() {
			this.time = 0L;
		}

		@Override
		public String toString() {
			return "#"+index+" @ "+time+"ms";
		}
	}

	protected PlaybackMode mode;

	/**
	 * Starts with a null index but is a separate instance from nullPosition, so identity checks
	 * against nullPosition do not match it.
	 */
	protected ScriptPosition position = new ScriptPosition(null,null);

	protected Playback() {
		mode = PlaybackMode.UNDEFINED;
	}

	public void onBusMessage(BusMessage message) {
		if (message instanceof MetadataBusMessage) {
			MetadataBusMessage metadataMessage = (MetadataBusMessage) message;
			// 1: item updated, 2: item deleted
			if (metadataMessage.getOperationType()==1) {
				// An unknown item gives nullPosition. Only an item other than ItemLocation.EMPTY
				// is reset.
				ItemLocation refreshItem = getItemAt(findPosition((Long) metadataMessage.getKey(),metadataMessage.getSource()));
				if (refreshItem != ItemLocation.EMPTY) {
					if (LogUtils.isLoggable(android.util.Log.VERBOSE)) LogUtils.verbose("Playback", "Refreshing from DB the position of item "+refreshItem.getItemId());
					refreshItem.reset();
				}

			} else if (metadataMessage.getOperationType()==2) {
				if (LogUtils.isLoggable(android.util.Log.VERBOSE)) LogUtils.verbose("Playback", "Removing the deleted item "+metadataMessage.getKey());
				removeItem((Long)metadataMessage.getKey(), metadataMessage.getSource());
			}
		} else if (message instanceof MetadataMultipleOperationsBusMessage) {
			MetadataMultipleOperationsBusMessage multipleMessages = (MetadataMultipleOperationsBusMessage) message;
			// Each message in the batch is handled in order through this same method.
			for (MetadataBusMessage metadataMessage : multipleMessages.getMessages()) {
				onBusMessage(metadataMessage);
			}
		}
	}

	public abstract ItemLocation getItemAt(ScriptPosition position);

	public abstract ItemLocation[] getItems();

	public  ItemLocation resolveItem() {
		// Returns the cached item while the item at the position still has the same id and plugin.
		// The plugin is compared by identity here.
		if (currentItem != null && currentItem.getItemId().equals(getItemAt(position).getItemId())
				&& currentItem.getPlugin() == getItemAt(position).getPlugin()) {
			return currentItem;
		} else {
			if (position.isUndefined()) {
				return ItemLocation.EMPTY;
			} else {
				if (getScriptSize() == 0) {
					return ItemLocation.EMPTY;
				} else {
					// If the script shrank below the index, playback restarts at #0. For example,
					// index 4 in a 3-item script becomes #0.
					if (position.getIndex() >= getScriptSize()) {
						this.position = new ScriptPosition(0);
					}
					this.currentItem = getItemAt(position);
					return currentItem;
				}
			}
		}
	}

	public Long getPositionTime() {
		return position.getTime();
	}

	public PlaybackMode getMode() {
		return mode;
	}

	public void setPlaybackMode(PlaybackMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean equals(Object obj) {
		// trivial case
		if (super.equals(obj)) {
			return true;
		}
		
		// Only ItemLocationArrayPlayback instances can be equal beyond identity. resolveItem() may
		// reset the position and cache the item on both sides, so comparing can change state.
		if (obj instanceof ItemLocationArrayPlayback) {
			Playback other = (Playback) obj;
			if(this.getScriptSize() != other.getScriptSize()) {
				return false;
			}
			// current item and current position have to coincide
			if (this.resolveItem() != other.resolveItem()) {
				return false;
			}
			
			if (!this.getPositionTime().equals(other.getPositionTime())) {
				return false;
			}
			
			// for every item the playback will have the same index
			for (ItemLocation item :getItems()) {
				ScriptPosition otherPosition = other.findPosition(item.getItemId(), item.getPlugin());
				ScriptPosition thisPosition = findPosition(item.getItemId(), item.getPlugin());
				if (!thisPosition.getIndex().equals(otherPosition.getIndex())) {
					return false;
				}
			}
			return true;
			
		} else {
			return false;
		}
	}

	public ScriptPosition getPosition() {
		return position;
	}

	/**
	 * Find the position of an item in the playback
	 * @param itemId
	 * @param plugin
	 * @return the position of the item, or nullPosition if it is not found
	 */
	public ScriptPosition findPosition(Long itemId, RefreshablePlugin plugin) {
		ItemLocation[] items = getItems();
		// Bounded by getScriptSize(), so getItems() must hold at least that many entries. itemId
		// must not be null.
		for (int i = 0; i < getScriptSize(); i++) {
			ItemLocation currentItem = items[i];
			if (itemId.equals(currentItem.getItemId()) && plugin.equals(currentItem.getPlugin())) {
				return new ScriptPosition(i);
			}
		}
		return nullPosition;
	}

	public boolean hasPendingItems() {
		ItemLocation[] items = getItems();
		for (ItemLocation item: items) {
			if (item.getLocations().isTranscodedOnly())
				return true;
		}
		return false;
	}

	public boolean hasRemoteItems() {
		ItemLocation[] items = getItems();
		for (ItemLocation item : items) {
			if (item.getLocations().hasRemote())
				return true;
		}
		return false;
	}

	public abstract int getScriptSize();

	public void setPosition(ScriptPosition position) {
		// Rejects an index at or past the size, for example #3 in a 3-item script.
		if (position.getIndex() >= getScriptSize()) {
			throw new IllegalArgumentException("Invalid position: "+position+" script size is "+getScriptSize());
		}
		this.position = position;
	}

	public abstract boolean removeItem(Long itemId, RefreshablePlugin plugin);

	public void reset() {
	}

	/**
	 * Sets the {@link PlaybackListener} to be notified
	 * @param listener the listener
	 */
	public void setListener(PlaybackListener listener) {
		if (LogUtils.isLoggable(android.util.Log.DEBUG)) LogUtils.debug("Playback", "setting playbackmodechangelistener to "+listener);
		this.listener = listener;
	}

	/**
	 * The listener is notified on every call, even when the mode is unchanged.
	 */
	public void setMode(PlaybackMode newMode) {
		this.mode = newMode;
		if (listener!=null) {
			listener.onPlayback(this);
		}
	}

}
