/*
 * An item filter that accepts every item location, so nothing is filtered out.
 */
package app.platform;

import com.gallavio.client.controller.ItemLocation;

public class AcceptAllFilter implements ItemFilter {

    @Override
    public boolean accepts(ItemLocation item) {
        return true;
    }

}
