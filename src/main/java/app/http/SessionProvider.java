/*
 * Contract for a session client: its OkHttp client, an enable switch with its state, and its
 * session store.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface SessionProvider {
    OkHttpClient getClient();
    boolean setEnabled(boolean value);
    boolean isEnabled();
    SessionStore getStore();
}
