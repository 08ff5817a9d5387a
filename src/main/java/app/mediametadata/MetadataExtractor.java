/*
 * Turns a storage record, a type description and a message lookup into a list of column
 * definitions, each one a name, a type and a default value held in the public fields of ColumnDef.
 */
package app.mediametadata;

import com.gallavio.client.storage.StorageRecord;
import messages.MessageLookup;

import java.util.List;

public interface MetadataExtractor {

    class ColumnDef {
        public String name;
        public String type;
        public String defaultValue;

        public ColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    public List<ColumnDef> extractMetadata(StorageRecord record, String typeDescription, MessageLookup lookup);
}
