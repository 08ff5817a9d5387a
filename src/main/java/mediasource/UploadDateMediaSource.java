/*
 * Passes the table, source settings and controller unchanged to FilteredMediaSource, adding only a
 * fixed ordering criterion.
 */
package mediasource;

import app.mediasource.FilteredMediaSource;
import app.mediasource.MediaOrderingCriterion;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.Table;

/**
 * Items ordered by their upload date, newest first.
 */
public class UploadDateMediaSource extends FilteredMediaSource {

    public UploadDateMediaSource(Table table, AbstractSource sourceSettings, Controller controller) {
        // The "uploaded" key is all this class adds; every other behaviour comes from
        // FilteredMediaSource.
        super(table, sourceSettings, controller, new MediaOrderingCriterion("uploaded"));
    }
}
