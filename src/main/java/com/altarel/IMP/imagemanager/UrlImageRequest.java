package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

/**
 * A request for the image at a URL, with its flags and whether it may be cached.
 */
public class UrlImageRequest {

    private final URL url;
    private final int flags;
    private final boolean cacheable;

    public UrlImageRequest(URL url, int flags, boolean cacheable) {
        this.url = url;
        this.flags = flags;
        this.cacheable = cacheable;
    }

    public URL getUrl() {
        return url;
    }
}
