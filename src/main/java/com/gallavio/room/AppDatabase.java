package com.gallavio.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.download.PendingDownloadDao;

import com.gallavio.transfer.upload.UploadRepository;

/**
 * The app's Room database: the pending upload and pending download queues. Room builds it from
 * AppDatabase_Impl, which creates the tables.
 */
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public abstract UploadRepository pendingUploadDao();

    public abstract PendingDownloadDao pendingDownloadDao();

    /**
     * The queues are read and written on the caller's thread, so main-thread queries are allowed.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
