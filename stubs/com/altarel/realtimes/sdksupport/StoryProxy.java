/*
 * Stand-in for the RealTimes SDK's StoryProxy: the story a calling app hands to the player, as a
 * title and the proxies of its items in the order they are shown.
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoryProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final ArrayList<MediaItemProxy> items;

    public StoryProxy(String title, List<MediaItemProxy> items) {
        this.title = title;
        this.items = new ArrayList<MediaItemProxy>(items);
    }

    public String getTitle() {
        return title;
    }

    public List<MediaItemProxy> getItems() {
        return items;
    }
}
