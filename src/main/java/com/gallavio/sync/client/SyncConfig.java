package com.gallavio.sync.client;

/**
 * Decides whether an item of the given size may be stored on the file system whose block
 * counts are given.
 */
public interface SyncConfig {

    /**
     * @param contentLength  bytes to store
     * @param path           where they go
     * @param availableBlocks free blocks there
     * @param usedBlocks      used blocks there
     * @param blockSize       bytes per block
     * @throws StorageLimitException when the item does not fit
     */
    void reserve(long contentLength, String path, long availableBlocks, long usedBlocks, long blockSize)
            throws StorageLimitException;
}
