/*
 * Callbacks that bracket a collection load: one at start, one carrying its result.
 */
package media;

import com.gallavio.client.collection.LoadCollectionResult;

public interface CollectionListener {
    void onLoadStarted();
    void onLoadFinished(LoadCollectionResult result);
}
