/*
 * Fixes a FilteredMediaSource to sort by modification_date.
 */
package app.mediasource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.Table;

/**
 * Generic source implementation.
 *
 */
public class ModifiedDateMediaSource extends FilteredMediaSource {
    public ModifiedDateMediaSource(Table table, AbstractSource sourceSettings, Controller controller) {
        super(table, sourceSettings, controller, modificationOrdering());
    }

    public static MediaOrderingCriterion modificationOrdering() {
        // No direction is given, so FilteredMediaSource's ORDER BY sorts modification_date DESC.
        return new MediaOrderingCriterion("modification_date");
    }

}
