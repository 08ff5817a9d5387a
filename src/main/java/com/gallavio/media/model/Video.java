/*
 * Item subtype for videos, adding the playback URL, playback content type, transcoding status and
 * video metadata. Its constructor presets the media type to Video.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class Video extends Item {

    /**
     * Read from "playbackurl"; getPlaybackurl returns it unchanged.
     */
    @SerializedName("playbackurl")
    private String playbackurl;

    /**
     * The JSON key is "playbackcontenttype", while the field and its accessors use the name
     * playbackMimeType.
     */
    @SerializedName("playbackcontenttype")
    private String playbackMimeType;

    @SerializedName("transcodingstatus")
    private String transcodingstatus;

    @SerializedName("metadata")
    private VideoMetadata videometadata;

    /**
     * Presets the media type to Video. When Gson builds an instance through this no-arg
     * constructor, a "mediatype" or "type" key in the JSON still overwrites it.
     */
    public Video() {
        super();
        super.setMediatype(MediaType.Video);
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public String getPlaybackurl() {
        return playbackurl;
    }

    public String getTranscodingstatus() {
        return transcodingstatus;
    }

    public VideoMetadata getVideometadata() {
        return videometadata;
    }

    public void setPlaybackMimeType(String playbackMimeType) {
        this.playbackMimeType = playbackMimeType;
    }

    public void setPlaybackurl(String playbackurl) {
        this.playbackurl = playbackurl;
    }

    public void setTranscodingstatus(String transcodingstatus) {
        this.transcodingstatus = transcodingstatus;
    }

    public void setVideometadata(VideoMetadata videometadata) {
        this.videometadata = videometadata;
    }
}
