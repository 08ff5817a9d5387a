package media;

/**
 * Album and artist are optional. Only the title is guaranteed non-null, falling back to the file
 * name.
 */
public interface AudioItem extends MediaItem {
    /**
     * Return the album title.
     * @return the album title, or null if it is not available.
     */
    String getAlbum();
    
    /**
     * Return the artist name.
     * @return the artist name, or null if it is not available.
     */
    String getArtist();

    /**
     * Return the music title. Never return null.
     * If the music title is not available then it
     * returns the file name (without extension) of
     * the music file.
     * If even the file name is not available an
     * empty string is returned.
     * @return the music title.
     */
    String getTitle();
}
