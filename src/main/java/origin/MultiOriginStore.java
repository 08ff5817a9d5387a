/*
 * Builds one OriginStore per subscribed origin name, keyed by name, and answers lookups over them.
 * Names the factory does not recognise give null and are skipped, so getNames returns only origins
 * that were created. Each created store gets a deletion listener on the source's active table,
 * added only if that table exists at construction time.
 */
package origin;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MultiOriginStore implements OriginRegistry {

    private final Map<String, OriginStore> origins = new HashMap<>();
    private final AbstractSource source;

    public MultiOriginStore(AbstractSource source, Vector<String> subscribedOrigins) {

        this.source = source;

        for (String originName : subscribedOrigins) {
            OriginStore originStore = OriginStoreFactory.create(originName, source);
            if (originStore != null) {
                origins.put(originName, originStore);
                registerDeletionProxy(originStore);
            }
        }
    }

    private void registerDeletionProxy(OriginStore originStore) {
        OriginMetadataDeletionProxy deletionProxy = new OriginMetadataDeletionProxy(originStore);
        if (source.getActiveTable() != null) {
            source.getActiveTable().addListener(deletionProxy);
        }
    }

    @Override
    public Vector<String> getNames() {
        return new Vector<>(origins.keySet());
    }

    @Override
    public OriginStore getOrigin(String originName) {
        return origins.get(originName);
    }

    @Override
    public OriginStore findOrigin(Long metadataItemId) {
        // Checks the origins in HashMap iteration order and returns the first that holds the item,
        // or null if none does.
        for (OriginStore origin : origins.values()) {
            StorageRecord originItem = origin.findItem(metadataItemId);
            if (originItem != null) {
                return origin;
            }
        }
        return null;
    }

}
