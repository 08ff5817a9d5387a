package storage;

import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.SyncConfig;

/**
 * Keeps a safety share of the local storage free: an item is refused when, once stored, less
 * than threshold percent of the file system would remain free.
 */
public class LocalStorageSafetyPlayer implements SyncConfig {

    private final int thresholdPercent;

    public LocalStorageSafetyPlayer(int thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
    }

    @Override
    public void reserve(long contentLength, String path, long availableBlocks, long usedBlocks, long blockSize)
            throws StorageLimitException {
        long available = availableBlocks * blockSize;
        long total = (availableBlocks + usedBlocks) * blockSize;
        if (available - contentLength < total * thresholdPercent / 100) {
            throw new StorageLimitException(contentLength, this);
        }
    }
}
