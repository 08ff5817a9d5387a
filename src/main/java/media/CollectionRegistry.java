/*
 * Static registry that maps generated ids to item collections. Registering clears the map first,
 * so only the most recently registered collection can be looked up.
 */
package media;

import com.gallavio.client.collection.ItemCollection;

import java.util.HashMap;
import java.util.Map;

public class CollectionRegistry {
    private static final Map<Long, ItemCollection> collections = new HashMap<Long, ItemCollection>();

    private static long nextId = 0;

    public static void clear() {
        collections.clear();
    }

    public static long register(ItemCollection collection) {
        clear();
        long id = generateId();
        collections.put(id, collection);
        return id;
    }

    public static ItemCollection lookup(Long id) {
        return collections.get(id);
    }

    private static long generateId() {
        // Ids start at 0 and rise by one per registration; clear does not reset the counter.
        return nextId++;
    }
}
