/*
 * Marker type for plain file items; it adds nothing to MediaItem.
 */
package media;

public interface FileItem extends MediaItem {
}
