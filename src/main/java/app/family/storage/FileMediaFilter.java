/*
 * Restricts the ordered family view to items whose media_type equals "file". This condition is
 * ANDed with any name search.
 */
package app.family.storage;

import com.gallavio.client.source.family.FamilyItemsMetadata;

/**
 * @class FileMediaFilter
 *
 * Filters out items from media types that are not files
 *
 */
public class FileMediaFilter extends FamilyOrderedView {

    public FileMediaFilter(FamilyItemsMetadata familyItems, FamilyMembersTable familyMembers) {
        super(familyItems, familyMembers);
    }

    @Override
    protected String getBaseFilter() {
        // Produces media_type = "file", with the value in double quotes.
        StringBuffer filter = new StringBuffer();
        filter.append("media_type");
        filter.append(" = ");
        filter.append('"');
        filter.append("file");
        filter.append('"');
        return filter.toString();
    }
}
