/*
 * Static helpers for the HTTP client factories, which extend this class to build a client's
 * disk-cache settings and its device credentials.
 */
package app.http2;

import android.os.StatFs;

import com.gallavio.client.configuration.Configuration;

import java.io.File;

import app.http.Credentials;
import app.http.CacheConfig;

public class ClientSupport {
    /**
     * Sizes the cache at one fiftieth of the filesystem holding the directory, clamped between 5
     * MiB and 50 MiB. A 16 GiB volume gives about 327 MiB, capped to 50 MiB; a 100 MiB volume
     * gives 2 MiB, raised to 5 MiB.
     */
    private static long computeCacheSize(File cacheDirectory) {
        long dir_size = 5242880;
        // If StatFs rejects the path, the 5 MiB default stays.
        try {
            StatFs stat = new StatFs(cacheDirectory.getAbsolutePath());
            // Both factors are widened to long before multiplying so that large volumes do not
            // overflow int.
            long size = (long)stat.getBlockCount() * (long)stat.getBlockSize();
            dir_size = size / 50;
        } catch (IllegalArgumentException e) {
        }

        return Math.max(Math.min(dir_size, 50 * 1024 * 1024), 5 * 1024 * 1024);
    }

    protected static CacheConfig createCache(Configuration configuration) {
        File cacheDir = configuration.getCacheDir();
        CacheConfig cache = null;

        // Without a cache directory the method returns null.
        if(cacheDir != null) {
            cache = new CacheConfig(cacheDir, computeCacheSize(cacheDir));
        }

        return cache;
    }

    protected static Credentials createPrefs(Configuration configuration) {
        return new Credentials(
                configuration.ensureDeviceId(),
                configuration.getCachedSource().getUserAgent());
    }
}
