package ids;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Global persistent ids for files the app makes itself: the same name and size always give the
 * same id.
 */
public final class PersistentIdGenerator {

    private PersistentIdGenerator() {
    }

    public static String generate(String fileName, long size) {
        return UUID.nameUUIDFromBytes((fileName + ":" + size).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
