/*
 * Declares the storage operations the program uses: saving and finding records, user and session
 * lookups returning g2_2, batch and bulk deletes, timestamp updates, table-column reads and
 * writes, row counts and a full clear.
 */
package app.storage;

import com.swrve.sdk.g2_2;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public interface DataStore {
    void saveRecord(String id, String metadata, String tag, String payload);
    g2_2 findUser(String key);
    g2_2 findSession(String key);
    void deleteBatch(int id);
    List<Integer> listIds();
    void store(g2_2 envelope);
    void remove(String filter);
    void updateTimestamp(int id, long timestamp);
    LinkedHashMap<Long, String> loadMap(Integer id, String path);
    String readValue(String table, String column);
    void deleteAll(String table, Collection<Long> ids);
    String fetchText(String table, String column, String id) throws SecurityException;
    DataRecord queryRecord(String id, String key);
    void writeValue(String key, String table, String value);
    /**
     * Only countRows declares a checked exception, so callers must catch or propagate it.
     */
    long countRows(String table, String filter) throws Exception;
    void clearAll();
}
