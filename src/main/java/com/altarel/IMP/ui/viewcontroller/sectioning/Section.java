package com.altarel.IMP.ui.viewcontroller.sectioning;

/**
 * A run of consecutive items of a sectioned list: where it starts, how many items it has, its
 * title (with a display name, a subtitle and the short title of the index) and the key it sorts
 * and is found by.
 */
public class Section {

    private final int startIndex;
    private String title;
    private String displayName;
    private String subtitle;
    private String indexTitle;
    private String key;
    private int itemCount;

    public Section(int startIndex, String title, String displayName) {
        this.startIndex = startIndex;
        this.title = title;
        this.displayName = displayName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIndexTitle(String indexTitle) {
        this.indexTitle = indexTitle;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
