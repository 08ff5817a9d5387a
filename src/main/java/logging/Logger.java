package logging;

import com.gallavio.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The application log (LogUtils) with a level kept per tag, which getLevel and
 * isLoggable(tag, level) answer from; a tag without one has the global level.
 */
public final class Logger extends LogUtils {

    private static final Map<String, Integer> LEVELS = new HashMap<>();

    private Logger() {
    }

    public static synchronized void setLevel(String tag, int level) {
        LEVELS.put(tag, level);
    }

    public static synchronized int getLevel(String tag) {
        Integer level = LEVELS.get(tag);
        return level == null ? getLogLevel() : level;
    }

    public static boolean isLoggable(String tag, int level) {
        return level <= getLevel(tag);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void exception(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }

    public static void notice(String tag, String message) {
        info(tag, message);
    }
}
