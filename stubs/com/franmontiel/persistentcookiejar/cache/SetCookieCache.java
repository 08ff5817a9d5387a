// Stand-in for PersistentCookieJar's SetCookieCache (library not on Maven Central): in-memory cookies, one per
// name/domain/path, a newer one replacing an older.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final List<Cookie> cookies = new ArrayList<>();

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                Cookie old = it.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path()) && old.secure() == cookie.secure()
                        && old.hostOnly() == cookie.hostOnly()) {
                    it.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    public synchronized void clear() {
        cookies.clear();
    }

    /**
     * Unlike the library's cache iterator, removing through this one drops the cookie only from a
     * copy, never from the cache.
     */
    @Override
    public synchronized Iterator<Cookie> iterator() {
        return new ArrayList<>(cookies).iterator();
    }

}
