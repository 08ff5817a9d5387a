package app.http;

import okhttp3.m_2;

/**
 * Session storage.
 */
public interface SessionStore {
    /**
     * Read by the base client only when it builds its OkHttp client.
     */
    m_2 getSession();
    void clear();
}
