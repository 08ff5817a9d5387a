package app.family;

import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.android.controller.SMSSnapshot;
import com.google.gson.Gson;

/**
 * The JSON form of the backup snapshots (app list, call log, text messages): what a backup file
 * holds before it is gzipped, and what a restore reads back.
 */
public final class SnapshotJson {

    private static final Gson GSON = new Gson();

    private SnapshotJson() {
    }

    public static String toJson(Object snapshot) {
        return GSON.toJson(snapshot);
    }

    public static AppListSnapshot parseAppListSnapshot(String json) {
        return GSON.fromJson(json, AppListSnapshot.class);
    }

    public static CallLogSnapshot parseCallLogSnapshot(String json) {
        return GSON.fromJson(json, CallLogSnapshot.class);
    }

    public static SMSSnapshot parseSmsSnapshot(String json) {
        return GSON.fromJson(json, SMSSnapshot.class);
    }
}
