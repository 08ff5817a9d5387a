/*
 * Stores family id and name pairs in the family_models_metadata table. setFamilies builds one
 * keyed row per FamilyInfo, and replaceFamilies clears the table before inserting them all in one
 * batch. getAll reads every row back into FamilyInfo objects. Each operation opens and closes the
 * table itself, errors are logged, and getAll returns whatever it read before an IOException.
 */
package app.family.storage;

import app.platform.ServiceLocator;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyMetadataTable {
    final private static String[] columnNames = {"family_id", "family_name"};
    final private static int[] columnTypes = {1, 0};

    private final ExtendableTable table;

    public FamilyMetadataTable(){
        table = (ExtendableTable) ServiceLocator.openSortedTable("family_models_metadata", columnNames, columnTypes, 0, false);
    }

    private StorageRecord toRow(FamilyModel.FamilyInfo f) {
        // The row is created with the family id as its key, so only the name column is set
        // explicitly here.
        StorageRecord r = table.newRecordForKey(f.getFamilyId());
        r.setString(r.indexOf("family_name"), f.getFamilyName());
        return r;
    }

    private void replaceFamilies(List<StorageRecord> families) {
        // The clear runs in its own open/close cycle. A batch failure afterwards is only logged
        // and leaves the table empty.
        resetMetadata();
        try {
            table.open();
            Vector<Table.TableOperation> ops = new Vector<Table.TableOperation>(families.size());
            for (StorageRecord r : families) {
                ops.add(table.new TableOperation(0, r));
            }
            table.executeBatchOperations(ops);
        } catch (Exception e) {
            LogUtils.error("FamilyModelMetadatas", "Failed to set new family metadata", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    private FamilyModel.FamilyInfo readFamily(StorageRecord tuple) {
        long familyId = tuple.getLong(tuple.indexOf("family_id"));
        String name = tuple.getString(tuple.indexOf("family_name"));
        return new FamilyModel.FamilyInfo(familyId, name);
    }

    public Vector<FamilyModel.FamilyInfo> getAll() {
        final Vector<FamilyModel.FamilyInfo> metadatas = new Vector<>();
        try {
            table.open();

            RecordCursor all = table.selectAll();
            try {
                while (all.hasMoreElements()) {
                    StorageRecord next = all.nextElement();
                    metadatas.add(readFamily(next));
                }
            } finally {
                // The cursor is closed in the inner finally, before the outer finally closes the
                // table.
                all.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }

        return metadatas;
    }

    public void resetMetadata() {
        try {
            table.open();
            table.clearTable();
        } catch(Exception e) {
            LogUtils.error("FamilyModelMetadatas", "Failed to reset family model metadata table", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    public void setFamilies(Vector<FamilyModel.FamilyInfo> families) {
        // An empty input clears every stored family and inserts nothing.
        List<StorageRecord> records = new Vector<>();
        for (FamilyModel.FamilyInfo metadata : families) {
            records.add(toRow(metadata));
        }
        replaceFamilies(records);
    }
}
