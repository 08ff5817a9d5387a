/*
 * Exposes an OkHttp CookieJar as a SessionStore, so session code can both hand the jar to a client
 * and clear it.
 */
package app.http2;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import app.http.SessionStore;

import okhttp3.CookieJar;

public class CookieJarAdapter {
    public static SessionStore adapt(final CookieJar jar) {
        return new ClearableCookieAdapter(jar);
    }

    private static class ClearableCookieAdapter implements SessionStore {
        private final CookieJar jar;

        public ClearableCookieAdapter(final CookieJar jar) {
            this.jar = jar;
        }

        @Override
        public CookieJar getSession() {
            return jar;
        }

        @Override
        public void clear() {
            // Clearing only works for ClearableCookieJar implementations; for any other jar clear
            // does nothing and the cookies stay.
            if (jar instanceof ClearableCookieJar) {
                ClearableCookieJar ccj = (ClearableCookieJar) jar;
                ccj.clear();
            }
        }
    }
}
