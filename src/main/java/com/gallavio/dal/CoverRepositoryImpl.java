/*
 * Reads and writes a label's cover, which is kept as two columns of the shared labels table:
 * cover_id holds the cover item id and cover_boundary holds the boundary as comma-separated text.
 * getCover and saveCover each select the label row by key, and the two boundary converters
 * translate between Boundary objects and that text column. One lazily created instance serves the
 * whole process, holding the table it took from the Controller when it was built.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.label.model.Boundary;
import com.gallavio.label.model.Cover;
import com.gallavio.label.model.Point;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;

public class CoverRepositoryImpl implements CoverRepository {

    /**
     * Volatile so that a thread reading it without the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile CoverRepository instance;
    private final Table table;

    /**
     * Writes upper-left x, upper-left y, lower-right x, lower-right y joined by commas, the order
     * stringToBoundary reads back. Any exception, such as a missing corner point, is logged and
     * yields null, which saveCover then stores as the column value.
     */
    private String boundaryToString(Boundary b) {
        if(b == null) {
            return null;
        }
        try {
            return StringUtils.join(
                    Arrays.asList(new String[]{
                            b.getUpperleft().getX().toString(),
                            b.getUpperleft().getY().toString(),
                            b.getLowerright().getX().toString(),
                            b.getLowerright().getY().toString()
                    }),
                    ","
            );
        } catch (Exception e) {
            LogUtils.error("CoverRepository","unable to convert boundary to string " + b, e);
        }
        return null;
    }

    /**
     * Inverse of boundaryToString: "10.0,20.0,30.0,40.0" gives upper-left (10.0, 20.0) and
     * lower-right (30.0, 40.0). A null column value gives a null boundary, and parse exceptions
     * are not caught here, so they reach toCover's caller.
     */
    private Boundary stringToBoundary(String b) {
        if(b == null) {
            return null;
        }
        String[] parts = StringUtils.split(b, ",");
        Boundary boundary = new Boundary();
        boundary.setUpperleft(new Point(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
        boundary.setLowerright(new Point(Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
        return boundary;
    }

    private CoverRepositoryImpl() {
        // The table is fetched once, so Controller.getInstance().getLabels() has to be usable when
        // getInstance first runs.
        table = Controller.getInstance().getLabels().getLabelsTable();
    }

    public static CoverRepository getInstance() {
        // Double-checked locking: the first check skips the lock once the instance exists, and the
        // second check inside the lock makes two threads racing on the first call create only one
        // instance.
        if(instance == null) {
            synchronized (CoverRepositoryImpl.class) {
                if(instance == null) {
                    instance = new CoverRepositoryImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Selects by key and keeps only the first record. No match, or an IOException, is logged and
     * yields null; the cursor is closed in finally whenever select returned one.
     */
    private StorageRecord queryLabel(long labelId) {
        StorageRecord result = null;
        RecordCursor cursor = null;
        try {
            table.open();
            FilterCriteria criteria = table.criteriaForKey(labelId);
            cursor = table.select(criteria);
            if(cursor.hasMoreElements()) {
                result = cursor.nextElement();
            }
            if(result == null) {
                if(LogUtils.isLoggable(2)) {
                    LogUtils.debug("CoverRepository", "Unable to retrieve label from table");
                }
            }
        } catch (IOException e) {
            if(LogUtils.isLoggable(2)) {
                LogUtils.error("CoverRepository", "Unable to get label with labelid" + labelId, e);
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public Cover getCover(long labelId) {
        // A missing row gives a null record, which toCover turns into a null cover.
        StorageRecord label = queryLabel(labelId);
        return toCover(label);
    }

    @Override
    // update cover on database
    public void saveCover(long labelId, Cover cover) {
        RecordCursor cursor = null;
        StorageRecord record = null;
        try {
            table.open();
            FilterCriteria criteria = table.criteriaForKey(labelId);
            cursor = table.select(criteria);
            if(cursor.hasMoreElements()) {
                record = cursor.nextElement();
            }
            // With no matching row nothing is written; saveCover never inserts a new label row.
            if(record == null) {
                if(LogUtils.isLoggable(2)) {
                    LogUtils.debug("CoverRepository", "Unable to retrieve label from table");
                }
                return;
            }
            // A null cover throws here; the catch below logs it and the row is left unchanged,
            // because update is never reached.
            record.setLongField(
                    table.getColumnIndex("cover_id"),
                    cover.getCoverItemId()
            );
            record.setStringField(
                    table.getColumnIndex("cover_boundary"),
                    boundaryToString(cover.getBoundary())
            );
            table.update(record);
        } catch (Exception e) {
            if(LogUtils.isLoggable(2)) {
                LogUtils.error("CoverRepository", "Unable to update label cover locally", e);
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cover getCoverFromCursor(StorageRecord label) {
        return toCover(label);
    }

    /**
     * A row whose cover_id is null yields no cover, even if cover_boundary holds text. Otherwise a
     * Cover is built whose boundary is null when the boundary column is null.
     */
    protected Cover toCover(StorageRecord label) {
        if(label == null) {
            return null;
        }
        Long itemId = (Long) label.getValue(label.getColumnIndex("cover_id"));
        if(itemId == null) {
            return null;
        }
        Cover cover = new Cover();
        cover.setCoverItemId(itemId);
        cover.setBoundary(stringToBoundary(label.getStringField(label.getColumnIndex("cover_boundary"))));
        return cover;
    }
}
