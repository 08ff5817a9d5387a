/*
 * Session store with nothing to keep: cookies are discarded and clearing does nothing.
 */
package app.http;

import okhttp3.CookieJar;

public class NoOpSessionStore implements SessionStore {
    @Override
    public CookieJar getSession() {
        return CookieJar.NO_COOKIES;
    }

    @Override
    public void clear() {

    }
}
