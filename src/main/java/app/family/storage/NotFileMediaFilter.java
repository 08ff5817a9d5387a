/*
 * Restricts the ordered family view to items whose media_type is not "file". This condition is
 * ANDed with any name search.
 */
package app.family.storage;

import com.gallavio.client.source.family.FamilyItemsMetadata;

/**
 * @class NotFileMediaFilter
 *
 * Filters out items whose media type is file
 *
 */
public class NotFileMediaFilter extends FamilyOrderedView {
      public NotFileMediaFilter(FamilyItemsMetadata familyItems, FamilyMembersTable familyMembers) {
        super(familyItems, familyMembers);
    }

    @Override
    protected String getBaseFilter() {
        // Produces media_type != "file", with the value in double quotes.
        StringBuffer filter = new StringBuffer();
        filter.append("media_type");
        filter.append(" != ");
        filter.append('"');
        filter.append("file");
        filter.append('"');
        return filter.toString();
    }
}
