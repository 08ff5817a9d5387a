/*
 * Keeps event lists in memory per id as a process-wide singleton.
 */
package app.media4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCache implements MediaListStore {
	private static EventCache instance;
	private Map<String, List<SceneEvent>> entries;
	
	private EventCache() {
		this.entries = new HashMap<String, List<SceneEvent>>();
	}
	
	/**
	 * The next getInstance call then starts with an empty map.
	 */
	public synchronized static void clearInstance() {
		instance = null;
	}
	
	public synchronized static EventCache getInstance() 
	{
		if (instance == null) {
			instance = new EventCache();
		}
		return instance; 
	}
	
	@Override
	public List<SceneEvent> load(String id)
	{
		List<SceneEvent> list = this.entries.get(id);
		// Returns a copy, or null for an unknown id.
		return list != null ? new ArrayList<SceneEvent>(list) : list;
	}

	
	@Override
	public void save(String id, List<SceneEvent> events)
	{
		// Stores a copy, so later changes to the caller's list do not affect the cache.
		this.entries.put(id, new ArrayList<SceneEvent>(events));
	}

	public boolean hasEvents(String id) {
		// Also true for an id that was saved with an empty list.
		return this.entries.containsKey(id);
	}	
}
