package app.media.save;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Folder2;
import com.gallavio.util.MediaSourceHandler;

import java.io.File;
import java.io.IOException;

public abstract class MediaFileSaver {

    /**
     * Builds the base filename of the saved file
     * @param title of the media item
     * @param filename of the media item
     * @return the base name of the saved file
     */
    protected abstract String buildBaseName(String title, String filename);

    /**
     * Gets the extension to use for the file
     * @return the extension of the file
     */
    protected abstract String getExtension();

    /**
     * Builds the local file name to use for the saved item
     * @param index to append to the file if it is not the first save of this item
     * @return a string to use as the name of the local file
     */
    private String buildFileName(String title, String filename, int index) {
        // Index 0 gives no suffix: base "IMG_1" gives "IMG_1.jpg" at index 0 and "IMG_1(2).jpg" at
        // index 2.
        return new StringBuilder().append(buildBaseName(title, filename))
                .append(index > 0 ? String.format("(%d)", index) : "")
                .append('.')
                .append(getExtension())
                .toString();
    }

    /**
     * Finds the first free filename, falling back to the unnumbered one
     * @param title of the source item
     * @param filename of the source item
     * @return a file name that does not exist
     */
    private String findFreeFile(String title, String filename, File directory){
        // Indexes are tried in order until a free name is found.
        for (int i=0; i >= 0; i++) {
            String titleFilename = buildFileName(title, filename, i);
            File sourceFile = new File(directory, titleFilename);
            if (!sourceFile.exists()) {
                return sourceFile.getPath();
            }
        }
        // Reached only when every index up to the int limit exists.
        return new File(directory, buildFileName(title, filename, 0)).getPath();
    }

    /**
     * Moves the local file of the record into the given directory
     * @param title of the source item
     * @param directory where the file is to be saved to
     */
    public void saveFile(StorageRecord record, Table table,
                         String title, File directory,
                         MediaSourceHandler sourceHandler){

        // A null record is ignored; no file is moved.
        if (record == null) {
            return;
        }

        String localFilePath = MediaMetadataUtils.getItemLocalPath(record);
        // Without a local path there is nothing to move, and the record is left unchanged.
        if (localFilePath != null) {
            try {
                // make sure the directory we plan to store the file in exists
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // Move the file to the destination
                Folder2 sourceFolder = new Folder2(localFilePath);
                String filename = sourceFolder.getName();
                String destPath = findFreeFile(title, filename, directory);

                sourceFolder.moveTo(destPath);

                record.setString(record.getColumn("item_path"), String.format("%s%s", "file://", destPath));
                record.setString(record.getColumn("name"), new File(destPath).getName());
                // The record is written only after moveTo returns without throwing.
                MediaMetadataUtils.updateItemTable(record, table, false);

                // Called only after moveTo returns without throwing.
                sourceHandler.refreshMediaProvider(destPath);
            } catch (IOException e) {}
        }
    }
}
