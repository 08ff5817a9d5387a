/*
 * Gathers shared RxJava helpers. It exposes no-op and error-logging callbacks as constants,
 * several under two names. It also has disposal helpers that accept null and always return null,
 * conversion of a nullable value or an Android Cursor into a stream, and a stream reporting
 * whether each item exceeds the one before it.
 */
package com.gallavio.util;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class RxUtils {

    public static final Action EMPTY_ACTION = () -> doNothing();

    public static final Runnable EMPTY_RUNNABLE = () -> runNothing();

    /**
     * IGNORE_ERROR drops the throwable without a trace, while LOG_ERROR logs it under the tag
     * "RXUtils".
     */
    public static final Consumer<? super Throwable> IGNORE_ERROR = (throwable) -> swallowError(throwable);

    public static final Consumer<? super Throwable> LOG_ERROR = (throwable) -> logError(throwable);

    /**
     * unbox throws NullPointerException on a null Boolean, which RxJava turns into a stream error
     * when this is used as a filter.
     */
    public static final Predicate<Boolean> IDENTITY_PREDICATE = (value) -> unbox(value);

    // The same values under the names other callers use.
    public static final Consumer<? super Throwable> ERROR_LOGGER = LOG_ERROR;

    public static final Consumer<? super Throwable> ERROR_CONSUMER = LOG_ERROR;

    public static final Predicate<Boolean> IS_TRUE = IDENTITY_PREDICATE;

    public static final Consumer<Object> NO_OP_CONSUMER = ignoringConsumer();

    /**
     * Returns null in every case, so a caller can write field = disposeAndNull(field). A null or
     * already disposed value is left untouched.
     */
    public static CompositeDisposable disposeAndNull(CompositeDisposable disposable) {

        if(disposable == null || disposable.isDisposed()) {
            return null;
        }
        disposable.dispose();
        return null;
    }

    public static Disposable disposeDisposableAndNull(Disposable disposable) {

        if(disposable == null || disposable.isDisposed()) {
            return null;
        }
        disposable.dispose();
        return null;
    }

    public static <T> Consumer<T> ignoringConsumer() {
        return o -> ignore(o);
    }

    public static <T> Consumer<T> emptyConsumer() {
        return ignoringConsumer();
    }

    /**
     * For items 1, 3, 2, scan emits the seed (null,null), then (null,1), (1,3) and (3,2). map
     * turns these into false, false, true, false, and skip(1) drops the seed's result, leaving
     * false, true, false. The first item therefore always yields false.
     */
    public static Observable<Boolean> observeIncreasing(Observable<? extends Comparable> stream) {
         return stream.scan(new Pair(null, null), (lastTwoValues, next) ->
                nextPair(lastTwoValues, next)).
                map(pair -> isIncreasing(pair)).
                skip(1);
    }


    /*
        Static functions used by the lambdas above.
     */

    private static  Pair nextPair(Pair lastTwoValues, Comparable next) throws Exception {
        // Slides the two-item window: the previous second value becomes first and the new item
        // becomes second.
        return new Pair((Comparable)lastTwoValues.second(), next);
    }

    private static Boolean isIncreasing(Pair pair) throws Exception {
        // The raw compareTo throws ClassCastException if items of incomparable types are mixed,
        // which surfaces as a stream error.
        return pair.first() != null &&  pair.second() != null &&
                ((Comparable)pair.second()).compareTo(pair.first()) > 0;
    }

    private static void swallowError(Throwable throwable) throws Exception {

    }

    private static void logError(Throwable throwable) throws Exception {
        LogUtils.logError("RXUtils", ()-> throwable.getMessage(), throwable);
    }

    private static boolean unbox(Boolean value) throws Exception {
        return value.booleanValue();
    }

    public static <T> Maybe<T> toMaybe(T thing) {

        // Maybe.just rejects null, so a null value maps to an empty Maybe instead.
        return thing == null ? Maybe.empty() : Maybe.just(thing);
    }

    private static void ignore(Object obj) throws Exception {

    }

    private static void doNothing() throws Exception {

    }

    private static void runNothing() {

    }

    /**
     * One item per row of the cursor, mapped by the function while the cursor stands on that row.
     * The cursor is read from its first row; closing it is left to the caller.
     */
    public static <T> Observable<T> fromCursor(android.database.Cursor cursor,
                                               io.reactivex.functions.Function<android.database.Cursor, T> mapper) {
        // The body runs once per subscription, and each run starts again at the first row. An
        // exception from the mapper is routed to onError by Observable.create.
        return Observable.create(emitter -> {
            if (cursor.moveToFirst()) {
                do {
                    // After disposal the loop returns without reading further rows and without
                    // calling onComplete.
                    if (emitter.isDisposed()) {
                        return;
                    }
                    emitter.onNext(mapper.apply(cursor));
                } while (cursor.moveToNext());
            }
            emitter.onComplete();
        });
    }
}
