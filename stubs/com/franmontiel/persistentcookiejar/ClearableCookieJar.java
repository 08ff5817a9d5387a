// Stand-in for PersistentCookieJar's ClearableCookieJar (library not on Maven Central): a cookie jar that can be emptied.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    void clear();
}
