/*
 * Exposes a poller's subscription and the millisecond unit its delays are measured in.
 */
package app.transferview;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public interface Poller {
    TimeUnit DELAY_UNIT = TimeUnit.MILLISECONDS;

    Disposable getSubscription();
}
