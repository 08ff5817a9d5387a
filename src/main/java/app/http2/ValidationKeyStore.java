/*
 * Process-wide holder for the validation key used by the SAPI authenticator, kept under
 * VALIDATION_KEY in a StringKeyValueTable named sapistore.
 */
package app.http2;

import com.gallavio.client.storage.StringKeyValueTable;

public class ValidationKeyStore {
    // Every access to the shared store is serialized on the store instance.

    private final StringKeyValueTable store;
    private static ValidationKeyStore instance = null;

    private ValidationKeyStore() {
        store = new StringKeyValueTable("sapistore", true);
    }

    /**
     * Creates the single instance on first use, under the class lock.
     */
    public static synchronized ValidationKeyStore getInstance() {
        if (instance == null) {
            instance = new ValidationKeyStore();
        }

        return instance;
    }

    public String getValidationKey() {
        String key;
        synchronized(store) {
            key = store.get("VALIDATION_KEY");
        }
        return key;
    }

    /**
     * Clears the whole table, not only the validation key, so any other entries in sapistore are
     * removed too.
     */
    public void clearValidationKey() {
        synchronized(store) {
            store.clear();
        }
    }

    public void setValidationKey(final String value) {
        synchronized(store) {
            store.put("VALIDATION_KEY", value);
        }
    }
}
