package media;

/**
 * Playback and transcoding getters are filled only from json; storage items always return null for
 * them.
 */
public interface VideoItem extends MediaItem {
    /**
     * Return the item duration, or 0 if it is not known.
     */
    int getDuration();
    
    // json specific
    String getPlaybackUrl();
    
    // json specific
    String getTranscodingStatus();
    
    // json specific
    String getPlaybackContentType();

    /**
     * Returns true if the item can be
     * transcoded, false otherwise.  
     */
    boolean isTranscodable();
}
