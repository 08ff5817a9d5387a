/*
 * Source of the cookie jar a session client uses, with a way to clear it.
 */
package app.http;

import okhttp3.CookieJar;

/**
 * Session storage.
 */
public interface SessionStore {
    CookieJar getSession();
    void clear();
}
