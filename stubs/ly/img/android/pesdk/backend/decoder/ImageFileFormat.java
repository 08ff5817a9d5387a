// Stand-in for the IMG.LY SDK's ImageFileFormat (outside code): the file type of an image source.
package ly.img.android.pesdk.backend.decoder;

public enum ImageFileFormat {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    UNSUPPORTED("application/octet-stream");

    private final String mimeType;

    ImageFileFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the format of a mime type as BitmapFactory reports it
     */
    public static ImageFileFormat fromMimeType(String mimeType) {
        for (ImageFileFormat format : values()) {
            if (format.mimeType.equals(mimeType)) {
                return format;
            }
        }
        return UNSUPPORTED;
    }
}
