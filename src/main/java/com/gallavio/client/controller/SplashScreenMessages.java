package com.gallavio.client.controller;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import messages.MessageLookup;

import java.util.concurrent.TimeUnit;

/**
 * Class that contains controller methods for the SplashScreenView
 * related to the loading process
 */
public class SplashScreenMessages {

    private static ObservableSource<Integer> delayStep(Integer step)throws Exception {
        return Observable.just(step).delay(5L, TimeUnit.SECONDS);
    }

    private static String loadLoadingMessage(Integer step) throws Exception {
        MessageLookup dataSource = Controller.getInstance().getSourceManager();
        return dataSource.getString("splashscreen_loading_message_" + step.toString());
    }

    /**
     * Returns loading messages in an Observable, applying a delay of 5 seconds
     * before every message
     * @return an Observable with the loading messages
     */
    public Observable<String> buildLoadingMessages() {
        // concatMap waits for each delay before starting the next, so the five messages arrive in
        // order about 5, 10, 15, 20 and 25 seconds after subscription. The keys run from
        // splashscreen_loading_message_1 to _5.
        return Observable.just(1,2,3,4,5)
                       .concatMap(step -> delayStep(step))
                       .map(step -> loadLoadingMessage(step));
    }
}
