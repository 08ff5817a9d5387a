package app.platform;

import com.google.android.gms.tasks.Task;

/**
 * Dedicated for token provider
 */
public interface TokenProvider {

    /**
     * Obtain the token
     */
    Task<String> getToken();
}
