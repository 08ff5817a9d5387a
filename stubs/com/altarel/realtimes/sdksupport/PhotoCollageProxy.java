/*
 * Stand-in for the RealTimes SDK's PhotoCollageProxy: the collage a calling app hands to the
 * collage editor, as the proxies of its items in order.
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoCollageProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<MediaItemProxy> mediaItems;

    public PhotoCollageProxy(List<MediaItemProxy> mediaItems) {
        this.mediaItems = new ArrayList<MediaItemProxy>(mediaItems);
    }

    public List<MediaItemProxy> getMediaItems() {
        return mediaItems;
    }
}
