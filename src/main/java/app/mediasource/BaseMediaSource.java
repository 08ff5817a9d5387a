/*
 * Builds a parameterized SQL WHERE clause for media item queries and runs it against the item
 * table, joining the label membership table when a label is given. buildWhereClause calls a fixed
 * sequence of append methods that write into one shared StringBuffer and one argument Vector,
 * which keeps each '?' placeholder in step with its argument. Subclasses supply the keyword
 * criterion through buildCriterion and the sort order through getOrderBy. queryFiltered opens the
 * table and hands the SQL, arguments and ordering to queryRows. getSearchTypes assembles the
 * search type names that subclasses use to interpret keywords.
 */
package app.mediasource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import services.ExternalService;

/**
 * A source for media items.
 *
 */
public abstract class BaseMediaSource implements MediaSourceQuery {

    /**
     * Held as ExtendableTable because the constructor casts the given Table, so any other Table
     * type fails there with a ClassCastException.
     */
    protected final ExtendableTable table;
    /**
     * Label membership storage; queryFiltered joins its table under the alias membership when a
     * label is given.
     */
    protected final LabelsMembership labelSource;
    private AbstractSource sourceSettings;
    private Controller controller;
    /**
     * Maps a service name to the search type name that getSearchTypes adds for it; filled once by
     * the static block and shared by all instances.
     */
    private static final Map<String,String> originAttributes = new HashMap<String, String>();

    /**
     * Fixed order NONE, ALL, subclass extras, NAME, LABEL, FOLDER; getSearchTypes appends more
     * after these.
     */
    private void addSearchTypes(List<String> searchTypes) {
        searchTypes.add("NONE");
        searchTypes.add("ALL");
        addExtraSearchTypes(searchTypes);
        searchTypes.add("NAME");
        searchTypes.add("LABEL");
        searchTypes.add("FOLDER");
    }

    /**
     * Every clause except the last ends with ') AND ', so appendNotDeletedClause must stay the
     * final call, because it writes the only clause without a trailing AND and closes the chain.
     * Moving it would leave a dangling AND. The call order also fixes the order of args, which
     * must match the order of the '?' placeholders.
     */
    private void appendAllClauses(FolderInfo folder, ExternalService service, String path, String searchType, String mediaType, StringBuffer whereClause, Vector<String> args, boolean isFavourite, String tag, boolean isExported, String artist, boolean isOnDeviceOnly, boolean isSharedByMeFilter, DateRange dateRange, boolean isUploaded) {
        appendMediaTypeNotNullClause(whereClause);
        appendFolderClause(folder, whereClause, args);
        appendOriginClause(service, whereClause, args);
        appendMediaTypeClause(mediaType, whereClause, args);
        appendCriterionClause(service, path, searchType, whereClause, args);
        appendFavoriteClause(isFavourite, whereClause, args);
        appendExportedClause(isExported, whereClause, args);
        appendTagNamesClause(tag, whereClause, args);
        appendArtistClause(artist, whereClause, args);
        appendLocalFileClause(isOnDeviceOnly, whereClause, args);
        appendOwnerClause(isSharedByMeFilter, whereClause, args);
        appendDateRangeClause(dateRange, whereClause, args);
        appendUploadStatusClause(isUploaded, whereClause, args);
        appendNotDeletedClause(whereClause, args);
	}

    /**
     * Compares against the literal 2 written into the SQL, so no argument is added.
     */
    private void appendUploadStatusClause(boolean isUploaded, StringBuffer whereClause, Vector<String> args) {
        if(isUploaded){
            //( upload_content_status = 2) AND
            whereClause.append("(");
            whereClause.append("upload_content_status");
            whereClause.append(" = 2");
            whereClause.append(") AND ");
        }
    }

    private void appendArtistClause(String artist, StringBuffer whereClause, Vector<String> args) {

        if(artist == null) {
            return;
        }

        // (trackArtist=?)

        // The default artist is matched both as NULL and as an empty string
        whereClause.append("(");
        whereClause.append("trackArtist");
        // For 'Various Artists' the clause becomes (trackArtist IS NULL OR trackArtist=?) with
        // argument '', so both missing and empty artists match; any other name gives
        // (trackArtist=?) bound to the name itself.
        if("Various Artists".equals(artist)) {
            whereClause.append(" IS NULL OR ");
            whereClause.append("trackArtist");
            whereClause.append("=?) AND ");
            args.add("");
        } else {
            whereClause.append("=?) AND ");
            args.add(artist);
        }
    }


    /**
     * Both bounds are inclusive and are bound with String.valueOf of the start and end dates. The
     * column is prefixed with the item table name so it names that table even when queryFiltered
     * adds the membership table to the FROM list.
     */
    private void appendDateRangeClause(DateRange dateRange, StringBuffer whereClause, Vector<String> args) {
        if(dateRange == null) {
            return;
        }

        // (items.creation_date >= date_start AND items.creation_date <= date_end) AND
        whereClause.append("(");
        whereClause.append(table.getTableName());
        whereClause.append(".");
        whereClause.append("creation_date");
        whereClause.append(" >= ? AND ");
        whereClause.append(table.getTableName());
        whereClause.append(".");
        whereClause.append("creation_date");
        whereClause.append(" <= ? ");
        whereClause.append(") AND ");
        args.add(String.valueOf(dateRange.getStartDate()));
        args.add(String.valueOf(dateRange.getEndDate()));
    }

    /**
     * Always appended and always last, with no trailing AND, so the SQL from buildWhereClause
     * always ends with deleted = ? bound to '0' and is never empty.
     */
    private void appendNotDeletedClause(StringBuffer whereClause, Vector<String> args) {
        // (items.deleted = ?)
        whereClause.append(table.getTableName());
        whereClause.append(".");
        whereClause.append("deleted");
        whereClause.append(" = ?");
        args.add("0");
    }


    private void appendFavoriteClause(boolean isFavourite, StringBuffer whereClause, Vector<String> args) {
        if(isFavourite) {
            // (favorite=?)
            whereClause.append("(");
            whereClause.append("favorite");
            whereClause.append("=?) AND ");
            args.add("1");
        }
    }

    private void appendTagNamesClause(String tag, StringBuffer whereClause, Vector<String> args) {
        if (StringUtils.isNullOrEmpty(tag)) {
            return;
        }

        // (name LIKE ? OR name LIKE ? ...)
        whereClause.append("(");
        // Tags are comma separated. Each piece gets one name LIKE ? term and the argument '%' plus
        // the trimmed piece, so it matches names ending with that tag. Example: 'a, b' gives (name
        // LIKE ?  OR name LIKE ? ) with args '%a' and '%b'.
        List<String> tags = Arrays.asList(tag.split(","));

        whereClause.append(buildNameMatchList(tags));
        whereClause.append(") AND ");
        for (String currTag : tags) {
            args.add("%" + currTag.trim());
        }
    }

    private void appendFolderClause(FolderInfo folder, StringBuffer whereClause, Vector<String> args) {
        // Adds two conditions and two arguments: the folder id for parent_folder_id=? and '-1' for
        // parent_folder_id!=?.
        if (folder != null) {
            // (parent_folder_id=?)
            whereClause.append("(");
            whereClause.append("parent_folder_id");
            whereClause.append("=?) AND ");
            // (parent_folder_id != -1)
            whereClause.append("(");
            whereClause.append("parent_folder_id");
            whereClause.append("!=?) AND ");
            args.add(String.valueOf(folder.getFolderId()));
            args.add(String.valueOf(-1L));
        }
    }

    private void appendLocalFileClause(boolean isOnDeviceOnly, StringBuffer whereClause, Vector<String> args) {
        if(isOnDeviceOnly) {
/*          Filter: Show only Local Files
            item_path like 'file://%'*/
            whereClause.append("(");
            whereClause.append("item_path");
            whereClause.append(" LIKE 'file://%') AND ");
        }
    }

    private void appendMediaTypeClause(String mediaType, StringBuffer whereClause, Vector<String> args) {
        if (mediaType != null) {
            // (media_type=?)
            whereClause.append("(");
            whereClause.append("media_type");
            whereClause.append("=?) AND ");
            args.add(mediaType);
        }
    }

    /**
     * Unconditional first clause, so the chain always starts with media_type IS NOT NULL.
     */
    private void appendMediaTypeNotNullClause(StringBuffer whereClause) {
        //media_type not null
        whereClause.append("(");
        whereClause.append("media_type");
        whereClause.append(" IS NOT NULL) AND ");
    }

    /**
     * Receives isSharedByMe, which queryFiltered sets to true exactly when no label is given. It
     * builds (items.owner = ? OR items.owner IS NULL ) bound to the stored profile's user id, or
     * only (items.owner IS NULL ) when that id is null. The profile is read through
     * Controller.getInstance(), not through the controller field.
     */
    private void appendOwnerClause(boolean isOwner, StringBuffer whereClause, Vector<String> args) {
        if(isOwner) {
            //filter by files of user(asset owner)
            whereClause.append("(");
            ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());

            String ownerId = profileHelper.getStoredProfile().getUserId();

            if(ownerId != null) {
                whereClause.append(table.getTableName());
                whereClause.append(".");
                whereClause.append("owner");
                whereClause.append(" = ? OR ");
                args.add(ownerId);
            }
            whereClause.append(table.getTableName());
            whereClause.append(".");
            whereClause.append("owner");
            whereClause.append(" IS NULL ");
            whereClause.append(") AND ");
        }
    }

    /**
     * Delegates the keyword part to the subclass's buildCriterion. A null result or empty SQL adds
     * nothing; otherwise the SQL is wrapped in parentheses and its arguments are appended in
     * order.
     */
    private void appendCriterionClause(ExternalService service, String path, String searchType, StringBuffer whereClause, Vector<String> args) {
        if (path != null) {
            WhereClause wClause = buildCriterion(path,searchType,service);
            if(wClause != null && !wClause.sql.isEmpty()) {
                whereClause.append("(");
                whereClause.append(wClause.sql);
                whereClause.append(") AND ");
                Collections.addAll(args, wClause.args);
            }
        }
    }

    private void appendOriginClause(ExternalService service, StringBuffer whereClause, Vector<String> args) {
        if (service != null) {
            // (origin=?)
            whereClause.append("(");
            whereClause.append("origin");
            whereClause.append("=?) AND ");
            args.add(service.getName());
        }
    }

    private void appendExportedClause(boolean isExported, StringBuffer whereClause, Vector<String> args) {
        if(isExported) {
            // (exported!=?)
            whereClause.append("(");
            whereClause.append("exported");
            whereClause.append("!=?) AND ");
            args.add("");
        }
    }

    /**
     * Place search support is read from the settings' isMultiSelect flag; getSearchTypes adds
     * PLACE when it is true.
     */
    public boolean supportsPlaces() {
        return sourceSettings.isMultiSelect();
    }

    /**
     * Tag search support follows the settings' supportsThumbnails flag; getSearchTypes adds TAG
     * when it is true.
     */
    public boolean supportsTags() {
        return sourceSettings.supportsThumbnails();
    }

    public BaseMediaSource(Table table, LabelsMembership labelSource, AbstractSource sourceSettings, Controller controller) {
        this.table = (ExtendableTable) table;
        this.sourceSettings = sourceSettings;
        this.controller = controller;
        this.labelSource = labelSource;
    }

    // One "name LIKE ?" term per search value, joined with OR
    protected String buildNameMatchList(List<String> listSearch) {

        // Only the number of values matters, because the values are bound later as arguments.
        // Example: two values give 'name LIKE ?  OR name LIKE ? '.
        List<String> list = new ArrayList<String>();

        for (String str : listSearch) {
            String curr = "name LIKE ? ";
            list.add(curr);
        }

        return StringUtils.join(list, " OR ");
    }

    /**
     * Runs every append step against a fresh buffer and Vector, then copies the arguments into an
     * array whose order matches the placeholders.
     */
    public WhereClause buildWhereClause(FolderInfo folder, ExternalService service, String searchKeyword, String searchKeywordType, String mediaType, boolean isFavourite, String tag, boolean isExported, String artist, boolean isOnDeviceOnly, boolean isSharedByMe, DateRange dateRange, boolean isUploaded) {

        StringBuffer whereClause = new StringBuffer();
        Vector<String> args = new Vector<String>();

        appendAllClauses(folder, service, searchKeyword, searchKeywordType, mediaType, whereClause, args, isFavourite, tag, isExported, artist, isOnDeviceOnly, isSharedByMe, dateRange, isUploaded);

        String[] stringArgs = new String[args.size()];
        args.copyInto(stringArgs);

        return new WhereClause(whereClause.toString(), stringArgs);
    }

    @Override
    public com.gallavio.client.storage.RecordCursor query(String[] projection, Map<String, String> projectionMap, String path, Label label, FolderInfo folder, ExternalService service, String sortCriteria, String media_type) throws IOException {
        // Delegates to queryFiltered with tag, artists and date range null and every boolean
        // filter off.
        return queryFiltered(projection, projectionMap, path, label, folder, service, sortCriteria, media_type, null, false,null, false, null, false,  null, false);
    }

    @Override
    public com.gallavio.client.storage.RecordCursor queryFiltered(String[] projection, Map<String, String> projectionMap, String path, Label label, FolderInfo folder, ExternalService service, String sortCriteria, String media_type, String tag, boolean isFavourite, String artist, boolean isExported, String artist_attr, boolean isOnDeviceOnly, DateRange dateRange, boolean is_uploaded) throws IOException {

        // The owner filter is switched on exactly when no label is given.
        WhereClause whereClause = buildWhereClause(folder, service, sortCriteria, media_type, tag, isFavourite, artist, isExported, artist_attr, isOnDeviceOnly, label == null ? true : false, dateRange, is_uploaded);

        String sortOrder = getOrderBy();

        if (label == null) {
            table.open();
            // We don't need to filter for labels
            return table.queryRows(projection,
                    projectionMap,
                    whereClause.sql,
                    whereClause.args,
                    null,
                    null,
                    null,
                    sortOrder,
                    path, true);
        } else {

            table.open();
            // For labels we need to give context

            // Append the join condition with the membership table
            StringBuffer whereSql = new StringBuffer();
            // Extends the base SQL with the membership join condition and a final
            // (membership.label_id=?) term. The label id goes last in the argument array because
            // its placeholder is the last one in the SQL.
            whereSql.append(whereClause.sql);
            whereSql.append(" AND ");
            whereSql.append(LabelsMembership.getJoinCondition(table));
            // Append the filter (membership.label_id == label.getId())
            whereSql.append(" AND ");
            whereSql.append("(");
            whereSql.append("membership.label_id");
            whereSql.append("=?)");

            String[] whereArgs;
            // One slot longer than the base arguments: the base arguments are copied to the front
            // and the label id fills the last slot. Example: 3 base args give a 4-element array
            // with the label id at index 3.
            whereArgs = new String[whereClause.args.length + 1];
            System.arraycopy(whereClause.args, 0, whereArgs, 0, whereClause.args.length);
            // Set the parameter of the membership.label_id == label.getId() condition
            whereArgs[whereArgs.length - 1] = String.valueOf(label.getId());

            // FROM list of the item table and the membership table under the alias membership,
            // which the label_id condition refers to.
            String tables = table.getTableName() + ", " + labelSource.getTable().getTableName() + " AS membership";

            return table.queryRows(projection,
                    projectionMap,
                    whereSql.toString(),
                    whereArgs,
                    tables,
                    null,
                    null,
                    sortOrder,
                    path, true);
        }

    }

    @Override
    public void close() throws IOException {
        table.close();
    }

    /** Get a list of search keyword types that are applicable to the specified source */
    public List<String> getSearchTypes(ExternalService currentService) {
        List<String> searchTypes = new ArrayList<String>();
        addSearchTypes(searchTypes);
        // isEmptyService is true when a service is given, so the authorized service types below
        // are added only when currentService is null.
        boolean isEmptyService = (currentService != null) ? true : false;
        if (!isEmptyService) {
            //add the authorized and allowed services to the selectable search types
            Vector<String> allowedExtensions = sourceSettings.getAllowedExtensions();
            // A service record counts only if its name is listed in the settings' allowed
            // extensions and its authorized field equals 1. Its name is then mapped through
            // originAttributes, and names without a mapping add nothing.
            RecordCursor services = controller.getServices().queryAll();
            if (services != null) {
                try {

                    while (services.hasMoreElements()) {
                        StorageRecord serviceRecord = services.nextElement();
                        String serviceName = serviceRecord.getStringField(serviceRecord.getFieldIndex("name"));
                        if (allowedExtensions.contains(serviceName)
                                && serviceRecord.getLongField(serviceRecord.getFieldIndex("authorized")) == 1) {
                            String serviceAttrName = originAttributes.get(serviceName);
                            if (serviceAttrName != null)
                                searchTypes.add(serviceAttrName);
                        }
                    }
                } finally {
                    // The cursor is closed in finally even if reading a record throws.
                    services.close();
                }

            }
        }
        // Capability types come last, so the final order is NONE, ALL, extras, NAME, LABEL,
        // FOLDER, service types, then PLACE, TAG and FACE as supported; FilteredMediaSource walks
        // this order in ALL mode.
        if (supportsPlaces()) {
            searchTypes.add("PLACE");
        }

        if (supportsTags()) {
            searchTypes.add("TAG");
        }
        if (supportsFaces()) {
            searchTypes.add("FACE");
        }
        return searchTypes;
    }

    /** Derived can provide extra search keyword type/types applicable for the source */
    public void addExtraSearchTypes(List<String> searchTypes) {
        // Hook with no effect here; whatever a subclass adds lands between ALL and NAME.
        return;
    }

    /**
     * SQL text plus its arguments in placeholder order; the outer class reads the private fields
     * directly.
     */
    protected class WhereClause {
        private String sql;
        private String[] args;

        public WhereClause(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    /**
     * Returns the keyword clause for the given search text and type; null or empty SQL adds no
     * keyword filter.
     */
    protected abstract WhereClause buildCriterion(String path,String searchType,ExternalService currentService);

    /**
     * Passed to queryRows as the sort order in queryFiltered.
     */
    public abstract String getOrderBy();

    /**
     * Face search support follows the settings' isSearchable flag; getSearchTypes adds FACE when
     * it is true.
     */
    public boolean supportsFaces() {
        return sourceSettings.isSearchable();
    }

    static{
        originAttributes.put("facebook","FACEBOOK_ATTR");
        originAttributes.put("dropbox","DROPBOX_ATTR");
        originAttributes.put("instagram","INSTAGRAM_ATTR");
    }
}
