/*
 * Converts cloud catalog items into MediaItem objects; toMediaItems applies toMediaItem to each
 * entry in order. Each result gets fixed cloud device and media-type values plus the item's ID,
 * title, first genre name as artist, first track's details, first artist ID, and artwork and asset
 * URLs.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

import ah.CloudGenre;
import ah.CloudItem;
import ah.CloudTrackInfo;

public final class CloudItemConverter {
    private static MediaItem toMediaItem(CloudItem cItem) {
        MediaItem mi = new MediaItem();

        String id = String.valueOf(cItem.id);

        // The ID text is the local ID and, behind the same prefix as the artwork URL, also the
        // global ID.
        mi.setPersistentID(id);
        mi.setGlobalPersistentID("rta://RTACloud/" + id);
        mi.setMediaType(1);

        mi.setTitle(cItem.title);

        List<CloudGenre> genres = cItem.genres;
        if(genres != null && !genres.isEmpty()) mi.setArtist(genres.get(0).name);

        List<CloudTrackInfo> tracks = cItem.tracks;
        if(tracks != null && !tracks.isEmpty()) {
            CloudTrackInfo track = tracks.get(0);
            mi.setAudioBitrate((int) track.bitrate);
            mi.setPlaybackDuration(track.duration);
            mi.setFileSize(track.fileSize);
            mi.setAudioProfile(track.profile);
            mi.setFileName(track.fileName);
        }

        List<String> artists = cItem.artistIds;
        if(artists != null && !artists.isEmpty()) mi.setArtistId(artists.get(0));

        mi.setDeviceID("RTACloud");

        mi.setArtworkURL(new URL("rta://RTACloud/" + cItem.getArtworkPath()));
        mi.setAssetUrl(new URL(cItem.getAssetPath()));

        return mi;
    }

    public static List<MediaItem> toMediaItems(List<CloudItem> cItems) {
    	ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for(CloudItem item : cItems) {
        	// An item whose conversion throws is skipped; the other items are still returned.
        	try {
                items.add(toMediaItem(item));
			} catch (Exception e) {
			}
        }
        return items;
    }
}
