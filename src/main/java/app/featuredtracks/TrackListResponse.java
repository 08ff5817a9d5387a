package app.featuredtracks;

import java.util.List;

import ah.CloudItem;

/**
 * The featured track list: its tracks and its version (the time until which it holds, in ms).
 */
public class TrackListResponse {
    public List<CloudItem> tracks;
    public long version;
}
