package app.transfer;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;

/**
 * Picks the queue entry to transfer next on the current network under the user's constraint.
 */
public class NextItemResolver<S extends UploadState> {

    private final TransferSource<S> source;

    private NextItemResolver(TransferSource<S> source) {
        this.source = source;
    }

    public static <S extends UploadState> NextItemResolver<S> forSource(TransferSource<S> source) {
        return new NextItemResolver<>(source);
    }

    /**
     * Null when disconnected or when no entry fits. On mobile data, WIFI_ONLY lets only forced
     * entries through and WIFI_ONLY_LARGE_ITEMS only entries that aren't large.
     */
    public S nextItem(NetworkStatus networkStatus, NetworkConstraint networkConstraint) {
        if (networkStatus == null || networkStatus == NetworkStatus.DISCONNECTED) {
            return null;
        }
        if (networkStatus == NetworkStatus.CONNECTED_WIFI || networkConstraint == NetworkConstraint.ANY) {
            return source.getNext();
        }
        if (networkConstraint == NetworkConstraint.WIFI_ONLY) {
            return source.getNextForced();
        }
        return source.getNextNotLarge();
    }
}
