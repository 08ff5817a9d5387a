/*
 * Actions fed to RalviRexViewModel: a page finished loading, or loading failed with an integer
 * error code. The factories hide the value classes, which reject a null URL.
 */
package com.gallavio.domain.ralvirex;

public abstract class RalviRexAction {

    public static abstract class LoadedAction extends RalviRexAction {
        public abstract String getUrl();
    }

    public static abstract class LoadedWithErrorAction extends RalviRexAction {
        public abstract int getError();
        public abstract String getUrl();
    }

    public static RalviRexAction loaded(String url) {
        return new LoadedActionValue(url);
    }

    public static RalviRexAction loadedWithError(String url, int error) {
        return new LoadedWithErrorActionValue(url, error);
    }
}
