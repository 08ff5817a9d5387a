package ah;

import java.util.List;

/**
 * A featured track of the RealTimes cloud, as the track service sends it (JSON).
 */
public class CloudItem {
    public long id;
    public String title;
    public List<CloudGenre> genres;
    public List<CloudTrackInfo> tracks;
    public List<String> artistIds;
    public String artworkPath;
    public String assetPath;

    public String getArtworkPath() {
        return artworkPath;
    }

    public String getAssetPath() {
        return assetPath;
    }
}
