package app.mediametadata;

/**
 * Manages the storage of the metadata of the "files" source
 * (tables files_metadata2 and files_excluded_metadata2).
 */
public class FilesMetadata extends MediaMetadata {

    public FilesMetadata() {
        super("files");
    }

    /**
     * Becomes the default of media_type for existing rows when the version 5 to 6 upgrade adds
     * that column.
     */
    @Override
    protected String getMediaType() {
        return "file";
    }

}
