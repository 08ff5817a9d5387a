/*
 * Tracks which labels are newly assigned highlights in a "new_highlights" table holding one row
 * per label id. The constructor creates the table if missing and opens it through the service
 * locator. Adding and clearing run synchronously and only log failures, while the membership check
 * and removal are wrapped as Rx sources that run on the io scheduler and pass errors to the
 * subscriber.
 */
package com.gallavio.dal;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import app.platform.ServiceLocator;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * This is to persist new assigned Highlights for tracking new assigned highlights
 */
public class NewHighlightsRepository {

    private final static String TABLE = "new_highlights";
    public static String idColumn = "_id";
    public static String labelIdColumn = "label_id";
    public final static String[] columnNames = new String[] {
        idColumn,
        labelIdColumn
    };

    public final static int[] columnTypes = new int[] {
        1, // _id
        1, // label_id
    };
    /**
     * volatile makes double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile NewHighlightsRepository instance;

    private final Table table;

    private NewHighlightsRepository() {
        // label_id references labels(_id) with ON DELETE CASCADE, so where the database enforces
        // foreign keys, deleting a label also drops its rows here.
        ServiceLocator.executeSql(String.format("CREATE TABLE IF NOT EXISTS %s (%s integer PRIMARY KEY, %s integer REFERENCES %s(%s) ON DELETE CASCADE)",
                TABLE,
                idColumn,
                labelIdColumn,
                "labels",
                "_id"));
        this.table = ServiceLocator.openCachedTable(
                TABLE,
                columnNames,
                columnTypes,
                0
        );
    }

    public static NewHighlightsRepository getInstance() {
        if (instance == null) {
            synchronized (NewHighlightsRepository.class) {
                if (instance == null) {
                    instance = new NewHighlightsRepository();
                }
            }
        }
        return instance;
    }

    private Boolean hasLabel(Label label) throws Exception {
        RecordCursor cursor = null;
        // Every operation calls table.open() first; the cursor is closed in finally even when
        // select or getCount throws.
        try {
            table.open();
            FilterCriteria fc = table.newCriteria();
            // Matches rows whose label_id equals the label's id; since addLabel inserts without
            // checking, several matching rows still give true.
            fc.addCondition(table.getColumnIndex(labelIdColumn), false, 0, label.getId());
            cursor = table.select(fc);
            return cursor.getCount() != 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private void removeLabel(Label label) throws Exception {
        table.open();
        FilterCriteria fc = table.newCriteria();
        fc.addCondition(table.getColumnIndex(labelIdColumn), false, 0, label.getId());
        // Deletes every row for that label id, duplicates included.
        table.delete(fc);
    }

    public void addLabel(Label label) {
        try {
            table.open();
            StorageRecord record = table.newRecord();
            // Only label_id is set; _id is left unset on the record.
            record.setLongField(record.getFieldIndex(labelIdColumn), label.getId());
            table.insert(record);
        } catch (Exception e) {
            // Failures are logged with a lazily built message and not rethrown, so the caller
            // cannot tell the insert failed.
            LogUtils.errorLazy("NewHighlightsRepository", () -> addErrorMessage(), e);
        }
    }

    public void clearAll() {
        try {
            table.open();
            table.clearTable();
        } catch (Exception e) {
            LogUtils.errorLazy("NewHighlightsRepository", () -> clearErrorMessage(), e);
        }
    }

    public Observable<Boolean> observeHasLabel(Label label) {
        // fromCallable defers the query until subscription, and any exception from hasLabel
        // reaches onError.
        return Observable.fromCallable(() -> hasLabel(label))
                .subscribeOn(Schedulers.io());
    }

    public Completable removeLabelAsync(Label label) {
        return Completable.fromAction(() -> removeLabel(label))
                .subscribeOn(Schedulers.io());
    }

    private static String addErrorMessage() {
        return "error adding highlight to new highlights table";
    }

    private static String clearErrorMessage() {
        return "error clearing new highlight table";
    }
}
