package scanning;

import com.gallavio.client.source.scanner.MediaScannerOptions;

import io.reactivex.Completable;

/**
 * Scans a source's media for new, changed and removed items.
 */
public interface SourceScanner {

    /**
     * Nothing runs until the returned completable is subscribed.
     */
    Completable scan(MediaScannerOptions options);
}
