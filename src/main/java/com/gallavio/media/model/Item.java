/*
 * Abstract Gson model shared by media kinds, holding identity, dates, size, type, origin,
 * thumbnails, favourite flag and a list of client properties. Fields with @SerializedName map to
 * fixed JSON keys, while clientProperties, url and localUri are bound by Gson under their own
 * field names. isMovie reads the client property list. The nested MediaType enum converts between
 * type strings and constants.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import com.gallavio.upload.model.ClientProperty;
import com.gallavio.upload.model.SupportedClientProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Item implements Serializable {

    @SerializedName("userid")
    private String userid;

    @SerializedName("creationdate")
    private long creationdate;

    @SerializedName("size")
    private long size;

    @SerializedName("date")
    private long date;

    @SerializedName("etag")
    private String etag;

    @SerializedName("name")
    private String name;

    /**
     * The value is read from "mediatype" or, failing that, from "type"; Gson always writes it back
     * under "mediatype".
     */
    @SerializedName(value = "mediatype", alternate = "type")
    private MediaType mediatype;

    @SerializedName("modificationdate")
    private long modificationdate;

    /**
     * Starts as an empty list so addClientProperty works on a fresh instance; setClientProperties
     * or JSON can still replace it.
     */
    private List<ClientProperty> clientProperties = new ArrayList<>();

    @SerializedName("origin")
    private Origin origin;

    @SerializedName("mime")
    private String mime;

    /**
     * Stays -1 when the JSON carries no "id" key, which marks an item with no server id.
     */
    @SerializedName("id")
    private long guid = -1; /*default value*/

    @SerializedName("folderid")
    private long folderId;

    @SerializedName("status")
    private String status;

    @SerializedName("uploaded")
    private long uploadeddate;

    @SerializedName("thumbnails")
    private Thumbnail[] thumbnails; /* thumbnail images info */

    @SerializedName("favorite")
    private boolean isFavorite;

    private String url;

    private String localUri;

    public void addClientProperty(ClientProperty clientProperty) {
        clientProperties.add(clientProperty);
    }

    public List<ClientProperty> getClientProperties() {
        return clientProperties;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public long getDate() {
        return date;
    }

    public String getEtag() {
        return etag;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getGuid() {
        return guid;
    }

    public String getLocalUri() {
        return localUri;
    }

    public MediaType getMediatype() {
        return mediatype;
    }

    public String getMime() {
        return mime;
    }

    public long getModificationdate() {
        return modificationdate;
    }

    public String getName() {
        return name;
    }

    public Origin getOrigin() {
        return origin;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public Thumbnail[] getThumbnails() {
        return thumbnails;
    }

    public long getUploadeddate() {
        return uploadeddate;
    }

    public String getUrl() {
        return url;
    }

    public String getUserid() {
        return userid;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * If we are not sure, return false.
     */
    public boolean isMovie() {

        // The list can be null after setClientProperties(null) or an explicit null in JSON, and it
        // then counts as not a movie.
        if (clientProperties == null) {
            return false;
        }

        // The first property whose name matches decides the result, and later duplicates are
        // ignored. The value compare ignores case, so "TRUE" gives true, while "yes" or null gives
        // false.
        for (ClientProperty property : getClientProperties()) {
            if (property.getName().equals(SupportedClientProperty.IS_MOVIE.getPropertyName())) {
                return "true".equalsIgnoreCase(property.getValue());
            }
        }
        return false;
    }

    public void setClientProperties(List<ClientProperty> clientProperties) {
        this.clientProperties = clientProperties;
    }

    public void setCreationdate(long creationdate) {
        this.creationdate = creationdate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public void setMediatype(MediaType mediatype) {
        this.mediatype = mediatype;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setModificationdate(long modificationdate) {
        this.modificationdate = modificationdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThumbnails(Thumbnail[] thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setUploadeddate(long uploadeddate) {
        this.uploadeddate = uploadeddate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public enum  MediaType {

        @SerializedName("picture")
        Picture("picture"),

        @SerializedName("video")
        Video("video"),

        @SerializedName("file")
        File("file"),

        @SerializedName("audio")
        Music("audio");

        private String value;

        MediaType(String val) {
            value = val;
        }

        /**
         * Maps a type string to its constant, for example "audio" to Music. The match is exact and
         * case-sensitive, so an unknown string such as "Picture" throws IllegalArgumentException.
         * A null argument makes the switch throw NullPointerException.
         */
        public static MediaType from(String type) {

            switch (type) {
                case "picture" : {
                    return MediaType.Picture;
                }

                case "video": {
                    return MediaType.Video;
                }

                case "audio": {
                    return MediaType.Music;
                }

                case "file": {
                    return MediaType.File;
                }

            }

            throw new IllegalArgumentException("Unknown media type value");
        }

        public String getValue() {
            return value;
        }


    }
}
