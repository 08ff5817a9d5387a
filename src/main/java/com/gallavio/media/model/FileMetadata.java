/*
 * Gson model for a file's metadata, holding its name, folder id, modification date and URL on top
 * of BaseMetadata. Equality and hashing both go by the id that BaseMetadata provides. When that id
 * is null, an instance is equal only to itself.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class FileMetadata extends BaseMetadata {

    @SerializedName("name")
    private String fileName;

    @SerializedName("folder")
    private long folderId;

    @SerializedName("modificationdate")
    private long lastModificationDate;

    @SerializedName("url")
    private String url;

    public String getFileName() {
        return fileName;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public String getUrl() {
        return url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLastModificationDate(long lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int hashCode() {
        // Without an id, the inherited hash is used, which keeps hashCode consistent with equals
        // treating id-less objects as distinct.
        if (getId() == null) {
            return super.hashCode();
        }

        return getId().hashCode();
    }

    @Override
    public boolean equals(Object comparable) {

        if (comparable == null) {
            return false;
        }

        if (comparable == this) {
            return true;
        }

        if (!(comparable instanceof FileMetadata)) {
            return false;
        }

        FileMetadata compareToItem = (FileMetadata)comparable;
        // Two instances are equal only when both carry the same non-null id. For example, ids 7
        // and 7 are equal, while null and null are not unless both refer to the same instance.
        return getId() != null && getId().equals(compareToItem.getId());
    }
}
