/*
 * Holds the metadata of one audio track. Two static factories build it and fill different fields.
 * One gives a fixed cloud track whose uri and image URL embed the provider and track id. The other
 * gives an asset track whose image URL comes from a media id and whose source URL is an
 * asset-scheme address. No setter exists, so the fields stay as the factory left them, and
 * isRtaCloud tells the two kinds apart by provider.
 */
package com.altarel.IMP.realtimes;

import com.altarel.util.URL;

public class AudioAsset
{
    /**
     * For the cloud track this is the provider-prefixed scheme form; for asset tracks it is the
     * same string as sourceUrl.
     */
    private String uri;

    private String trackId;
    private String provider;
    private int mediaId;
    private String imageUrl;
    private String sourceUrl;
    private String title;
    private String artist;
    private String genre;
    private String fileName;

    public static AudioAsset createDefaultCloudTrack()
    {
        AudioAsset audioAsset = new AudioAsset();
        audioAsset.trackId = "10";
        audioAsset.provider = "RTACloud";
        // Built from provider and trackId, so both must be assigned before this line.
        audioAsset.uri = "rta://" + audioAsset.provider + "/" + audioAsset.trackId;
        audioAsset.imageUrl = "rta://" + audioAsset.provider + "/https://tracks.example/tracks/10/image";

        audioAsset.sourceUrl = "https://tracks.example/tracks/10";
        audioAsset.title = "Happy to Be Here";
        audioAsset.artist = "Sample Artist";
        audioAsset.genre = "Pop";
        audioAsset.fileName = "happy_to_be_here.mp3";
        return audioAsset;
    }

    /**
     * Only this factory sets mediaId; the default cloud track keeps 0. The image URL here is
     * derived from the media id rather than stored directly.
     */
    public static AudioAsset createFromAsset(String trackId, int mediaId, String title, String artist, String genre)
    {
        AudioAsset audioAsset = new AudioAsset();
        audioAsset.trackId = trackId;
        // A null provider makes isRtaCloud return false for every track built by this factory.
        audioAsset.provider = null; // asset for extra audio tracks is null.
        audioAsset.mediaId = mediaId;
        audioAsset.imageUrl = URL.fromMediaId(audioAsset.mediaId).toString();
        audioAsset.sourceUrl = "asset://audio?p=" + trackId;
        audioAsset.uri = audioAsset.sourceUrl;

        audioAsset.title = title;
        audioAsset.artist = artist;
        audioAsset.genre = genre;
        // fileName is the track id itself, with no extension added.
        audioAsset.fileName = trackId;

        return audioAsset;
    }

    public String getArtist()
    {
        return artist;
    }

    public int getMediaId() { return mediaId; }
    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public String getProvider()
    {
        return provider;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getGenre()
    {
        return genre;
    }

    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isRtaCloud()
    {
        return "RTACloud".equals(provider);
    }

    public String getTrackId()
    {
        return trackId;
    }
}
