package collection;

import java.util.List;

/**
 * The items of a label as the server lists them, with the media types the label holds.
 */
public class CollectionData {

    private final String slug;
    private final List<CollectionItem> items;
    private final List<String> mediaTypes;

    public CollectionData(String slug, List<CollectionItem> items, List<String> mediaTypes) {
        this.slug = slug;
        this.items = items;
        this.mediaTypes = mediaTypes;
    }

    /** The label's id; "gallery" and "docs" name the labels that get their own order. */
    public String getSlug() {
        return slug;
    }

    public List<CollectionItem> getItems() {
        return items;
    }

    public List<String> getMediaTypes() {
        return mediaTypes;
    }
}
