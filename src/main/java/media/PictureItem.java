/*
 * Picture item that exposes its image dimensions and camera model as strings.
 */
package media;

public interface PictureItem extends MediaItem {
    String getImageHeight();

    String getImageWidth();

    String getCameraModel();
    
}
