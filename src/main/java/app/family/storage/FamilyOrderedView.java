/*
 * Queries the family items table in newest-first order, optionally narrowed by a text search over
 * item names and owner names. query opens both tables. When search text is given, it combines the
 * subclass's base filter with a LIKE clause, its three arguments and a left outer join to the
 * members table. It then runs one queryRows call ordered by posting_date and then guid, both
 * descending. Both tables are closed in finally blocks before the cursor is returned, and an
 * IOException yields null. Subclasses narrow results by overriding getBaseFilter.
 */
package app.family.storage;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyOrderedView {

    private final ExtendableTable familyTable;
    /**
     * May be null. Name searching is then skipped and only the base filter applies.
     */
    private final ExtendableTable memberTable;

    public FamilyOrderedView(FamilyItemsMetadata familyItems, FamilyMembersTable familyMembers) {
        this.familyTable = familyItems.getTable();
        if (familyMembers != null) {
            this.memberTable = familyMembers.getTable();
        } else {
            this.memberTable = null;
        }
    }

    private String buildFilterClause(String baseFilter) {
        // Example: base filter F gives "F AND (name LIKE ? OR member_firstname LIKE ? OR
        // member_lastname LIKE ?)". With no base filter, the three LIKE terms stand alone.
        StringBuffer filter = new StringBuffer();
        if (baseFilter != null) {
            filter.append(baseFilter);
            // The parentheses keep the ORs inside the search clause. Without them, AND would bind
            // to the first LIKE only, and rows outside the base filter could match the name terms.
            filter.append(" AND (");
        }
        filter.append("name");
        filter.append(" LIKE ?");
        filter.append(" OR ");
        filter.append("member_firstname");
        filter.append(" LIKE ?");
        filter.append(" OR ");
        filter.append("member_lastname");
        filter.append(" LIKE ?");
        if (baseFilter != null) {
            filter.append(")");
        }
        return filter.toString();
    }

    private String[] buildArgs(String filterValue) {
        List<String> args = new Vector<>();
        // Yields one argument per placeholder in buildFilterClause. For example, "ann" becomes
        // "%ann%" three times, matching the text anywhere in each column.
        args.add('%' + filterValue + '%');

        args.add('%' + filterValue + '%');
        args.add('%' + filterValue + '%');

        String[] stringArgs = args.toArray(new String[0]);
        return stringArgs;
    }

    private String buildOrder() {
        StringBuffer order = new StringBuffer();
        order.append("posting_date");
        order.append(" DESC,");
        order.append("guid");
        order.append(" DESC");
        return order.toString();
    }

    /**
     * The join brings in the member_firstname and member_lastname columns by matching each item's
     * owner to member_user_id. Being an outer join, it keeps items whose owner has no member row.
     */
    private String buildJoin() {
        StringBuffer join = new StringBuffer();
        join.append(familyTable.getTableName());
        join.append(" LEFT OUTER JOIN ");
        join.append(memberTable.getTableName());
        join.append(" ON ");
        join.append("owner");
        join.append("=");
        join.append("member_user_id");
        return join.toString();
    }

    public RecordCursor query(String[] columns) {
        return query(columns, null);
    }

    public RecordCursor query(String[] columns, String nameFilterString) {
        RecordCursor c = null;
        try {
            familyTable.open();
            if (memberTable != null) {
                memberTable.open();
            }

            String filter = getBaseFilter();
            String[] nameFilterValues = null;
            String join = null;
            // The filter, arguments and join change together. Search applies only when the text is
            // non-blank and a member table exists.
            if (StringUtils.hasText(nameFilterString) && memberTable != null) {
                filter = buildFilterClause(filter);
                nameFilterValues = buildArgs(nameFilterString);
                join = buildJoin();
            }
            String order = buildOrder();

            c = familyTable.queryRows(columns, null, filter, nameFilterValues, join, null, null, order, null, false);
            return c;
        } catch (IOException e) {
            LogUtils.error("FamilyOrderedView", "Failed to query all items from family table", e);
            // Callers get null, not an empty cursor, when the query fails.
            return null;
        } finally {
            try {
                familyTable.close();
            } catch(Exception ignore) {}
            try {
                if (memberTable != null) {
                    memberTable.close();
                }
            } catch(Exception ignore) {}
        }
    }

    /**
     * Null means no base restriction. Subclasses return a condition on media_type.
     */
    protected String getBaseFilter() {
        return null;
    }
}
