package media;

/**
 * An abstract representation of a media item. This interface supports different
 * implementations to extract information from different data sources: storage,
 * json etc.
 *
 */
public interface MediaItem {

    /**
     * The type string, such as "picture", "video", "audio" or "file", that picks the factory and
     * the details.
     */
    String getMediaType();

    String getUrl();

    String getNativeFolderName();

    String getName();

    long getSize();

    String getUserId();

    long getCreationDate();

    long getModificationDate();
}
