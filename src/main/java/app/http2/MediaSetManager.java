/*
 * Contract for saving a media set, either from a label or from item strings plus an optional
 * description, each returning a MediaSetLink.
 */
package app.http2;

import com.gallavio.client.source.Label;

import java.util.List;

import mediaset.MediaSetLink;

public interface MediaSetManager {
    MediaSetLink saveForLabel(Label label);
    MediaSetLink saveForItems(List<String> items, String optionalDescription);
}
