/*
 * Builds RxJava transformers that add logging side effects to a stream without changing its items.
 * They are meant to be applied with compose(). logObservable logs subscription, each item, errors
 * and completion as warnings. The other factories log only errors through LogUtils.logError, with
 * either a fixed message or the throwable's own message. Each public factory returns a lambda that
 * hands the stream to a private helper. That helper wraps the stream in doOn operators and
 * prefixes the tag to every log label.
 */
package com.gallavio.util;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Utilities for RxJava logging
 */
public class RxLogUtils {

    private static String disposableId(Disposable disposable){
        // Identifies a subscription in the log by its Disposable's hashCode rather than its
        // toString.
        return String.valueOf(disposable.hashCode());
    }

    private static void logOnSubscribe(String tag, Disposable disposable) throws Exception {
        LogUtils.logWarning(tag + " RxLog onSubscribe:", ()->disposableId(disposable));
    }
    private static void logOnNext(String tag, Object next) throws Exception {
        // RxJava 2 forbids null items, so next is never null when toString is called.
        LogUtils.logWarning(tag +" RxLog onNext:", ()-> next.toString());
    }

    private static void  logOnError(String tag, Throwable throwable) throws Exception {
        LogUtils.logWarning(tag + " RxLog onError:", ()-> throwable.toString());
    }

    private static void logOnComplete(String tag) throws Exception {
        // Completion carries no detail, so the message supplier yields an empty string.
        LogUtils.logWarning(tag + " RxLog onCompleted", ()->"");
    }

    /**
     * Because the stream is a raw Observable, the lambda parameters would otherwise be typed
     * Object. The Consumer casts give them Disposable and Throwable types.
     */
    private static ObservableSource logObservableStream(String tag, Observable stream) {
        // Each doOn operator runs its side effect and passes the event on unchanged. An exception
        // thrown from a logging helper becomes an error in the stream.
        return stream.
                doOnSubscribe((Consumer<Disposable>) disposable -> logOnSubscribe(tag, disposable)).
                doOnNext(next -> logOnNext(tag,next)).
                doOnError((Consumer<Throwable>) throwable -> logOnError(tag, throwable)).
                doOnComplete(() -> logOnComplete(tag));
    }

    private static void  logMaybeErrorWithMessage(String tag, String message,  Throwable throwable) throws Exception {
        LogUtils.logError(tag + " RxLog onError:", ()-> message, throwable);
    }

    /**
     * Only errors of the Maybe are logged; success and empty completion pass through silently.
     */
    private static MaybeSource logMaybeError(String tag, String message, Maybe stream) {
        return stream.
                doOnError((Consumer<Throwable>) throwable -> logMaybeErrorWithMessage(tag, message, throwable));
    }


    private static void  logSingleErrorWithoutMessage(String tag, Throwable throwable) throws Exception {
        // The log message comes from throwable.getMessage(), which can be null.
        LogUtils.logError(tag + " RxLog onError:", ()-> throwable.getMessage(), throwable);
    }

    private static SingleSource logSingleError (String tag, Single stream) {
        return stream.
                doOnError((Consumer<Throwable>) throwable -> logSingleErrorWithoutMessage(tag, throwable));
    }


    private static void  logSingleErrorWithMessage (String tag, String message, Throwable throwable) throws Exception {
        LogUtils.logError(tag + " RxLog onError:", ()-> message, throwable);
    }

    /**
     * Behaves like logSingleError, but logs the caller's fixed message instead of the throwable's
     * message.
     */
    private static SingleSource logSingleErrorTransform(String tag, String message, Single stream) {
        return stream.
                doOnError((Consumer<Throwable>) throwable -> logSingleErrorWithMessage(tag, message, throwable));
    }



    public static <T> ObservableTransformer<T, T> logObservable(String tag) {
        // The raw ObservableSource returned by the helper is accepted as ObservableSource<T>
        // through an unchecked conversion.
        return stream -> logObservableStream(tag, stream);
    }

    public static <T> MaybeTransformer<T, T> logMaybeTransform(String tag, String message) {
        return stream -> logMaybeError(tag,message, stream);
    }

    public static <T> SingleTransformer<T, T> logSingle(String tag) {
        // The explicit Single<T> parameter type is the only difference from the other factories'
        // lambdas.
        return (Single<T> stream) -> logSingleError(tag, stream);
    }

    public static <T> SingleTransformer<T, T> logSingleWithMessage(String tag, String message) {
        return stream -> logSingleErrorTransform(tag,message, stream);
    }


    public static <T> ObservableTransformer<T, T> logObservableError(String tag) {
        // Error-only counterpart of logObservable: subscription, items and completion are not
        // logged.
        return stream -> logObservableErrorStream(tag, stream);
    }

    public static <T> ObservableTransformer<T, T> logObservableErrorWithMessage(String tag, String message) {
        return stream -> logObservableErrorTransform(tag, message, stream);
    }

    private static void  logObservableErrorMessage(String tag, String message,  Throwable throwable) throws Exception {
        LogUtils.logError(tag + " RxLog onError:", ()-> message, throwable);
    }

    private static ObservableSource logObservableErrorTransform(String tag, String message, Observable stream) {
        return stream.
                doOnError((Consumer<Throwable>) throwable -> logObservableErrorMessage(tag, message, throwable));
    }

    /**
     * Uses the throwable's own message, possibly null, as the log message.
     */
    private static void  logErrorWithMessage(String tag, Throwable throwable) throws Exception {
        LogUtils.logError(tag + " RxLog onError:", ()-> throwable.getMessage(), throwable);
    }

    private static ObservableSource logObservableErrorStream(String tag, Observable stream) {
        return stream.
                doOnError((Consumer<Throwable>) throwable -> logErrorWithMessage(tag, throwable));
    }
}
