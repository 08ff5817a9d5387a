/*
 * Decorates a MetadataExtractor. extractMetadata starts from the wrapped extractor's columns, or
 * from a new empty list, and edits that list in place. It drops columns first and appends the
 * family columns last, so the owner and posting date entries always follow whatever the wrapped
 * extractor produced.
 */
package app.family.storage;

import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataExtractor;

import com.gallavio.client.storage.StorageRecord;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * @class FamilyFieldsDecorator
 *
 * Removes the exported field from the metadata columns (and the creation date
 * for Facebook items). Adds the owner and posting date fields of family items.
 *
 */
public class FamilyFieldsDecorator implements MetadataExtractor {

    /**
     * Wrapped extractor. It may be null, and then the decorator starts from an empty list.
     */
    private MetadataExtractor next;
    /**
     * Member table used to turn an owner id into a display name. When it is null, no owner column
     * is added.
     */
    private FamilyMembersTable family;

    public FamilyFieldsDecorator(MetadataExtractor next, FamilyMembersTable family) {
        this.next = next;
        this.family = family;
    }

    private List<ColumnDef> removeExported(List<ColumnDef> columns) {
        // Removes only the first matching column. The break stops iteration right after the
        // removal, which avoids the ConcurrentModificationException a for-each loop over an
        // ArrayList would throw on its next step.
        for(ColumnDef c : columns) {
            if ("exported".equals(c.name)) {
                columns.remove(c);
                break;
            }
        }

        return columns;
    }

    private List<ColumnDef> removeCreationDate(List<ColumnDef> columns) {
        for(ColumnDef c : columns) {
            if ("creation_date".equals(c.name)) {
                columns.remove(c);
                break;
            }
        }

        return columns;
    }

    private List<ColumnDef> addOwnerAndDate(List<ColumnDef> columns, StorageRecord record, MessageLookup localizedStrings) {
        if (family != null) {
            // An owner column is added only if the member table exists, the record has an owner id
            // and that id matches a stored member.
            String id = record.getStringOrNull(record.indexOf("owner"));
            if (id != null) {
                StorageRecord member = family.findMember(id);
                if (member != null) {
                    columns.add(new ColumnDef("owner",
                            localizedStrings.getMessage("open_item_family_posted_by_label"),
                            FamilyMembersTable.getDisplayName(member)));
                }
            }
        }

        // The posting date is handled independently of the owner. A null from the boxed getter
        // skips the column.
        Long postingDate = record.getLongObject(record.indexOf("posting_date"));
        if ( postingDate != null) {
            columns.add(new ColumnDef("posting_date",
                    localizedStrings.getMessage("open_item_family_posted_on_label"),
                    localizedStrings.formatShortDate(postingDate.longValue())));
        }

        return columns;
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord record, String className, MessageLookup localizedStrings) {
        List<ColumnDef> columns = null;
        if (next != null) {
            columns = next.extractMetadata(record, className, localizedStrings);
        }
        if (columns == null) {
            columns = new ArrayList<ColumnDef>();
        }

        // Removal mutates the list returned by the wrapped extractor, so that list must be
        // modifiable.
        removeExported(columns);

        if (MediaMetadataUtils.isFacebookItem(record)) {
            removeCreationDate(columns);
        }

        return addOwnerAndDate(columns, record, localizedStrings);
    }
}
