package app.http;

import java.io.File;

/**
 * Where the HTTP cache lives and how large it may grow, in bytes.
 */
public class CacheConfig {

    private final File directory;
    private final long maxSize;

    public CacheConfig(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public File getDirectory() {
        return directory;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
