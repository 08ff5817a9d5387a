/*
 * Fixes a FilteredMediaSource to sort by creation_date in a chosen direction. The private
 * constructor is reached only through createAscending and createDescending, which pass 'ASC' or
 * 'DESC'.
 */
package app.mediasource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.Table;

/**
 * Generic source implementation.
 *
 */
public class CreationDateMediaSource extends FilteredMediaSource {

    private CreationDateMediaSource(Table table, AbstractSource sourceSettings, Controller controller, String sortDirection) {
        super(table, sourceSettings, controller, creationOrdering(sortDirection));
    }

    public static CreationDateMediaSource createAscending(Table table, AbstractSource sourceSettings, Controller controller) {
        return new CreationDateMediaSource(table, sourceSettings, controller, "ASC");
    }

    public static CreationDateMediaSource createDescending(Table table, AbstractSource sourceSettings, Controller controller) {
        return new CreationDateMediaSource(table, sourceSettings, controller, "DESC");
    }

    /**
     * The direction is explicit, so FilteredMediaSource uses it as given. For example,
     * createDescending yields creation_date DESC followed by the guid/id tie-breaker.
     */
    public static MediaOrderingCriterion creationOrdering(String sortDirection) {
        return new MediaOrderingCriterion("creation_date", sortDirection);
    }

}
