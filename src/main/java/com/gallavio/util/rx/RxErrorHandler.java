package com.gallavio.util.rx;

import com.gallavio.util.Log;

import io.reactivex.functions.Consumer;

/**
 * RxJava's global error handler: errors that no subscriber can take any more (e.g. after
 * dispose) are logged instead of crashing the app.
 */
public class RxErrorHandler implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) {
        Log.error("RxErrorHandler", "Undeliverable Rx error", throwable);
    }
}
