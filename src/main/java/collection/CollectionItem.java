package collection;

import com.gallavio.client.collection.ViewTypes;

import media.ItemId;

import org.joda.time.DateTime;

/**
 * One item of a label collection: its thumbnail's aspect ratio and urls, its type, owner and name.
 * As the collection hands them out, getName is the larger thumbnail's url and getId the smaller
 * one's (the preview pager downloads the first, falling back to the second); getTitle is the
 * item's name.
 */
public class CollectionItem {

    private final double aspectRatio;
    private final ItemId source;
    private final String thumbUrl;
    private final String originalThumbUrl;
    private final ViewTypes.ViewType viewType;
    private final String userId;
    private final String name;
    private Long id;
    private DateTime creationDate;
    private DateTime modificationDate;
    private String originName;

    public CollectionItem(double aspectRatio, ItemId source, String thumbUrl, String originalThumbUrl,
                          ViewTypes.ViewType viewType, String userId, String name) {
        this.aspectRatio = aspectRatio;
        this.source = source;
        this.thumbUrl = thumbUrl;
        this.originalThumbUrl = originalThumbUrl;
        this.viewType = viewType;
        this.userId = userId;
        this.name = name;
    }

    /** The thumbnail's aspect ratio, -1 when the item has no thumbnail. */
    public double getSize() {
        return aspectRatio;
    }

    public ItemId getSource() {
        return source;
    }

    public ViewTypes.ViewType getViewType() {
        return viewType;
    }

    /** The owner's user id. */
    public String getDescription() {
        return userId;
    }

    /** The item's name. */
    public String getTitle() {
        return name;
    }

    /** The larger thumbnail's url, null when the item has a single thumbnail. */
    public String getName() {
        return originalThumbUrl;
    }

    /** The smaller thumbnail's url. */
    public String getId() {
        return thumbUrl;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(DateTime modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }
}
