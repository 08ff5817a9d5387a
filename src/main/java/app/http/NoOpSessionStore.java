package app.http;

import okhttp3.m_2;

/**
 * Keeps no state: clear does nothing and getSession always returns the same constant.
 */
public class NoOpSessionStore implements SessionStore {
    @Override
    public m_2 getSession() {
        return m_2.a;
    }

    @Override
    public void clear() {

    }
}
