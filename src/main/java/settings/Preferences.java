/*
 * Reads and writes settings in one private SharedPreferences file, looked up through AppState's
 * application context on every call. Booleans and longs are stored directly, ints are widened to
 * longs, Serializable objects are Java-serialized and stored as Base64 text, and string lists are
 * stored as JSON array text. Writes use apply(), so the change is visible in memory at once and
 * written to disk in the background. A first-run flag that stays absent until setFirstRunDone
 * backs isFirstRun.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.altarel.IMP.ui.application.AppState;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored settings of the story, collage and sticker screens, kept in the shared preferences of the
 * application that AppState holds. Whole numbers are stored as longs, objects serialized.
 */
public final class Preferences {

    private static final String FILE_NAME = "altarel_preferences";

    private static final String FIRST_RUN_KEY = "first_run_done";

    private Preferences() {
    }

    private static SharedPreferences prefs() {
        // The preferences are looked up fresh on each call, so AppState must already hold an
        // application context before any method here runs.
        return AppState.getInstance().getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putInt(String key, int value) {
        // The value is widened and shares putLong's storage, so it must be read back with getLong;
        // SharedPreferences.getInt on this key would fail on the stored long type.
        putLong(key, value);
    }

    /**
     * Returns defaultValue when nothing is stored or the stored bytes no longer deserialize.
     */
    public static Object getObject(String key, Object defaultValue) {
        String encoded = prefs().getString(key, null);
        if (encoded == null) {
            return defaultValue;
        }
        // The text is decoded with the same NO_WRAP flag that putObject encodes with.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // This also covers a stored class that has since changed or been removed, which shows
            // up as ClassNotFoundException or as an InvalidClassException, an IOException.
            return defaultValue;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void putObject(String key, Serializable value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // This is reached when the object graph holds a member that cannot be serialized;
            // nothing is stored in that case.
            throw new IllegalArgumentException("Cannot store " + key, e);
        }
        prefs().edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }

    /**
     * Null when nothing is stored.
     */
    public static ArrayList<String> getStringList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // The text parsed here is what putStringList wrote; text that is not a JSON array
            // gives null, just like a missing key.
            JSONArray array = new JSONArray(json);
            ArrayList<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void putStringList(String key, List<String> list) {
        // The list order is kept in the JSON array, so getStringList returns the elements in the
        // same order.
        prefs().edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public static boolean isFirstRun() {
        // The stored flag means the first run is done, so it is inverted here: a fresh install
        // with no key reads as a first run.
        return !prefs().getBoolean(FIRST_RUN_KEY, false);
    }

    public static void setFirstRunDone() {
        prefs().edit().putBoolean(FIRST_RUN_KEY, true).apply();
    }
}
