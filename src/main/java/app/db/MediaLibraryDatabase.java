/*
 * Stores media-library entities in an SQLite file through Android's SQLiteOpenHelper. It creates
 * the schema described by DataModel, upgrades it one version at a time up to 15, and turns
 * GroupQuery objects into SQL with conditions, joins, ordering and limits. Rows become entity
 * objects through readEntity and createMediaEntity, which first look in an LRU cache for media
 * items or in per-class identity maps for other entities, and register each object they build;
 * single-entity updates and deletes adjust those stores too. Link tables for group entries, group
 * nesting and share events are read by collecting ids first and then loading the rows in batches
 * through getEntitiesByIds. openWritableDatabase has to run before any query or write, and
 * beginTransaction, commitTransaction and endTransaction are used in that order, with a depth
 * counter that close waits on.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.LruCache;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.ActivityNotification;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.CommentNotification;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.ExistingGroup;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.GroupShareFromEvent;
import com.altarel.IMP.medialibrary.GroupShareToEvent;
import com.altarel.IMP.medialibrary.ItemShareFromEvent;
import com.altarel.IMP.medialibrary.ItemShareToEvent;
import com.altarel.IMP.medialibrary.LikeNotification;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.medialibrary.sql.EntityStorage;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import logging.Logger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of the media library, with caches of the entities already loaded.
 */
public final class MediaLibraryDatabase extends SQLiteOpenHelper
{
    /**
     * Static, so it is shared by every instance. The constructor reads it to decide whether to
     * build the LRU cache, isCacheable checks it on every lookup, and disableCache turns it off
     * for all later instances as well.
     */
    public static boolean cacheEnabled = true;
    /**
     * Holds MediaItem objects only, keyed by object id, with room for 30000 entries (LruCache
     * counts each entry as one by default). The least recently used items drop out once it is
     * full. Null when the cache is disabled.
     */
    private LruCache<Long, MediaItem> mediaItemCache;
    /**
     * Counts calls to the public beginTransaction that endTransaction has not yet matched. The
     * private begin/end pairs inside insert, delete and the other helpers do not touch it, so
     * close only waits for transactions opened through the public methods.
     */
    private int transactionDepth = 0;
    /**
     * Filled lazily by useMultipleRowsInsert; null means the SQLite version has not been checked
     * yet in this process.
     */
    private static Boolean multipleRowsInsertSupported;
    /**
     * Source of every table definition, cascade (join) rule, create command and migration script
     * used here.
     */
    private DataModel entityMappings;
    /**
     * Identity map for MediaItem objects, created only when the LRU cache is absent, by the
     * constructor or by disableCache.
     */
    EntityStorage<ExistingGroup> mediaItemStorage;
    /**
     * Shared by MediaItemGroup, AlbumGroup, EventGroup and RealTimesGroup objects (see
     * getStorageFor). The constructor leaves it null and every use checks for null, so group
     * objects are not kept while it stays null.
     */
    EntityStorage<ExistingGroup> groupStorage;
    /**
     * Identity map for ShareParticipant objects, keyed by object id.
     */
    EntityStorage<ExistingGroup> participantStorage;
    private String[] typeNames;
    /**
     * Counts runQuery calls between purges of the identity maps; see cacheCycle.
     */
    private int cacheCycleCount = 0;
    /**
     * Set by openWritableDatabase and read by every query, insert, update and delete method here,
     * so that method has to run first.
     */
    private SQLiteDatabase database;

    /**
     * Registers the file name and schema version 15 with SQLiteOpenHelper. On first access, a file
     * with an older version runs onUpgrade and a file with a newer one runs onDowngrade. No
     * database is opened here.
     */
    public MediaLibraryDatabase(Context context)
    {
        super(context, "medialibrary.db", null, 15);
        new HashMap<>();
        transactionDepth = 0;
        entityMappings = new DataModel();
        typeNames = new String[2];
        typeNames[0] = Map.class.getName();
        typeNames[1] = Boolean.TYPE.getName();
        transactionDepth = 0;
        // The static flag decides here whether the media-item cache exists; only disableCache
        // changes that afterwards.
        if(cacheEnabled)
            mediaItemCache = new LruCache<>(30000);
        // Without the LRU cache, media items fall back to an identity map.
        if(mediaItemCache == null)
            mediaItemStorage = new EntityStorage<>();
        groupStorage = null;
        participantStorage = new EntityStorage<>();
    }

    /**
     * Registers a freshly built entity so later reads of the same id return this object. Null
     * entities and id 0 are skipped, since 0 marks an object without a row. Media items go to the
     * LRU cache when caching is on. Every other class goes to the identity map that getStorageFor
     * returns, and classes with no map there are not kept.
     */
    private void addToCache(long id, Class<?> entityClass, ExistingGroup entity)
    {
        if(entity != null && id != 0L)
            if(isCacheable(entityClass, entity))
            {
                putMediaItemInCache(id, entityClass, entity);
            } else
            {
                EntityStorage<ExistingGroup> storage = getStorageFor(entityClass);
                if(storage != null)
                    storage.put(id, entity);
            }
    }

    /**
     * Removes every row from ZMEDIAGROUP inside its own transaction, on the database that
     * onUpgrade hands in during the step from version 4 to 5. Each failure is logged and rethrown.
     * The finally block ends the transaction, which rolls the delete back whenever
     * setTransactionSuccessful was not reached.
     */
    private void clearGroupEntries(SQLiteDatabase sqlitedatabase)
    {
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion4To5");
        try
        {
            sqlitedatabase.beginTransaction();
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("DELETE FROM ");
            stringbuilder.append("ZMEDIAGROUP");
            sqlitedatabase.execSQL(stringbuilder.toString());
            sqlitedatabase.setTransactionSuccessful();
        }
        catch(SQLiteDiskIOException sqlitediskioexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed IO" + sqlitediskioexception.getMessage(), sqlitediskioexception);
            throw sqlitediskioexception;
        }
        catch(SQLiteFullException sqlitefullexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed Full" + sqlitefullexception.getMessage(), sqlitefullexception);
            throw sqlitefullexception;
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            sqlitedatabase.endTransaction();
        }
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Marks the transaction opened by beginTransaction as successful, so the matching
     * endTransaction commits it instead of rolling back. Android expects no further database work
     * in that transaction after this call, so it belongs right before endTransaction.
     */
    public void commitTransaction()
    {
        database.setTransactionSuccessful();
    }

    /**
     * Builds the CREATE TABLE statement from a table definition; IF NOT EXISTS lets it run against
     * a file that already has the table. For table T with columns a INTEGER and b TEXT and
     * constraints UNIQUE(a), the result is " CREATE TABLE IF NOT EXISTS T(a INTEGER,b TEXT,
     * UNIQUE(a))".
     */
    public static String createTableSql(TableDef tabledef)
    {
        ColumnDef columns[] = tabledef.columns;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(" CREATE TABLE IF NOT EXISTS " + tabledef.name + "(");
        for(int index = 0; index < columns.length; index++)
        {
            stringbuffer.append(columns[index].name);
            stringbuffer.append(" ");
            stringbuffer.append(columns[index].sqlType);
            if(index < columns.length - 1)
                stringbuffer.append(",");
        }
        String constraints = tabledef.constraints;
        if(constraints != null && constraints.length() > 0)
        {
            stringbuffer.append(", ");
            stringbuffer.append(tabledef.constraints);
        }
        stringbuffer.append(")");
        return stringbuffer.toString();
    }

    /**
     * Translates one EntityKey into an SQL condition with a trailing space. The operator code
     * picks the form: 0 equality, 1 equal-or-null, 2 not-equal-or-null, 3 substring LIKE, 4 prefix
     * LIKE, 5 to 7 IN lists, 8 to 10 bit tests, 11 to 14 comparisons. Any other code yields just
     * the space. Values go into the SQL as literals through sqlValue or sqlEscapeString; they are
     * not bound as parameters.
     */
    private String buildCondition(EntityKey entitykey, int queryType, String tableName)
    {
        String column = entitykey.getProperty().getColumnName();
        Object value = entitykey.getValue();
        int operator = entitykey.getOperator();
        // With a table name (join queries only), qualifyColumn may redirect the column to a joined
        // table; without one the column stays bare.
        String qualifiedColumn = qualifyColumn(column, queryType, tableName);
        StringBuilder stringbuilder = new StringBuilder();
        switch(operator)
        {
        // A null value becomes IS NULL because "= NULL" never matches in SQL. Value 5 gives "col =
        // 5 ".
        case 0:
            stringbuilder.append(qualifiedColumn);
            if(value != null)
            {
                stringbuilder.append(" = ");
                stringbuilder.append(sqlValue(value));
            } else
            {
                stringbuilder.append(" IS NULL");
            }
            break;

        case 1:
            // The parentheses keep the OR from mixing with the AND that buildWhereClauses puts
            // between conditions. Value 5 gives "(col = 5 OR col IS NULL) ".
            if(value != null)
            {
                stringbuilder.append('(');
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" = ");
                stringbuilder.append(sqlValue(value));
                stringbuilder.append(" OR ");
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" IS NULL)");
            } else
            {
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" IS NULL");
            }
            break;

        case 2:
            // SQL "!=" is never true when the column is NULL, so the extra IS NULL keeps rows
            // where the column is unset. With a null value this becomes a plain IS NOT NULL test.
            if(value != null)
            {
                stringbuilder.append('(');
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" != ");
                stringbuilder.append(sqlValue(value));
                stringbuilder.append(" OR ");
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" IS NULL)");
            } else
            {
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" IS NOT NULL");
            }
            break;

        // The whole pattern is escaped as one quoted literal, so value cat gives "col LIKE '%cat%'
        // ". Any % or _ inside the value still acts as a LIKE wildcard, and SQLite's LIKE ignores
        // ASCII case by default.
        case 3:
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" LIKE ");
            stringbuilder.append(DatabaseUtils.sqlEscapeString("%" + value + "%"));
            break;

        // Prefix match: value ab gives "col LIKE 'ab%' ".
        case 4:
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" LIKE ");
            stringbuilder.append(DatabaseUtils.sqlEscapeString(value + "%"));
            break;

        // The value must be an Iterable, and an empty one throws InvalidParameterException. With
        // operator 7 and the values 1 and "a", the fragment is "((col IN (1,'a')) OR (col IS NULL
        // )) ". Operator 6 puts NOT before IN.
        case 5:
        case 6:
        case 7:
        {
            // 6 negates the list, 7 also accepts NULL
            boolean orNull = operator == 7;
            if(orNull)
            {
                stringbuilder.append("((");
                stringbuilder.append(qualifiedColumn);
            } else
            {
                stringbuilder.append(qualifiedColumn);
            }
            if(operator == 6)
                stringbuilder.append(" NOT ");
            stringbuilder.append(" IN (");
            boolean first = true;
            Iterator iterator = ((Iterable)value).iterator();
            if(!iterator.hasNext())
                throw new InvalidParameterException("ML: the in statement needs to to contain values");
            while(iterator.hasNext())
            {
                if(!first)
                    stringbuilder.append(',');
                else
                    first = false;
                Object element = iterator.next();
                // Strings are quoted and escaped and numbers are written as they are. A null
                // element becomes SQL null, which no row matches inside IN. Other types fall back
                // to toString without quotes.
                if(element instanceof String)
                {
                    stringbuilder.append(DatabaseUtils.sqlEscapeString((String)element));
                } else if(element instanceof Number)
                {
                    stringbuilder.append(element.toString());
                } else if(element == null)
                {
                    stringbuilder.append("null");
                    Logger.i("RP-MediaLibrary", "null object passed in to the IN selection, using null!");
                } else
                {
                    stringbuilder.append(element.toString());
                    Logger.i("RP-MediaLibrary", "Unsupported type: " + element.getClass().getName() + " that needs to be implemented, just using to String for now");
                }
            }
            stringbuilder.append(')');
            if(orNull)
            {
                stringbuilder.append(") OR (");
                stringbuilder.append(qualifiedColumn);
                stringbuilder.append(" IS NULL ))");
            }
            break;
        }

        // In SQLite, & binds tighter than !=, so value 4 gives "col & 4 !=0 ", which is true when
        // that bit is set. The mask is appended raw, so it has to be a number.
        case 8:
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" & ");
            stringbuilder.append(value);
            stringbuilder.append(" !=0");
            break;

        // The same bit test, except that rows whose column is NULL also match.
        case 9:
            stringbuilder.append("((");
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" & ");
            stringbuilder.append(value);
            stringbuilder.append(" !=0) OR (");
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" IS NULL ))");
            break;

        // The opposite test: it matches when none of the mask bits is set or the column is NULL,
        // e.g. "( col & 4 ==0  OR col IS NULL ) ".
        case 10:
            stringbuilder.append("( ");
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" & ");
            stringbuilder.append(value);
            stringbuilder.append(" ==0  OR ");
            stringbuilder.append(qualifiedColumn);
            stringbuilder.append(" IS NULL )");
            break;

        // Cases 11 to 14 put the value on the left, so value 100 gives "100 > col ", selecting
        // rows whose column is below 100. Dates turn into epoch milliseconds through sqlValue,
        // matching how insertEntity stores them.
        case 11:
            stringbuilder.append(sqlValue(value));
            stringbuilder.append(" > ");
            stringbuilder.append(qualifiedColumn);
            break;

        case 12:
            stringbuilder.append(sqlValue(value));
            stringbuilder.append(" >= ");
            stringbuilder.append(qualifiedColumn);
            break;

        case 13:
            stringbuilder.append(sqlValue(value));
            stringbuilder.append(" < ");
            stringbuilder.append(qualifiedColumn);
            break;

        case 14:
            stringbuilder.append(sqlValue(value));
            stringbuilder.append(" <= ");
            stringbuilder.append(qualifiedColumn);
            break;

        default:
            break;
        }
        // Keeps consecutive fragments apart when callers concatenate them.
        stringbuilder.append(' ');
        return stringbuilder.toString();
    }

    /**
     * Returns the query's limit for limit types 1 to 7 as text, or null for no limit. Null comes
     * back for a null query, for a type outside 1 to 7 (which is also logged), and for a limit
     * that is zero, negative or Integer.MAX_VALUE. A limit of 50 gives "50".
     */
    private String buildLimitClause(GroupQuery groupquery, int limitType)
    {
        String limit = null;
        if(groupquery != null)
        {
            boolean valid;
            switch(limitType)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                valid = true;
                break;

            default:
                valid = false;
                break;
            }
            if(valid)
            {
                int value = groupquery.getLimit(limitType);
                if(value > 0 && value != Integer.MAX_VALUE)
                    limit = Integer.toString(value);
            } else
            {
                Logger.i("RP-MediaLibrary", "getLimitClause invalid argument passed");
            }
        }
        return limit;
    }

    /**
     * Same rule as buildLimitClause, for limit type 0, which buildQueryString uses for the main
     * table. Unlike buildLimitClause, this one needs a non-null query.
     */
    private String buildLimitForTable(GroupQuery groupquery)
    {
        int value = groupquery.getLimit(0);
        return value > 0 && value != Integer.MAX_VALUE ? Integer.toString(value) : null;
    }

    /**
     * Falls back to query type 0 when no query is given; the result is then null, since there are
     * no sort orders.
     */
    private String buildOrderClause(GroupQuery groupquery, String tableName)
    {
        int queryType = 0;
        if(groupquery != null)
            queryType = groupquery.getQueryType();
        return buildOrderClauseForTable(groupquery, tableName, queryType);
    }

    /**
     * Builds an ORDER BY list from the query's sort orders for the given query type. It returns
     * null when there is no query or no sort list, and "" for an empty list. Each entry uses
     * Android's LOCALIZED collation. When a sort order names an entity class, its column is
     * prefixed with that class's table. Two orders, a ascending then b descending with no class,
     * give "a COLLATE LOCALIZED ASC  , b COLLATE LOCALIZED DESC ".
     */
    private String buildOrderClauseForTable(GroupQuery groupquery, String tableName, int queryType)
    {
        StringBuilder stringbuilder = null;
        List<MediaSortOrder> sortOrders;
        if(groupquery != null)
            sortOrders = groupquery.getSortOrders(queryType);
        else
            sortOrders = null;
        if(sortOrders != null)
        {
            stringbuilder = new StringBuilder();
            for(MediaSortOrder mediasortorder : sortOrders)
            {
                if(mediasortorder != null)
                {
                    MediaProperty mediaproperty = mediasortorder.getProperty();
                    String column;
                    if(mediaproperty != null)
                        column = mediaproperty.getColumnName();
                    else
                        column = null;
                    boolean ascending = mediasortorder.isAscending();
                    // The separator goes in only once something has been written, so skipped null
                    // entries add no stray comma.
                    if(stringbuilder.length() > 1)
                        stringbuilder.append(" , ");
                    Class<?> entityClass = mediasortorder.getEntityClass();
                    if(entityClass != null)
                    {
                        TableDef tabledef = entityMappings.tableForClass(entityClass);
                        stringbuilder.append(tabledef.name);
                        stringbuilder.append('.');
                        stringbuilder.append(column);
                    } else
                    {
                        stringbuilder.append(column);
                    }
                    if(ascending)
                        stringbuilder.append(" COLLATE LOCALIZED ASC ");
                    else
                        stringbuilder.append(" COLLATE LOCALIZED DESC ");
                }
            }
        }
        return stringbuilder != null ? stringbuilder.toString() : null;
    }

    /**
     * Renders a value as an SQL literal: dates as epoch milliseconds, numbers as they print, and
     * anything else, booleans included, as quoted text through sqlEscapeString. That call doubles
     * single quotes, so O'Neil becomes 'O''Neil'.
     */
    private String sqlValue(Object value)
    {
        String result;
        if(value instanceof Date)
            result = Long.toString(((Date)value).getTime());
        else
        if(value instanceof Number)
            result = String.valueOf(value);
        else
            result = DatabaseUtils.sqlEscapeString(String.valueOf(value));
        return result;
    }

    /**
     * Qualifies a column for join queries. If DataModel has a cascade rule for the column, the
     * condition belongs to the joined table. A target table different from the source is named
     * directly. A rule whose target is the source table itself refers to the PARENT alias that
     * buildQueryString gives the self-joined copy. Other columns get the main table's name, and
     * without a table name nothing changes.
     */
    private String qualifyColumn(String column, int queryType, String tableName)
    {
        if(tableName != null)
        {
            CascadeRule cascaderule = entityMappings.getCascade(queryType, column);
            if(cascaderule != null)
            {
                if(!cascaderule.targetTable.name.equals(cascaderule.sourceTable.name))
                    return cascaderule.targetTable.name + "." + cascaderule.column;
                return "PARENT." + cascaderule.column;
            }
            column = tableName + "." + column;
        }
        return column;
    }

    /**
     * Variant used by the link-table readers, which choose the query type themselves instead of
     * taking it from the query.
     */
    private String buildOrderClauseForTable(GroupQuery groupquery, int queryType)
    {
        return buildOrderClauseForTable(groupquery, null, queryType);
    }

    /**
     * Looks for a key asking that the parent-group ids be null. When one exists, the self join in
     * buildQueryString must also require that no PARENT row was joined, so this returns " AND
     * PARENT.<id>  IS NULL ". Otherwise it returns "".
     */
    private String buildParentNullClause(GroupQuery groupquery)
    {
        boolean found = false;
        StringBuilder stringbuilder = new StringBuilder();
        for(EntityKey entitykey : groupquery.getEntityKeys())
        {
            if(entitykey.getValue() == null && entitykey.getProperty().equals(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS))
            {
                found = true;
                break;
            }
        }
        if(found)
        {
            stringbuilder.append(" AND PARENT.");
            stringbuilder.append(DataModel.idProperty);
            stringbuilder.append("  IS NULL ");
        }
        return stringbuilder.toString();
    }

    /**
     * Joins one condition per entity key with AND, in key order; a query without keys yields "".
     * The table name is passed on only for joined queries, so that columns get qualified.
     */
    private String buildWhereClauses(GroupQuery groupquery, String tableName)
    {
        StringBuilder stringbuilder = new StringBuilder();
        int queryType = groupquery.getQueryType();
        boolean appended = false;
        for(EntityKey entitykey : groupquery.getEntityKeys())
        {
            if(appended)
                stringbuilder.append(" AND ");
            stringbuilder.append(buildCondition(entitykey, queryType, tableName));
            appended = true;
        }
        return stringbuilder.toString();
    }

    /**
     * Reads through a link table in two steps. First it collects valueColumn ids from rows where
     * keyColumn equals keyId, and also filterProperty's column equals filterValue when a filter is
     * given, stopping at the limit. Then getEntitiesByIds loads the entity rows with the same
     * order and limit. With link rows (7, 3) and (7, 9), keyId 7 and limit "1", only the first id
     * SQLite returns is kept.
     */
    private List<ExistingGroup> queryEntities(String table, String keyColumn, long keyId, String valueColumn, Class<?> entityClass,
            MediaProperty filterProperty, Object filterValue, String orderBy, String limit)
    {
        int fetched = 0;
        String selection;
        String selectionArgs[];
        if(filterProperty != null)
        {
            selection = keyColumn + " = ? AND " + filterProperty.getColumnName() + " = ?";
            selectionArgs = new String[] {
                String.valueOf(keyId), String.valueOf(filterValue)
            };
        } else
        {
            selection = keyColumn + " = ?";
            selectionArgs = new String[] {
                String.valueOf(keyId)
            };
        }
        // The link-table query has no ORDER BY; the sort order is applied only when the entity
        // rows are loaded.
        Cursor cursor = database.query(table, null, selection, selectionArgs, null, null, null);
        ArrayList<Long> ids = new ArrayList<>();
        try
        {
            cursor.moveToFirst();
            int maxRows = Integer.MAX_VALUE;
            // A limit that is not a number is ignored here and again in getEntitiesByIds, leaving
            // the read unbounded.
            if(limit != null)
                try
                {
                    maxRows = Integer.valueOf(limit);
                }
                catch(Exception exception) { }
            while(!cursor.isAfterLast() && fetched < maxRows)
            {
                ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex(valueColumn))));
                fetched++;
                cursor.moveToNext();
            }
        }
        finally
        {
            cursor.close();
        }
        return getEntitiesByIds(ids, entityClass, orderBy, limit);
    }

    private List<ExistingGroup> queryEntitiesByColumn(String table, String keyColumn, long keyId, String valueColumn,
            Class<?> entityClass, String orderBy, String limit)
    {
        return queryEntities(table, keyColumn, keyId, valueColumn, entityClass, null, null, orderBy, limit);
    }

    static List<String> checkColumnsPresence(String table, List<String> columns, SQLiteDatabase sqlitedatabase)
    {
        List<String> missing = new ArrayList<>(columns);
        Cursor cursor = null;
        try
        {
            cursor = sqlitedatabase.rawQuery("PRAGMA table_info(" + table + ")", null);
            if(cursor != null)
            {
                int nameIndex = cursor.getColumnIndex("name");
                while(nameIndex != -1 && cursor.moveToNext())
                {
                    String name = cursor.getString(nameIndex);
                    if(name != null)
                    {
                        int index = missing.indexOf(name);
                        if(index >= 0)
                        {
                            Logger.d("RP-MediaLibrary", "checkSchemaForColumnsPresence found column: " + name);
                            missing.remove(index);
                        }
                    }
                }
            }
        }
        catch(SQLiteDiskIOException sqlitediskioexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed IO" + sqlitediskioexception.getMessage(), sqlitediskioexception);
            throw sqlitediskioexception;
        }
        catch(SQLiteFullException sqlitefullexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed Full" + sqlitefullexception.getMessage(), sqlitefullexception);
            throw sqlitefullexception;
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return missing;
    }

    /**
     * Opens a throwaway in-memory database, reads sqlite_version() from it and compares that
     * string with the minimum version. Exceptions from the query are swallowed, which leaves the
     * version string empty for the comparison.
     */
    public static boolean isSqliteVersionSupported()
    {
        String version = "";
        Cursor cursor = null;
        SQLiteDatabase sqlitedatabase = null;
        try
        {
            sqlitedatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = sqlitedatabase.rawQuery("select sqlite_version() AS sqlite_version", null);
            // The query returns a single row, so the loop appends one version string.
            while(cursor.moveToNext())
                version = version + cursor.getString(0);
        }
        catch(Exception exception) { }
        finally
        {
            cursor.close();
            sqlitedatabase.close();
        }
        // multi-row VALUES inserts need SQLite 3.7.11 or later
        return IMPUtil.compareVersions(version, "3.7.11").intValue() >= 0;
    }

    /**
     * Deletes link rows matching one or both ids, inside its own transaction; a zero id means any
     * value. With only secondId set it matches on secondColumn, with both set it matches both, and
     * with only firstId set it matches on firstColumn. If both are zero it throws
     * IllegalArgumentException, so a whole table is never cleared here. For example,
     * deleteGroupEntry(0, 42) removes item 42 from every group. Inside an open beginTransaction
     * this becomes a nested transaction, and a failure here makes the outer one roll back too.
     */
    private void deleteRows(String table, String firstColumn, long firstId, String secondColumn, long secondId)
    {
        String selection;
        String selectionArgs[];
        if(firstId == 0L && secondId != 0L)
        {
            selection = secondColumn + " = ?";
            selectionArgs = new String[] {
                String.valueOf(secondId)
            };
        } else
        if(firstId != 0L && secondId != 0L)
        {
            selection = secondColumn + " = ? AND " + firstColumn + " = ?";
            selectionArgs = new String[] {
                String.valueOf(secondId), String.valueOf(firstId)
            };
        } else
        {
            // Reached only when secondId is 0, so this throws exactly when both ids are 0.
            if(firstId == 0L || secondId != 0L)
                throw new IllegalArgumentException();
            selection = firstColumn + " = ?";
            selectionArgs = new String[] {
                String.valueOf(firstId)
            };
        }
        try
        {
            database.beginTransaction();
            database.delete(table, selection, selectionArgs);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.i("RP-MediaLibrary", "delete failed sql" + sqliteexception.getMessage());
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Same selection rules as deleteRows, plus one equality test on the key's column. Only
     * operator 0 keys are accepted; a null key or any other operator throws
     * IllegalArgumentException. The key's value is bound as its String.valueOf text, so 2 becomes
     * "2".
     */
    private void deleteRowsWithCondition(String table, String firstColumn, long firstId, String secondColumn, long secondId, EntityKey entitykey)
    {
        if(!(entitykey != null && entitykey.getOperator() == 0))
            throw new IllegalArgumentException();
        String selection;
        String selectionArgs[];
        if(firstId == 0L && secondId != 0L)
        {
            selection = secondColumn + " = ? AND " + entitykey.getProperty().getColumnName() + " = ?";
            selectionArgs = new String[] {
                String.valueOf(secondId), String.valueOf(entitykey.getValue())
            };
        } else
        if(firstId != 0L && secondId != 0L)
        {
            selection = secondColumn + " = ? AND " + firstColumn + " = ? AND " + entitykey.getProperty().getColumnName() + " = ?";
            selectionArgs = new String[] {
                String.valueOf(secondId), String.valueOf(firstId), String.valueOf(entitykey.getValue())
            };
        } else
        {
            if(firstId == 0L || secondId != 0L)
                throw new IllegalArgumentException();
            selection = firstColumn + " = ? AND " + entitykey.getProperty().getColumnName() + " = ?";
            selectionArgs = new String[] {
                String.valueOf(firstId), String.valueOf(entitykey.getValue())
            };
        }
        try
        {
            database.beginTransaction();
            database.delete(table, selection, selectionArgs);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.i("RP-MediaLibrary", "delete failed sql" + sqliteexception.getMessage());
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Empties the in-memory store for one entity class. Media items clear both the identity map
     * and the LRU cache, and the four group classes share one map. A null class clears all three
     * maps but leaves the LRU cache alone. Other classes are only logged.
     */
    private void dumpStorage(Class<?> entityClass)
    {
        if(entityClass == MediaItem.class)
        {
            if(mediaItemStorage != null)
                mediaItemStorage.clear();
            if(mediaItemCache != null)
            {
                Logger.trace("RP-MediaLibrary", "Dumping cache");
                mediaItemCache.evictAll();
            }
        } else
        if(entityClass == MediaItemGroup.class)
        {
            if(groupStorage != null)
                groupStorage.clear();
        } else
        if(entityClass == AlbumGroup.class)
        {
            if(groupStorage != null)
                groupStorage.clear();
        } else
        if(entityClass == EventGroup.class)
        {
            if(groupStorage != null)
                groupStorage.clear();
        } else
        if(entityClass == RealTimesGroup.class)
        {
            if(groupStorage != null)
                groupStorage.clear();
        } else
        if(entityClass == ShareParticipant.class)
        {
            if(participantStorage != null)
                participantStorage.clear();
        } else
        if(entityClass == null)
        {
            if(mediaItemStorage != null)
                mediaItemStorage.clear();
            if(groupStorage != null)
                groupStorage.clear();
            if(participantStorage != null)
                participantStorage.clear();
        } else
        {
            Logger.d("RP-MediaLibrary", "Unhanled entityClass in dumpUniquingStorage: " + entityClass);
        }
    }

    /**
     * Ends the innermost transaction, committing it if commitTransaction was called and rolling
     * back otherwise. Exceptions from ending are swallowed. The counter is decremented either way,
     * so it stays paired with beginTransaction calls.
     */
    public void endTransaction()
    {
        try
        {
            database.endTransaction();
        }
        catch(Exception exception) { }
        transactionDepth--;
        Logger.v("RP-MediaLibrary", "endTransaction count = " + transactionDepth);
    }

    /**
     * Only media items live in the LRU cache, so ids of other classes are ignored here; callers
     * handle those through getStorageFor.
     */
    private void evictFromCache(long id, Class<?> entityClass)
    {
        if(mediaItemCache != null && entityClass == MediaItem.class)
            mediaItemCache.remove(Long.valueOf(id));
    }

    /**
     * Stores the object under its boxed id, replacing any object already cached for that id;
     * non-media classes are ignored.
     */
    private void putMediaItemInCache(long id, Class<?> entityClass, ExistingGroup entity)
    {
        if(mediaItemCache != null && entityClass == MediaItem.class)
            mediaItemCache.put(Long.valueOf(id), (MediaItem)entity);
    }

    /**
     * Returns null for any class other than MediaItem or when the cache is off. A hit also marks
     * the entry as recently used.
     */
    private ExistingGroup getCachedEntity(long id, Class<?> entityClass)
    {
        return mediaItemCache != null && entityClass == MediaItem.class ? mediaItemCache.get(Long.valueOf(id)) : null;
    }

    /**
     * Runs one statement in its own transaction and rolls it back if it throws. Inside an open
     * beginTransaction it becomes a nested transaction, so a failure also rolls back the outer
     * one.
     */
    public void executeSql(String sql)
    {
        try
        {
            database.beginTransaction();
            database.execSQL(sql);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Runs all commands in one transaction on the given database, so either every command applies
     * or none does; a null list does nothing. onCreate and onUpgrade call it on the helper's
     * database, which SQLiteOpenHelper already wraps in its own transaction, so this one is nested
     * inside that.
     */
    private void executeSqlCommands(List<String> sqlcmds, SQLiteDatabase sqlitedatabase)
    {
        if(sqlcmds == null)
            return;
        Logger.d("RP-MediaLibrary", "executeSQLCommands");
        try
        {
            sqlitedatabase.beginTransaction();
            for(String sqlcmd : sqlcmds)
                sqlitedatabase.execSQL(sqlcmd);
            sqlitedatabase.setTransactionSuccessful();
        }
        catch(SQLiteDiskIOException sqlitediskioexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed IO" + sqlitediskioexception.getMessage(), sqlitediskioexception);
            throw sqlitediskioexception;
        }
        catch(SQLiteFullException sqlitefullexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed Full" + sqlitefullexception.getMessage(), sqlitefullexception);
            throw sqlitefullexception;
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            sqlitedatabase.endTransaction();
        }
    }

    /**
     * Picks the identity map for a class: media items, the four group classes, or participants.
     * Anything else gets null, so notifications, share events and the other group subclasses that
     * createMediaEntity builds are never kept in a map. The media-item map is itself null while
     * the LRU cache exists.
     */
    private EntityStorage<ExistingGroup> getStorageFor(Class<?> entityClass)
    {
        EntityStorage<ExistingGroup> storage = null;
        if(entityClass != MediaItem.class)
        {
            if(entityClass == MediaItemGroup.class || entityClass == AlbumGroup.class || entityClass == EventGroup.class || entityClass == RealTimesGroup.class)
                storage = groupStorage;
            else
            if(entityClass == ShareParticipant.class)
                storage = participantStorage;
        } else
        {
            storage = mediaItemStorage;
        }
        return storage;
    }

    /**
     * Writes one row with a compiled statement built from the table definition, such as "INSERT OR
     * REPLACE INTO T(_id, a, b) VALUES (?,?,?)". It returns the new row id from executeInsert,
     * which is -1 when nothing was inserted. The reference taken first keeps the connection from
     * being closed while the statement runs.
     */
    private long insertEntity(TableDef tabledef, long objectId, PropertyMap values, String conflictAlgorithm)
    {
        database.acquireReference();
        long rowId;
        try
        {
            StringBuilder stringbuilder = new StringBuilder(1024);
            stringbuilder.append("INSERT");
            if(conflictAlgorithm != null)
            {
                stringbuilder.append(" OR ");
                stringbuilder.append(conflictAlgorithm);
            }
            stringbuilder.append(" INTO ");
            stringbuilder.append(tabledef.name);
            stringbuilder.append('(');
            ColumnDef columns[] = tabledef.columns;
            int count = columns.length;
            for(int index = 0; index < count; index++)
            {
                stringbuilder.append(columns[index].name);
                if(index < count - 1)
                    stringbuilder.append(", ");
            }
            stringbuilder.append(") VALUES (");
            for(int index = 0; index < count; index++)
                stringbuilder.append(index > 0 ? ",?" : "?");
            stringbuilder.append(")");
            SQLiteStatement statement = database.compileStatement(stringbuilder.toString());
            for(int index = 1; index <= count; index++)
            {
                ColumnDef column = columns[index - 1];
                Object value = values.get(column.property);
                // With objectId 0 the key parameter stays unbound, which SQLite treats as NULL.
                if(column.primaryKey)
                {
                    if(objectId != 0L)
                        statement.bindLong(index, objectId);
                } else
                if(value != null)
                {
                    // The column's valueType decides the binding: 0 String, 1 Integer, 2 Long, 3
                    // Double, 4 Float, 5 URL as text, 6 Date as epoch milliseconds, 7 byte array.
                    // A value of another Java type fails with ClassCastException, and an unknown
                    // code throws IllegalArgumentException.
                    switch(column.valueType)
                    {
                    case 0:
                        statement.bindString(index, (String)value);
                        break;

                    case 1:
                        statement.bindLong(index, ((Integer)value).intValue());
                        break;

                    case 2:
                        statement.bindLong(index, ((Long)value).longValue());
                        break;

                    case 3:
                        statement.bindDouble(index, ((Double)value).doubleValue());
                        break;

                    case 4:
                        statement.bindDouble(index, ((Float)value).floatValue());
                        break;

                    case 5:
                        statement.bindString(index, ((URL)value).asString());
                        break;

                    case 6:
                        statement.bindLong(index, ((Date)value).getTime());
                        break;

                    case 7:
                        statement.bindBlob(index, (byte[])value);
                        break;

                    default:
                        throw new IllegalArgumentException("P -> SQL failed: <" + column.property + ", " + value.getClass().getName());
                    }
                } else
                {
                    // Every column is listed in the INSERT, so missing properties are written as
                    // NULL rather than taking a column default.
                    statement.bindNull(index);
                }
            }
            try
            {
                rowId = statement.executeInsert();
            }
            finally
            {
                // The statement is closed even when the insert throws.
                statement.close();
            }
        }
        finally
        {
            database.releaseReference();
        }
        return rowId;
    }

    /**
     * Inserts one link row in its own transaction, with an index column when one is named.
     * Conflict code 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes with an existing
     * one on a unique or primary key replaces it instead of failing.
     */
    private void insertLinkRow(String table, String firstColumn, long firstId, String secondColumn, long secondId,
            String indexColumn, int index)
    {
        try
        {
            ContentValues contentvalues = new ContentValues(3);
            contentvalues.put(firstColumn, Long.valueOf(firstId));
            contentvalues.put(secondColumn, Long.valueOf(secondId));
            if(indexColumn != null)
                contentvalues.put(indexColumn, Integer.valueOf(index));
            database.beginTransaction();
            database.insertWithOnConflict(table, null, contentvalues, 5);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException exception)
        {
            throw exception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * True only for media items, and only while both the static flag and this instance's cache are
     * on.
     */
    private boolean isCacheable(Class<?> entityClass, ExistingGroup entity)
    {
        return cacheEnabled && mediaItemCache != null && entityClass == MediaItem.class;
    }

    /**
     * Data step of the upgrade from version 1 to 2, run after the schema commands. For each group
     * it sets the item count to the number of its ZMEDIAGROUPENTRY rows plus the number of groups
     * whose parent persistent id equals its own, which is bound as the ? parameter. A group with 3
     * entries and 2 child groups ends up with 5. All updates run in one transaction that rolls
     * back on any failure.
     */
    private void migrateVersion1To2(SQLiteDatabase sqlitedatabase)
    {
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion1To2");
        Cursor cursor = null;
        try
        {
            sqlitedatabase.beginTransaction();
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("select ");
            stringbuilder.append(DataModel.idProperty.getColumnName());
            stringbuilder.append(", ");
            stringbuilder.append(MediaEntity.PROPERTY_PERSISTENT_ID.getColumnName());
            stringbuilder.append(" from ");
            stringbuilder.append("ZMEDIAGROUP");
            cursor = sqlitedatabase.rawQuery(stringbuilder.toString(), null);
            while(cursor.moveToNext())
            {
                long groupId = cursor.getInt(0);
                String persistentId = cursor.getString(1);
                StringBuilder updateBuilder = new StringBuilder();
                updateBuilder.append("UPDATE ");
                updateBuilder.append("ZMEDIAGROUP");
                updateBuilder.append(" SET ");
                updateBuilder.append(MediaItemGroup.PROPERTY_ITEM_COUNT.getColumnName());
                updateBuilder.append(" = ");
                updateBuilder.append("(Select( (Select count(*) from ");
                updateBuilder.append("ZMEDIAGROUPENTRY");
                updateBuilder.append(" WHERE ZGROUP");
                updateBuilder.append("=");
                updateBuilder.append(groupId);
                updateBuilder.append(")");
                updateBuilder.append(" + ");
                updateBuilder.append("(Select count(*) from ").append("ZMEDIAGROUP");
                updateBuilder.append(" WHERE ").append(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID);
                updateBuilder.append("=");
                updateBuilder.append("?))");
                updateBuilder.append(")");
                updateBuilder.append(" WHERE ");
                updateBuilder.append(DataModel.idProperty.getColumnName());
                updateBuilder.append("=");
                updateBuilder.append(groupId);
                sqlitedatabase.execSQL(updateBuilder.toString(), new Object[] {
                    persistentId
                });
            }
            sqlitedatabase.setTransactionSuccessful();
        }
        catch(SQLiteDiskIOException sqlitediskioexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed IO" + sqlitediskioexception.getMessage(), sqlitediskioexception);
            throw sqlitediskioexception;
        }
        catch(SQLiteFullException sqlitefullexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed Full" + sqlitefullexception.getMessage(), sqlitefullexception);
            throw sqlitefullexception;
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
            sqlitedatabase.endTransaction();
        }
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion1To2 Completed");
    }

    /**
     * Starts a transaction in IMMEDIATE mode, which takes the write lock at once while SQLite
     * still lets other connections read. Calls may nest. Each needs a matching endTransaction,
     * preceded by commitTransaction if the changes are to be kept.
     */
    public void beginTransaction()
    {
        database.beginTransactionNonExclusive();
        transactionDepth++;
        Logger.v("RP-MediaLibrary", "beginTransaction count = " + transactionDepth);
    }

    /**
     * Called on each runQuery. The first ten calls only count; every eleventh purges the three
     * identity maps and restarts the count, so purges happen on calls 11, 22, 33 and so on. The
     * LRU cache is not touched here.
     */
    private void cacheCycle()
    {
        int count = cacheCycleCount;
        if(count < 10)
        {
            count++;
            cacheCycleCount = count;
        } else
        {
            cacheCycleCount = 0;
            if(mediaItemStorage != null)
                mediaItemStorage.purge();
            if(groupStorage != null)
                groupStorage.purge();
            if(participantStorage != null)
                participantStorage.purge();
        }
    }

    /**
     * Closes the helper, giving transactions opened through beginTransaction up to three 250 ms
     * waits to finish. Passes 0 to 2 close at once when the counter is zero and the database is
     * open, and sleep otherwise; pass 3 closes regardless.
     */
    @Override
    public synchronized void close()
    {
        Logger.d("RP-MediaLibrary", "close");
        for(int attempt = 0; attempt <= 3; attempt++)
        {
            SQLiteDatabase sqlitedatabase = database;
            // Null when the database was never opened, in which case there is nothing to close.
            if(sqlitedatabase == null)
                break;
            try
            {
                if(attempt >= 3)
                {
                    Logger.w("RP-MediaLibrary", "Closing even though we might have pending transactions!");
                    super.close();
                    return;
                }
                if(transactionDepth > 0)
                {
                    Logger.i("RP-MediaLibrary", "Still pending transactions...while closing so going to wait and retry!");
                } else
                {
                    if(!sqlitedatabase.isOpen())
                        return;
                    Logger.w("RP-MediaLibrary", "Closing since we do not have any transactions pending.");
                    // The field is not cleared, so after the sleep the next pass finds the
                    // database closed and returns.
                    super.close();
                }
                try
                {
                    Thread.sleep(250L);
                }
                catch(InterruptedException interruptedexception) { }
            }
            catch(Exception exception)
            {
                // A failure in any pass is logged and the loop moves on to the next attempt.
                Logger.w("RP-MediaLibrary", "exception in close");
            }
        }
    }

    /**
     * Runs the count form of the query and returns the first column of its first row, or -1 when
     * rawQuery returns null.
     */
    public int countEntities(GroupQuery groupquery)
    {
        TableDef tabledef = entityMappings.getTable(groupquery.getQueryType());
        String sql = buildQueryString(groupquery, true);
        Logger.v("RP-MediaLibrary", "query -- table " + tabledef.name + " SQL: " + sql);
        Cursor cursor = database.rawQuery(sql, null);
        int count = -1;
        if(cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            finally
            {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The same SQL as countEntities, but selecting whole rows; runQuery executes it.
     */
    public String buildQuery(GroupQuery groupquery)
    {
        return buildQueryString(groupquery, false);
    }

    /**
     * Builds the SELECT for a query. Explicitly listed entities are first selected by id and
     * combined with UNION. The main select then joins a link table when a key has a cascade rule,
     * and adds the ANDed key conditions, the ORDER BY (skipped when counting) and the type-0
     * limit. In a compound SELECT, SQLite applies the trailing ORDER BY and LIMIT to the combined
     * result.
     */
    public String buildQueryString(GroupQuery groupquery, boolean countOnly)
    {
        StringBuilder stringbuilder = new StringBuilder();
        int queryType = groupquery.getQueryType();
        TableDef tabledef = entityMappings.getTable(queryType);
        String tableName = tabledef.name;
        boolean includeEntities = groupquery.includesEntities();
        List<ExistingGroup> entities = null;
        if(includeEntities)
        {
            entities = groupquery.getEntities();
            // A request for entities with a null or empty list behaves as if none were asked for.
            includeEntities = entities != null && entities.size() > 0;
        }
        if(includeEntities)
        {
            List<Long> ids = new ArrayList<>();
            for(ExistingGroup entity : entities)
            {
                long objectId = entity.getObjectID();
                // Unsaved entities (id 0) and entities stored in another table are left out; if
                // none remain, the UNION part is skipped.
                if(objectId != 0L && tableName.compareTo(entityMappings.tableOf(entity).name) == 0)
                    ids.add(Long.valueOf(objectId));
            }
            if(ids.size() == 0)
                includeEntities = false;
            if(includeEntities)
            {
                stringbuilder.append("SELECT ");
                if(!countOnly)
                    stringbuilder.append("* FROM ");
                else
                    stringbuilder.append("count(*) FROM ");
                stringbuilder.append(tableName);
                // Operator 5 builds an IN list of the collected ids; ids 3 and 9 give "<id> IN
                // (3,9) ".
                EntityKey entitykey = new EntityKey(ids, DataModel.idProperty, 5);
                stringbuilder.append(" WHERE ");
                stringbuilder.append(buildCondition(entitykey, queryType, null));
                // UNION also drops duplicate rows, so an entity matched by both parts comes back
                // once.
                stringbuilder.append(" UNION ");
            }
        }
        // the first key with a cascade rule decides the join
        CascadeRule cascaderule = null;
        boolean hasJoin = false;
        boolean selfJoin = false;
        for(EntityKey entitykey : groupquery.getEntityKeys())
        {
            CascadeRule rule = entityMappings.getCascade(queryType, entitykey.getProperty().getColumnName());
            if(rule == null)
                continue;
            cascaderule = rule;
            hasJoin = true;
            selfJoin = rule.targetTable.name.equals(rule.sourceTable.name);
            break;
        }
        // In a self join, a row with several parent links would appear once per link; DISTINCT
        // collapses the copies.
        if(hasJoin && selfJoin)
            stringbuilder.append("SELECT DISTINCT ");
        else
            stringbuilder.append("SELECT ");
        // Selecting only the main table's columns keeps the row layout that readEntity decodes the
        // same as for a query without a join.
        if(hasJoin && !countOnly)
        {
            stringbuilder.append(tableName);
            stringbuilder.append('.');
        }
        if(!countOnly)
            stringbuilder.append("* FROM ");
        else
            stringbuilder.append("count(*) FROM ");
        stringbuilder.append(tableName);
        if(hasJoin)
        {
            // Different target table: two inner joins through the link table, one from the main id
            // to its link column and one from the link column to the target id. Only rows linked
            // to at least one target row remain. columnFor picks which link column refers to which
            // table.
            if(!selfJoin)
            {
                stringbuilder.append(" JOIN ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append(" ON ");
                stringbuilder.append(tableName);
                stringbuilder.append('.');
                MediaProperty idProperty = DataModel.idProperty;
                stringbuilder.append(idProperty);
                stringbuilder.append(" = ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append('.');
                stringbuilder.append(cascaderule.joinTable.columnFor(tabledef));
                stringbuilder.append(" JOIN ");
                stringbuilder.append(cascaderule.targetTable.name);
                stringbuilder.append(" ON ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append('.');
                stringbuilder.append(cascaderule.joinTable.columnFor(cascaderule.targetTable));
                stringbuilder.append(" = ");
                stringbuilder.append(cascaderule.targetTable.name);
                stringbuilder.append('.');
                stringbuilder.append(idProperty);
            } else
            {
                // Self join: LEFT OUTER keeps rows that have no parent link, with their PARENT
                // columns NULL, so buildParentNullClause can select top-level rows.
                stringbuilder.append(" LEFT OUTER JOIN ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append(" ON ");
                stringbuilder.append(tableName);
                stringbuilder.append('.');
                MediaProperty idProperty = DataModel.idProperty;
                stringbuilder.append(idProperty);
                stringbuilder.append(" = ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append('.');
                stringbuilder.append(cascaderule.joinTable.childColumn());
                stringbuilder.append(" LEFT OUTER JOIN ");
                stringbuilder.append(cascaderule.targetTable.name);
                stringbuilder.append(" AS PARENT ON ");
                stringbuilder.append(cascaderule.joinTable.name);
                stringbuilder.append('.');
                stringbuilder.append(cascaderule.joinTable.parentColumn());
                stringbuilder.append(" = PARENT.");
                stringbuilder.append(idProperty);
            }
        }
        // Columns are qualified only when a join is present.
        String where = buildWhereClauses(groupquery, hasJoin ? tableName : null);
        if(where != null && where.length() > 0)
        {
            stringbuilder.append(" WHERE ");
            stringbuilder.append(where);
            // Only the self join has a PARENT alias, so the parent-null test is added just there.
            if(hasJoin && selfJoin)
                stringbuilder.append(buildParentNullClause(groupquery));
        }
        String orderBy = buildOrderClause(groupquery, hasJoin ? tableName : null);
        // Ordering does not change a count, so count queries leave it out.
        if(orderBy != null && orderBy.length() > 0 && !countOnly)
        {
            stringbuilder.append(" ORDER BY ");
            stringbuilder.append(orderBy);
        }
        // The limit applies in count mode too, where it caps result rows rather than the count.
        String limit = buildLimitForTable(groupquery);
        if(limit != null && limit.length() > 0)
        {
            stringbuilder.append(" LIMIT ");
            stringbuilder.append(limit);
        }
        return stringbuilder.toString();
    }

    /**
     * Deletes every row matching the query's keys in one statement, without a transaction of its
     * own, and returns the number removed. Keys are not qualified since no join is built. A query
     * without keys gives an empty condition, which Android's delete treats as no WHERE clause,
     * removing every row. The deleted ids are not known here, so the whole in-memory store for
     * that query type is emptied afterwards.
     */
    public int deleteEntities(GroupQuery groupquery)
    {
        TableDef tabledef = entityMappings.getTable(groupquery.getQueryType());
        String where = buildWhereClauses(groupquery, null);
        Logger.v("RP-MediaLibrary", "delete query -- table " + tabledef.name + " SQL where: " + where);
        int deleted = database.delete(tabledef.name, where, null);
        dumpStorageForQueryType(groupquery.getQueryType());
        return deleted;
    }

    /**
     * Deletes one row by object id and drops the object from the LRU cache or its identity map in
     * the same transaction. Returns the number of rows deleted. A failure is logged and rethrown,
     * and the transaction rolls back.
     */
    public long deleteEntity(ExistingGroup entity)
    {
        TableDef tabledef = entityMappings.tableOf(entity);
        long objectId = entity.getObjectID();
        String selection = DataModel.idProperty + " = ?";
        String selectionArgs[] = {
            String.valueOf(objectId)
        };
        long deleted;
        try
        {
            database.beginTransaction();
            deleted = database.delete(tabledef.name, selection, selectionArgs);
            Class<?> entityClass = entity.getClass();
            if(isCacheable(entityClass, null))
            {
                evictFromCache(objectId, entityClass);
            } else
            {
                EntityStorage<ExistingGroup> storage = getStorageFor(entityClass);
                if(storage != null)
                    storage.remove(objectId);
            }
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "delete failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
        return deleted;
    }

    /**
     * Deletes the entries of every listed group with statements of the form "DELETE FROM
     * ZMEDIAGROUPENTRY WHERE (ZGROUP=1)OR(ZGROUP=2)". With 2500 ids, statements run after ids 1000
     * and 2000, and the last 500 run after the loop; an empty list runs nothing. Each statement
     * commits on its own through executeSql, so earlier batches stay deleted if a later one fails,
     * unless the caller holds an outer transaction.
     */
    public void deleteGroupEntries(List<Long> list)
    {
        int size = list.size();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("DELETE FROM ");
        stringbuilder.append("ZMEDIAGROUPENTRY");
        stringbuilder.append(" WHERE ");
        boolean pending = false;
        for(int index = 0; index < size;)
        {
            stringbuilder.append((pending ? "OR(" : "(") + "ZGROUP" + "=" + list.get(index).longValue() + ")");
            index++;
            if(!pending)
                pending = true;
            // run the statement every 1000 conditions
            if(index % 1000 == 0)
            {
                executeSql(stringbuilder.toString());
                stringbuilder.setLength(0);
                stringbuilder.append("DELETE FROM ");
                stringbuilder.append("ZMEDIAGROUPENTRY");
                stringbuilder.append(" WHERE ");
                pending = false;
            }
        }
        if(pending)
            executeSql(stringbuilder.toString());
    }

    /**
     * Either id may be 0 to match every row of the other; both 0 throws (see deleteRows).
     */
    public void deleteGroupEntry(long groupId, long itemId)
    {
        deleteRows("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId);
    }

    /**
     * Executes DataModel's SQL for removing a group's relation rows, with the id inserted as text.
     * It runs directly, without a transaction of its own.
     */
    public void deleteGroupRelations(long groupId)
    {
        String id = String.valueOf(groupId);
        String sql = entityMappings.deleteGroupRelationsSql(id);
        database.execSQL(sql);
    }

    /**
     * Links a child group under a parent at a given position; an existing clashing link is
     * replaced (see insertLinkRow).
     */
    public void insertGroupRelation(long parentGroupId, long groupId, int index)
    {
        insertLinkRow("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", parentGroupId, "ZGROUP", groupId, "ZINDEX", index);
    }

    /**
     * Removes from-event rows for an event and/or a participant that also match the key's value;
     * the zero-id rules of deleteRowsWithCondition apply.
     */
    public void deleteShareFromEvent(long eventId, long participantId, EntityKey entitykey)
    {
        deleteRowsWithCondition("ZSHAREFROMEVENTSV3", DataModel.SHARE_FROM_ENTITY_ID, eventId, DataModel.SHARE_FROM_PARTICIPANT_ID, participantId, entitykey);
    }

    /**
     * The same for to-event rows.
     */
    public void deleteShareToEventRelation(long eventId, long participantId, EntityKey entitykey)
    {
        deleteRowsWithCondition("ZSHARETOEVENTSV3", DataModel.SHARE_TO_ENTITY_ID, eventId, DataModel.SHARE_TO_PARTICIPANT_ID, participantId, entitykey);
    }

    /**
     * Turns off the LRU cache for this instance and, through the static flag, for every instance
     * constructed afterwards. Each call then installs a new, empty media-item identity map
     * whenever this instance has no LRU cache, dropping any media items the previous map held.
     */
    public void disableCache()
    {
        if(cacheEnabled)
        {
            mediaItemCache = null;
            cacheEnabled = false;
        }
        if(mediaItemCache == null)
            mediaItemStorage = new EntityStorage<>();
    }

    /**
     * Looks up an object already built for an id without touching the database; returns null when
     * nothing is cached or the class has no map.
     */
    public ExistingGroup getCachedOrNull(long id, Class<?> entityClass)
    {
        ExistingGroup entity = null;
        if(isCacheable(entityClass, null))
        {
            entity = getCachedEntity(id, entityClass);
        } else
        {
            EntityStorage<ExistingGroup> storage = getStorageFor(entityClass);
            if(storage != null)
                entity = storage.get(id);
        }
        return entity;
    }

    /**
     * Loads entity rows by id in batches of at most 999 bound parameters, which stays within
     * SQLite's long-standing default cap. 2100 ids give batches of 999, 999 and 102. A numeric
     * limit caps both the number of ids used and the batch size: limit "50" with 200 ids loads one
     * batch of the first 50. The ORDER BY applies within each batch, results are appended batch by
     * batch, and readEntity reuses cached objects.
     */
    public List<ExistingGroup> getEntitiesByIds(List<Long> ids, Class<?> entityClass, String orderBy, String limit)
    {
        List<ExistingGroup> entities = new ArrayList<>();
        TableDef tabledef = entityMappings.tableForClass(entityClass);
        int count = ids.size();
        int chunkSize = 999;
        if(limit != null)
        {
            try
            {
                int limitValue = Integer.valueOf(limit).intValue();
                if(limitValue < count)
                    count = limitValue;
                if(limitValue < 999)
                    chunkSize = limitValue;
            }
            catch(Exception exception) { }
        }
        if(count > 0)
        {
            int offset = 0;
            while(true)
            {
                int remaining = count - offset;
                if(remaining <= 0)
                    break;
                Cursor cursor;
                // A single id uses a plain equality test, and the order clause is not needed for
                // one row.
                if(count == 1)
                {
                    String selection = DataModel.idProperty + " = ?";
                    String selectionArgs[] = {
                        String.valueOf(ids.get(0))
                    };
                    cursor = database.query(tabledef.name, null, selection, selectionArgs, null, null, null);
                } else
                {
                    StringBuilder stringbuilder = new StringBuilder();
                    int batchSize;
                    if(chunkSize + offset <= count)
                        batchSize = chunkSize;
                    else
                        batchSize = remaining;
                    String selectionArgs[] = new String[batchSize];
                    stringbuilder.append(DataModel.idProperty);
                    stringbuilder.append(" IN (");
                    for(int index = 0; index < batchSize; index++)
                    {
                        if(index == 0)
                            stringbuilder.append("?");
                        else
                            stringbuilder.append(",?");
                        selectionArgs[index] = String.valueOf(ids.get(offset + index));
                    }
                    String selection = stringbuilder.append(" )").toString();
                    cursor = database.query(tabledef.name, null, selection, selectionArgs, null, null, orderBy);
                }
                try
                {
                    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                        entities.add(readEntity(cursor, entityClass));
                }
                finally
                {
                    cursor.close();
                }
                // The offset grows by the full batch size even after a shorter last batch, which
                // pushes remaining to zero or below and ends the loop.
                offset += chunkSize;
            }
        }
        return entities;
    }

    /**
     * Returns the items linked to a group through ZMEDIAGROUPENTRY, sorted by the query's type-0
     * sort orders and limited with limit type 5.
     */
    public List<ExistingGroup> getGroupItems(long groupId, GroupQuery groupquery)
    {
        return queryEntitiesByColumn("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", MediaItem.class, buildOrderClauseForTable(groupquery, 0), buildLimitClause(groupquery, 5));
    }

    /**
     * Returns the groups that contain an item, reading the same link table in the other direction,
     * with type-1 sort orders and limit type 4.
     */
    public List<ExistingGroup> getItemGroups(long itemId, GroupQuery groupquery)
    {
        return queryEntitiesByColumn("ZMEDIAGROUPENTRY", "ZITEM", itemId, "ZGROUP", MediaItemGroup.class, buildOrderClauseForTable(groupquery, 1), buildLimitClause(groupquery, 4));
    }

    /**
     * Returns the child groups of a parent from ZMEDIAGROUPTOGROUP, unsorted and unlimited.
     */
    public List<ExistingGroup> getMediaGroupItems(long parentGroupId)
    {
        return queryEntitiesByColumn("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", parentGroupId, "ZGROUP", MediaItemGroup.class, null, null);
    }

    /**
     * Reads the participant's from-event rows twice, looking the same entity ids up once in the
     * media-item table and once in the group table; items come first, then groups. The limit
     * applies to each half, so up to twice that many objects can come back. Both halves use the
     * type-0 sort orders.
     */
    public List<ExistingGroup> getShareEventItems(long participantId, GroupQuery groupquery)
    {
        String orderBy = buildOrderClauseForTable(groupquery, 0);
        String limit = buildLimitClause(groupquery, 1);
        String keyColumn = DataModel.SHARE_FROM_PARTICIPANT_ID;
        String valueColumn = DataModel.SHARE_FROM_ENTITY_ID;
        List<ExistingGroup> list = queryEntitiesByColumn("ZSHAREFROMEVENTSV3", keyColumn, participantId, valueColumn, MediaItem.class, orderBy, limit);
        list.addAll(queryEntitiesByColumn("ZSHAREFROMEVENTSV3", keyColumn, participantId, valueColumn, MediaItemGroup.class, orderBy, limit));
        return list;
    }

    /**
     * The same two-part read over to-event rows; here items use the type-0 sort orders and groups
     * the type-1 ones.
     */
    public List<ExistingGroup> getShareEventItemsForParticipants(long participantId, GroupQuery groupquery)
    {
        String itemOrderBy = buildOrderClauseForTable(groupquery, 0);
        String groupOrderBy = buildOrderClauseForTable(groupquery, 1);
        String limit = buildLimitClause(groupquery, 1);
        String keyColumn = DataModel.SHARE_TO_PARTICIPANT_ID;
        String valueColumn = DataModel.SHARE_TO_ENTITY_ID;
        List<ExistingGroup> list = queryEntitiesByColumn("ZSHARETOEVENTSV3", keyColumn, participantId, valueColumn, MediaItem.class, itemOrderBy, limit);
        list.addAll(queryEntitiesByColumn("ZSHARETOEVENTSV3", keyColumn, participantId, valueColumn, MediaItemGroup.class, groupOrderBy, limit));
        return list;
    }

    /**
     * Returns the participants of to-event rows for this event whose event type is 1, sorted with
     * type-2 orders and limited with limit type 3. The filter value is bound as text.
     */
    public List<ExistingGroup> getShareEventRecipients(long eventId, GroupQuery groupquery)
    {
        String orderBy = buildOrderClauseForTable(groupquery, 2);
        String limit = buildLimitClause(groupquery, 3);
        return queryEntities("ZSHARETOEVENTSV3", DataModel.SHARE_TO_ENTITY_ID, eventId, DataModel.SHARE_TO_PARTICIPANT_ID, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(1), orderBy, limit);
    }

    /**
     * Returns the participants of from-event rows for the event whose event type is 2, with limit
     * type 2.
     */
    public List<ExistingGroup> getShareFromEventParticipants(long eventId, GroupQuery groupquery)
    {
        String orderBy = buildOrderClauseForTable(groupquery, 2);
        String limit = buildLimitClause(groupquery, 2);
        return queryEntities("ZSHAREFROMEVENTSV3", DataModel.SHARE_FROM_ENTITY_ID, eventId, DataModel.SHARE_FROM_PARTICIPANT_ID, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(2), orderBy, limit);
    }

    /**
     * Like getShareEventRecipients, but for event type 2.
     */
    public List<ExistingGroup> getShareParticipantsForEvent(long eventId, GroupQuery groupquery)
    {
        String orderBy = buildOrderClauseForTable(groupquery, 2);
        String limit = buildLimitClause(groupquery, 3);
        return queryEntities("ZSHARETOEVENTSV3", DataModel.SHARE_TO_ENTITY_ID, eventId, DataModel.SHARE_TO_PARTICIPANT_ID, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(2), orderBy, limit);
    }

    /**
     * Like getShareFromEventParticipants, but for event type 1.
     */
    public List<ExistingGroup> getShareRecipients(long eventId, GroupQuery groupquery)
    {
        String orderBy = buildOrderClauseForTable(groupquery, 2);
        String limit = buildLimitClause(groupquery, 2);
        return queryEntities("ZSHAREFROMEVENTSV3", DataModel.SHARE_FROM_ENTITY_ID, eventId, DataModel.SHARE_FROM_PARTICIPANT_ID, ShareParticipant.class, ShareEvent.eventType, Integer.valueOf(1), orderBy, limit);
    }

    /**
     * Inserts the entity's current values in its own transaction and returns the row id. With
     * failOnConflict the statement uses OR FAIL, which throws on a constraint clash. Otherwise OR
     * REPLACE deletes the clashing row and inserts the new one. The new object is not registered
     * in any cache here.
     */
    public long insert(ExistingGroup entity, boolean failOnConflict)
    {
        TableDef tabledef = entityMappings.tableOf(entity);
        String conflictAlgorithm = failOnConflict ? "FAIL" : "REPLACE";
        long rowId;
        try
        {
            database.beginTransaction();
            rowId = insertEntity(tabledef, entity.getObjectID(), entity.getValues(), conflictAlgorithm);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-Application", "insert failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
        return rowId;
    }

    /**
     * The list holds flat pairs, group id then item id. SQLite builds that accept multi-row VALUES
     * get batched statements; older ones get one statement per pair.
     */
    public void insertGroupEntriesAuto(List<Long> list)
    {
        if(useMultipleRowsInsert())
            insertMediaGroupEntriesBatch(list);
        else
            insertMediaGroupEntriesSingle(list);
    }

    /**
     * The same choice for flat pairs of parent and child group ids, which are written to
     * ZMEDIAGROUPTOGROUP.
     */
    public void insertGroupEntriesAutoBatch(List<Long> list)
    {
        if(useMultipleRowsInsert())
            insertGroupToGroupRows(list);
        else
            insertGroupToGroupSingle(list);
    }

    /**
     * Adds an item to a group at a position; a clashing row is replaced (see insertLinkRow).
     */
    public void insertGroupEntry(long groupId, long itemId, int index)
    {
        insertLinkRow("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId, "ZINDEX", index);
    }

    /**
     * Writes the pairs as multi-row INSERTs with index 0. The list must have even length. Pairs
     * whose parent is 0 are skipped, and lists shorter than 2 do nothing. [5, 9, 0, 4, 6, 2] gives
     * "... VALUES  (5, 9, 0), (6, 2, 0)".
     */
    public void insertGroupToGroupRows(List<Long> list)
    {
        int size = list.size();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("INSERT INTO ");
        stringbuilder.append("ZMEDIAGROUPTOGROUP");
        stringbuilder.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
        stringbuilder.append(" VALUES ");
        if(size < 2)
            return;
        boolean pending = false;
        for(int index = 0; index < size;)
        {
            if(list.get(index).longValue() != 0L)
            {
                StringBuilder valuesBuilder = new StringBuilder();
                valuesBuilder.append(pending ? ", (" : " (");
                valuesBuilder.append(list.get(index).longValue());
                valuesBuilder.append(", ");
                valuesBuilder.append(list.get(index + 1).longValue());
                valuesBuilder.append(", 0)");
                stringbuilder.append(valuesBuilder.toString());
                index += 2;
                if(!pending)
                    pending = true;
                // index counts list positions, so a batch is flushed after 500 written pairs, and
                // only when a written pair ends on a multiple of 1000. Each flush commits on its
                // own through executeSql.
                if(index % 1000 == 0)
                {
                    executeSql(stringbuilder.toString());
                    stringbuilder.setLength(0);
                    stringbuilder.append("INSERT INTO ");
                    stringbuilder.append("ZMEDIAGROUPTOGROUP");
                    stringbuilder.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
                    stringbuilder.append(" VALUES ");
                    pending = false;
                }
            } else
            {
                index += 2;
            }
        }
        if(pending)
            executeSql(stringbuilder.toString());
    }

    /**
     * Same input rules as insertGroupToGroupRows, but with one INSERT per pair, all inside a
     * single transaction that rolls back entirely if any statement fails.
     */
    public void insertGroupToGroupSingle(List<Long> list)
    {
        int size = list.size();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("INSERT INTO ");
        stringbuilder.append("ZMEDIAGROUPTOGROUP");
        stringbuilder.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
        stringbuilder.append(" VALUES ");
        int prefixLength = stringbuilder.length();
        if(size < 2)
            return;
        try
        {
            database.beginTransaction();
            int index = 0;
            while(index < size)
            {
                if(list.get(index).longValue() == 0L)
                {
                    index += 2;
                    continue;
                }
                stringbuilder.append("(" + list.get(index).longValue() + ", " + list.get(index + 1).longValue() + ", 0)");
                index += 2;
                Logger.v("RP-MediaLibrary", "insertMediaGroupToGroupEntriesWithSingleRow sql " + stringbuilder);
                database.execSQL(stringbuilder.toString());
                // Cutting the builder back to the prefix reuses the INSERT INTO ... VALUES part
                // for the next pair.
                stringbuilder.setLength(prefixLength);
            }
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Multi-row form for group entries, taking pairs of group id and item id, each written with
     * index 0. The rules of insertGroupToGroupRows apply: the list must have even length, pairs
     * with group id 0 are skipped, fewer than two elements do nothing, and a batch is flushed
     * after every 500 written pairs.
     */
    public void insertMediaGroupEntriesBatch(List<Long> list)
    {
        int size = list.size();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("INSERT INTO ");
        stringbuilder.append("ZMEDIAGROUPENTRY");
        stringbuilder.append(" (");
        stringbuilder.append("ZGROUP");
        stringbuilder.append(", ");
        stringbuilder.append("ZITEM");
        stringbuilder.append(", ");
        stringbuilder.append("ZINDEX");
        stringbuilder.append(") ");
        stringbuilder.append(" VALUES ");
        if(size < 2)
            return;
        boolean pending = false;
        for(int index = 0; index < size;)
        {
            if(list.get(index).longValue() != 0L)
            {
                StringBuilder valuesBuilder = new StringBuilder();
                valuesBuilder.append(pending ? ",(" : "(");
                valuesBuilder.append(list.get(index).longValue());
                valuesBuilder.append(",");
                valuesBuilder.append(list.get(index + 1).longValue());
                valuesBuilder.append(",0)");
                stringbuilder.append(valuesBuilder.toString());
                index += 2;
                if(!pending)
                    pending = true;
                if(index % 1000 == 0)
                {
                    executeSql(stringbuilder.toString());
                    stringbuilder.setLength(0);
                    stringbuilder.append("INSERT INTO ");
                    stringbuilder.append("ZMEDIAGROUPENTRY");
                    stringbuilder.append(" (");
                    stringbuilder.append("ZGROUP");
                    stringbuilder.append(", ");
                    stringbuilder.append("ZITEM");
                    stringbuilder.append(", ");
                    stringbuilder.append("ZINDEX");
                    stringbuilder.append(") ");
                    stringbuilder.append(" VALUES ");
                    pending = false;
                }
            } else
            {
                index += 2;
            }
        }
        if(pending)
            executeSql(stringbuilder.toString());
    }

    /**
     * Per-row form for group entries, with all pairs in one transaction; [4, 8, 0, 1] writes only
     * "(4,8,0)".
     */
    public void insertMediaGroupEntriesSingle(List<Long> list)
    {
        String insertClause = "INSERT INTO " + "ZMEDIAGROUPENTRY" + " (" + "ZGROUP" + ", " + "ZITEM" + ", " + "ZINDEX" + ") " + " VALUES ";
        int size = list.size();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(insertClause);
        int prefixLength = stringbuilder.length();
        if(size < 2)
            return;
        try
        {
            database.beginTransaction();
            int index = 0;
            while(index < size)
            {
                if(list.get(index).longValue() != 0L)
                {
                    stringbuilder.append("(" + list.get(index).longValue() + "," + list.get(index + 1).longValue() + ",0)");
                    index += 2;
                    Logger.v("RP-MediaLibrary", "insertMediaGroupEntriesWithSingleRow " + stringbuilder.toString());
                    database.execSQL(stringbuilder.toString());
                    stringbuilder.setLength(prefixLength);
                } else
                {
                    index += 2;
                }
            }
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqlexception)
        {
            throw sqlexception;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Builds the schema for a fresh file: one CREATE TABLE per table definition, then DataModel's
     * create commands and its additional ones. executeSqlCommands runs them all in one
     * transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
        Logger.d("RP-MediaLibrary", "createTables");
        List<String> commands = new ArrayList<>();
        for(TableDef tabledef : entityMappings.getTables())
            commands.add(createTableSql(tabledef));
        for(String command : entityMappings.getCreateCommands())
            commands.add(command);
        for(String command : entityMappings.getAdditionalCreateCommands())
            commands.add(command);
        executeSqlCommands(commands, sqlitedatabase);
    }

    /**
     * Opening a file whose stored version is above 15 fails here with an exception, and the file
     * is left unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        throw new SQLitePersistentStoreDowngradeException("Not possible to downgrade database from version " + oldVersion + " to " + newVersion + ".");
    }

    /**
     * Only logs, then hands over to SQLiteOpenHelper.
     */
    @Override
    public void onOpen(SQLiteDatabase sqlitedatabase)
    {
        Logger.d("RP-MediaLibrary", "onOpen");
        super.onOpen(sqlitedatabase);
    }

    /**
     * Upgrades step by step. Each block handles one version and sets version to the next, so a
     * file at version 3 runs 3→4, 4→5 and so on up to 14→15 in order. Each step first runs
     * DataModel's schema commands for that step, and some steps also fix data afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        // each step runs with logging level 3 and moves on to the next version
        int version = oldVersion;
        // The current level is saved so that each step can restore it afterwards.
        int level = Logger.getLevel("RP-MediaLibrary");
        if(version == 1)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV1To2(sqlitedatabase), sqlitedatabase);
            // Fills in group item counts once the version 2 schema exists.
            migrateVersion1To2(sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 2;
        }
        if(version == 2)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV2To3(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 3;
        }
        if(version == 3)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV3To4(sqlitedatabase), sqlitedatabase);
            // DataModel's data clean-up for this step, run after the schema commands.
            entityMappings.clearBlankTitles();
            Logger.setLevel("RP-MediaLibrary", level);
            version = 4;
        }
        if(version == 4)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV4To5(sqlitedatabase), sqlitedatabase);
            // Empties ZMEDIAGROUP after the version 5 schema commands.
            clearGroupEntries(sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 5;
        }
        if(version == 5)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV5To6(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 6;
        }
        if(version == 6)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV6To7(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 7;
        }
        if(version == 7)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV7To8(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 8;
        }
        if(version == 8)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV8To9(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 9;
        }
        if(version == 9)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV9To10(sqlitedatabase), sqlitedatabase);
            // Recounts every group's items from its entries and child links once the version 10
            // schema is in place.
            recomputeItemCounts(sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 10;
        }
        if(version == 10)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV10To11(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 11;
        }
        if(version == 11)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV11To12(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 12;
        }
        if(version == 12)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV12To13(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 13;
        }
        if(version == 13)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV13To14(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
            version = 14;
        }
        // The last step does not advance version, because SQLiteOpenHelper records the new version
        // itself once onUpgrade returns.
        if(version == 14)
        {
            Logger.setLevel("RP-MediaLibrary", 3);
            executeSqlCommands(entityMappings.migrateV14To15(sqlitedatabase), sqlitedatabase);
            Logger.setLevel("RP-MediaLibrary", level);
        }
    }

    /**
     * Opens the writable database once and keeps it in the field; later calls return the same
     * object without reopening. Opening is tried up to four times: each of the first three
     * SQLiteException failures is followed by a 250 ms sleep, and the fourth is rethrown.
     * Write-ahead logging is then requested, and a refusal is only logged.
     */
    public SQLiteDatabase openWritableDatabase()
    {
        for(int attempt = 0; attempt <= 3 && database == null; attempt++)
        {
            try
            {
                database = getWritableDatabase();
                if(!database.enableWriteAheadLogging())
                    Logger.w("RP-MediaLibrary", "enableWriteAheadLogging failed");
                else
                    Logger.w("RP-MediaLibrary", "enableWriteAheadLogging executed");
            }
            catch(SQLiteException sqliteexception)
            {
                if(attempt >= 3)
                    throw sqliteexception;
                Logger.w("RP-MediaLibrary", "waiting for db to become accessible");
                try
                {
                    Thread.sleep(250L);
                }
                catch(InterruptedException interruptedexception) { }
            }
        }
        // The version is read only for logging at level 3 or above.
        if(database != null && Logger.getLevel("RP-MediaLibrary") >= 3)
            Logger.d("RP-MediaLibrary", "The db version is + " + String.valueOf(database.getVersion()));
        return database;
    }

    /**
     * Sets every group's item count in one UPDATE: the number of ZMEDIAGROUPENTRY rows pointing at
     * the group plus the number of ZMEDIAGROUPTOGROUP rows naming it as parent. Both subqueries
     * are correlated with the outer ZMEDIAGROUP row. A group with 4 entries and 1 child link gets
     * 5. Failures are logged and rethrown, and the transaction rolls back.
     */
    private void recomputeItemCounts(SQLiteDatabase sqlitedatabase)
    {
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion4To5");
        try
        {
            sqlitedatabase.beginTransaction();
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("UPDATE ");
            stringbuilder.append("ZMEDIAGROUP");
            stringbuilder.append("  SET ");
            stringbuilder.append(MediaItemGroup.PROPERTY_ITEM_COUNT.getColumnName());
            stringbuilder.append(" = (SELECT COUNT(*) FROM ");
            stringbuilder.append("ZMEDIAGROUPENTRY");
            stringbuilder.append(" WHERE ");
            stringbuilder.append("ZGROUP");
            stringbuilder.append(" = ");
            stringbuilder.append("ZMEDIAGROUP");
            stringbuilder.append(".");
            stringbuilder.append(ExistingGroup.COLUMN_PRIMARY_KEY.getColumnName());
            stringbuilder.append(" )  +  ");
            stringbuilder.append("(SELECT COUNT(*)");
            stringbuilder.append("FROM ");
            stringbuilder.append("ZMEDIAGROUPTOGROUP");
            stringbuilder.append(" WHERE  ");
            stringbuilder.append("ZMEDIAGROUPTOGROUP");
            stringbuilder.append(".");
            stringbuilder.append("ZPARENTGROUP");
            stringbuilder.append(" = ");
            stringbuilder.append("ZMEDIAGROUP");
            stringbuilder.append(".");
            stringbuilder.append(ExistingGroup.COLUMN_PRIMARY_KEY.getColumnName());
            stringbuilder.append(" )");
            sqlitedatabase.execSQL(stringbuilder.toString());
            sqlitedatabase.setTransactionSuccessful();
        }
        catch(SQLiteDiskIOException sqlitediskioexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed IO" + sqlitediskioexception.getMessage(), sqlitediskioexception);
            throw sqlitediskioexception;
        }
        catch(SQLiteFullException sqlitefullexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed Full" + sqlitefullexception.getMessage(), sqlitefullexception);
            throw sqlitefullexception;
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "createTables failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            sqlitedatabase.endTransaction();
        }
        Logger.i("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Removes each listed object from the LRU cache or from its class's identity map; null
     * elements are skipped and the database is not touched.
     */
    public <T extends ExistingGroup> void evictAll(List<T> list)
    {
        for(T entity : list)
        {
            if(entity != null)
            {
                long objectId = entity.getObjectID();
                Class<?> entityClass = entity.getClass();
                if(isCacheable(entityClass, entity))
                {
                    evictFromCache(objectId, entityClass);
                } else
                {
                    EntityStorage<ExistingGroup> storage = getStorageFor(entityClass);
                    if(storage != null)
                        storage.remove(objectId);
                }
            }
        }
    }

    /**
     * For a media item with caching on, stores this object in the LRU cache under its id,
     * replacing any older object. For other classes it removes the id from their identity map.
     * Returns 1 when the entity has a non-zero id, and 0 otherwise, including for null.
     */
    public int evictEntity(ExistingGroup entity)
    {
        long objectId = 0L;
        int result = 0;
        if(entity != null)
            objectId = entity.getObjectID();
        if(objectId != 0L)
        {
            Class<?> entityClass = entity.getClass();
            if(isCacheable(entityClass, entity))
            {
                putMediaItemInCache(objectId, entityClass, entity);
            } else
            {
                EntityStorage<ExistingGroup> storage = getStorageFor(entityClass);
                if(storage != null)
                    storage.remove(objectId);
            }
            result = 1;
        }
        return result;
    }

    /**
     * Reads the entity's current row by its id into a new property map. When no row exists, the
     * map stays empty and a debug line is logged.
     */
    public PropertyMap getPropertyMap(ExistingGroup entity)
    {
        TableDef tabledef = entityMappings.tableOf(entity);
        PropertyMap propertymap = new PropertyMap(tabledef.columns.length);
        Cursor cursor = database.query(tabledef.name, null, "_id=?", new String[] {
            String.valueOf(entity.getObjectID())
        }, null, null, null);
        try
        {
            if(cursor.moveToFirst())
                EntityCodec.readProperties(cursor, propertymap, tabledef.columns);
            else
                Logger.d("RP-MediaLibrary", "############ no data for object id: " + entity.getObjectID() + ", entity: " + entity.toString());
        }
        finally
        {
            cursor.close();
        }
        return propertymap;
    }

    /**
     * Builds or reuses the entity for the cursor's current row, which must carry the columns of
     * the class's table. An object already cached for the id is returned as it is, so its
     * in-memory values win over the row. Otherwise the row is decoded, and a new object is created
     * and registered.
     */
    public ExistingGroup readEntity(Cursor cursor, Class<?> entityClass)
    {
        long objectId = EntityCodec.readObjectId(cursor);
        ExistingGroup entity = getCachedOrNull(objectId, entityClass);
        if(entity == null)
        {
            TableDef tabledef = entityMappings.tableForClass(entityClass);
            PropertyMap propertymap = new PropertyMap(tabledef.columns.length);
            EntityCodec.readProperties(cursor, propertymap, tabledef.columns);
            entity = createMediaEntity(entityClass, objectId, false, propertymap, null);
        }
        return entity;
    }

    /**
     * Chooses the concrete class from a type value in the row, builds the object with EntityCodec
     * and registers it. Groups: 2 album, 4 event, 8 RealTimes, 16 photo collage, 32 stickered
     * photo, and any other or non-Integer value album. Share events: type 2 gives the group
     * variant, anything else the item variant. Notifications: 1 like, 2 comment, 4, 8 or 16
     * activity, others like. Other classes are built as given.
     */
    private ExistingGroup createMediaEntity(Class<?> entityClass, long objectId, boolean flag, PropertyMap propertymap, PropertySet propertyset)
    {
        Class<?> concreteClass = entityClass;
        ExistingGroup entity = null;
        try
        {
            if(entityClass == MediaItemGroup.class)
            {
                Object groupType = propertymap.get(MediaItemGroup.PROPERTY_GROUP_TYPE);
                if(groupType instanceof Integer)
                {
                    int type = ((Integer)groupType).intValue();
                    if(type == 2)
                        concreteClass = AlbumGroup.class;
                    else
                    if(type == 4)
                        concreteClass = EventGroup.class;
                    else
                    if(type == 8)
                        concreteClass = RealTimesGroup.class;
                    else
                    if(type == 16)
                        concreteClass = PhotoCollage.class;
                    else
                    if(type == 32)
                        concreteClass = StickeredPhoto.class;
                    else
                        concreteClass = AlbumGroup.class;
                } else
                {
                    concreteClass = AlbumGroup.class;
                }
            } else
            if(entityClass == ShareFromEvent.class)
            {
                concreteClass = ItemShareFromEvent.class;
                Object eventType = propertymap.get(ShareEvent.eventType);
                if(eventType instanceof Integer && ((Integer)eventType).intValue() == 2)
                    concreteClass = GroupShareFromEvent.class;
            } else
            if(entityClass == ShareToEvent.class)
            {
                concreteClass = ItemShareToEvent.class;
                Object eventType = propertymap.get(ShareEvent.eventType);
                if(eventType instanceof Integer && ((Integer)eventType).intValue() == 2)
                    concreteClass = GroupShareToEvent.class;
            } else
            if(entityClass == Notification.class)
            {
                Object notificationTypeValue = propertymap.get(Notification.propertyNotificationType);
                if(notificationTypeValue instanceof Integer)
                {
                    int notificationType = ((Integer)notificationTypeValue).intValue();
                    if(notificationType == 1)
                        concreteClass = LikeNotification.class;
                    else
                    if(notificationType == 2)
                        concreteClass = CommentNotification.class;
                    else
                    if(notificationType == 4 || notificationType == 8 || notificationType == 16)
                        concreteClass = ActivityNotification.class;
                    else
                    {
                        Logger.i("RP-MediaLibrary", "Unhandled Notification type, defaulting to like, notificationType = " + notificationType);
                        concreteClass = LikeNotification.class;
                    }
                } else
                {
                    concreteClass = LikeNotification.class;
                }
            }
            entity = EntityCodec.createEntity(concreteClass, objectId, flag, propertymap, propertyset);
        }
        catch(Exception exception)
        {
            Logger.e("RP-MediaLibrary", "createMediaEntityFromCursor failed.", exception);
            // A construction failure is logged and null comes back; nothing is cached.
            return entity;
        }
        try
        {
            // Registration uses the concrete class, so an AlbumGroup goes to the group map, while
            // classes that getStorageFor does not know are not kept. A failure here is logged, and
            // the object is still returned.
            addToCache(objectId, concreteClass, entity);
        }
        catch(Exception exception)
        {
            Logger.e("RP-MediaLibrary", "Failed to addNewMediaEntityToUniquingStorage for ." + concreteClass + entity, exception);
        }
        return entity;
    }

    /**
     * Writes the entity's values over its row by id and refreshes the in-memory copy through
     * evictEntity within the same transaction, so a media item's cache slot then holds this
     * object. Returns the number of rows updated. A failure is logged, rethrown and rolled back.
     */
    public long updateEntity(ExistingGroup entity)
    {
        TableDef tabledef = entityMappings.tableOf(entity);
        long objectId = entity.getObjectID();
        ContentValues contentvalues = EntityCodec.toContentValues(entity.getValues(), objectId, tabledef);
        String selection = DataModel.idProperty + " = ?";
        String selectionArgs[] = {
            String.valueOf(objectId)
        };
        long updated;
        try
        {
            database.beginTransaction();
            updated = database.update(tabledef.name, contentvalues, selection, selectionArgs);
            evictEntity(entity);
            database.setTransactionSuccessful();
        }
        catch(SQLiteException sqliteexception)
        {
            Logger.e("RP-MediaLibrary", "update failed sql" + sqliteexception.getMessage(), sqliteexception);
            throw sqliteexception;
        }
        finally
        {
            database.endTransaction();
        }
        return updated;
    }

    /**
     * Applies the update operations to every row matching the query's keys in one UPDATE
     * statement, inside its own transaction; without keys, every row of the table changes. Cached
     * objects and identity maps are left as they are.
     */
    public void updateEntities(GroupQuery groupquery, List<UpdateOperation> operations)
    {
        TableDef tabledef = entityMappings.getTable(groupquery.getQueryType());
        String setClause = buildSetClause(operations, 0L, tabledef, false);
        String where = buildWhereClauses(groupquery, null);
        String sql;
        if(where != null && !where.isEmpty())
            sql = "UPDATE " + tabledef.name + " SET " + setClause + " WHERE " + where;
        else
            sql = "UPDATE " + tabledef.name + " SET " + setClause;
        Logger.v("RP-MediaLibrary", "update query -- " + sql);
        try
        {
            database.beginTransaction();
            database.execSQL(sql);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Counts the call toward the periodic purge, then returns the raw cursor for the query. The
     * caller owns the cursor and must close it, usually reading rows with readEntity.
     */
    public Cursor runQuery(GroupQuery groupquery)
    {
        cacheCycle();
        TableDef tabledef = entityMappings.getTable(groupquery.getQueryType());
        String sql = buildQuery(groupquery);
        Logger.v("RP-MediaLibrary", "query -- table " + tabledef.name + " SQL: " + sql);
        return database.rawQuery(sql, null);
    }

    /**
     * Turns update operations into the SET list, looking up the column whose property matches each
     * operation. SET writes a literal from EntityCodec and CLEAR writes NULL. BIT_SET ORs the
     * value in, treating NULL as 0; BIT_CLEAR ANDs with its complement, leaving NULL as NULL. With
     * column c and value 4, BIT_SET gives "c = ((SELECT CASE WHEN c IS NULL THEN 0 ELSE c END) |
     * 4)" and BIT_CLEAR gives "c = (c & ~4)". A non-zero objectId also assigns the id column.
     */
    public String buildSetClause(List<UpdateOperation> operations, long objectId, TableDef tabledef, boolean flag)
    {
        ColumnDef columns[] = tabledef.columns;
        StringBuilder stringbuilder = new StringBuilder();
        boolean appended = false;
        for(UpdateOperation operation : operations)
        {
            String assignment = null;
            for(int index = 0; index < columns.length; index++)
            {
                ColumnDef column = columns[index];
                String columnName = column.name;
                MediaProperty property = column.property;
                Object value = operation.getValue();
                if(operation.getProperty().equals(property))
                {
                    switch(operation.getOperationType())
                    {
                    case SET:
                        assignment = columnName + " = " + EntityCodec.toSqlLiteral(value, column);
                        break;

                    case CLEAR:
                        assignment = columnName + " = NULL";
                        break;

                    case BIT_SET:
                        // Bit operations are allowed only on valueType 1 (Integer) columns.
                        if(column.valueType != 1)
                            throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", " + value.getClass().getName());
                        assignment = columnName + " = ((SELECT CASE WHEN " + columnName + " IS NULL THEN 0 ELSE " + columnName + " END) | " + value + ")";
                        break;

                    case BIT_CLEAR:
                        if(column.valueType != 1)
                            throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", " + value.getClass().getName());
                        assignment = columnName + " = (" + columnName + " & ~" + value + ")";
                        break;

                    default:
                        break;
                    }
                }
            }
            if(!appended)
            {
                stringbuilder.append(assignment);
                appended = true;
            } else
            {
                stringbuilder.append(", ");
                stringbuilder.append(assignment);
            }
        }
        if(objectId != 0L)
        {
            stringbuilder.append(appended ? "," : "");
            stringbuilder.append(DataModel.idProperty.getColumnName());
            stringbuilder.append(" = ");
            stringbuilder.append(Long.valueOf(objectId));
        }
        return stringbuilder.toString();
    }

    /**
     * Checks the SQLite version once per process and reuses the answer, since finding it out needs
     * a temporary database.
     */
    public static boolean useMultipleRowsInsert()
    {
        if(multipleRowsInsertSupported == null)
        {
            multipleRowsInsertSupported = Boolean.valueOf(isSqliteVersionSupported());
            Logger.d("DEVLOG", "USE_MULTIPLE_ROWS_INSERT null " + multipleRowsInsertSupported);
        }
        return multipleRowsInsertSupported.booleanValue();
    }

    /**
     * Maps query type 0 to media items, 1 to groups and 2 to participants and empties that store;
     * other types are only logged.
     */
    public void dumpStorageForQueryType(int queryType)
    {
        switch(queryType)
        {
        case 0:
            dumpStorage(MediaItem.class);
            break;

        case 1:
            dumpStorage(MediaItemGroup.class);
            break;

        case 2:
            dumpStorage(ShareParticipant.class);
            break;

        default:
            Logger.d("RP-MediaLibrary", "Unhanled queryType in dumpUniquingStorage: " + queryType);
            break;
        }
    }
}
