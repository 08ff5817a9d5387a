/*
 * Runs a transfer source's prepare and execute steps once, on the RxJava io scheduler, after an
 * optional delay.
 */
package com.gallavio.transfer;

import app.transfer.TransferSource;

import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Allow to trigger a transfer on schedule
 */
public class TransferTrigger {

    private final TransferSource transferSource;

    private TransferTrigger(TransferSource transferSource) {
        this.transferSource = transferSource;
    }

    /**
     * prepareRun must come before execute; the timer's tick value is unused.
     */
    private void runTransfer(Long ignore) throws Exception {
        transferSource.prepareRun();
        transferSource.execute();
    }

    public static TransferTrigger of(final TransferSource transferSource) {
        return new TransferTrigger(transferSource);
    }


    /**
     * Still asynchronous: a zero-second timer runs the work on an io thread, not on the caller's
     * thread.
     */
    public Disposable scheduleNow() {
        return scheduleAfter(0, TimeUnit.SECONDS);
    }


    /**
     * The timer emits once, so each call runs one transfer. Disposing the result before it fires
     * cancels the run, and failures go to RxUtils.LOG_ERROR.
     */
    public Disposable scheduleAfter(long delay, TimeUnit unit) {
        return Observable.timer(delay, unit, io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::runTransfer, RxUtils.LOG_ERROR);
    }

}
