package app.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * Decides for each playback item whether it is kept; AcceptAllFilter keeps every item.
 */
public interface ItemFilter {

    /**
     * Tells whether the given item is accepted
     * @param item - the playback item
     */
    boolean accepts(ItemLocation item);
}
