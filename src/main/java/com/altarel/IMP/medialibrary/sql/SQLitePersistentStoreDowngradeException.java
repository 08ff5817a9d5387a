package com.altarel.IMP.medialibrary.sql;

/**
 * The media library's database was written by a newer version of the app and can't be opened.
 */
public class SQLitePersistentStoreDowngradeException extends RuntimeException {

    public SQLitePersistentStoreDowngradeException(String message) {
        super(message);
    }
}
