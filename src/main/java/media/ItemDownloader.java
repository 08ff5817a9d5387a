/*
 * Downloads a media item's URL to a file in the shared download directory, then moves it into the
 * storage directory of the item's media type plugin and asks the media provider to refresh that
 * path. Both target names are made unique against files already there, and any failure is logged
 * and turned into a null result.
 */
package media;

import app.media.plugin.MediaTypePluginRegistry;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.source.util.ImageDownloader;
import com.gallavio.util.FileUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ItemDownloader {

    private final ImageDownloader fileHelper;

    public ItemDownloader(ImageDownloader fileHelper) {
        this.fileHelper = fileHelper;
    }

    private File getDownloadFile(MediaItem item) {
        return uniqueFile(getTypeDirectory(item), item.getName());
    }

    private File getFallbackFile(MediaItem item) {
        return uniqueFile(getDownloadDirectory(), item.getName());
    }

    private File ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    // Appends "-<n>" before the extension until the name is free in the directory
    private File uniqueFile(File directory, String fileName) {
        // Throws for names that reduce to empty, "." or "..", and a null name fails in the File
        // constructor; download catches both.
        fileName = baseName(fileName);
        File file = new File(directory, fileName);
        int version = 0;
        // Each candidate is built from the original name with the next counter, so with a.jpg and
        // a-0.jpg present the result is a-1.jpg, not a-0-1.jpg.
        while (file.exists()) {
            int pos = StringUtils.lastIndexOf(fileName, '.');
            String name;
            // A name without a dot gets the suffix at the end, so notes becomes notes-0.
            if (pos != -1) {
                name = String.format("%s-%s%s", fileName.substring(0, pos), version, fileName.substring(pos));
            } else {
                name = String.format("%s-%s", fileName, version);
            }
            file = new File(directory, name);
            ++version;
        }
        return file;
    }

    // Keeps only the last path segment of the given name
    private static String baseName(String fileName) {
        // File.getName keeps only the part after the last separator, so a name such as
        // dir/photo.jpg is written as photo.jpg directly in the target directory.
        String name = new File(fileName).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return name;
    }

    private File getTypeDirectory(MediaItem item) {
        return ensureDirectory(MediaTypePluginRegistry.findPlugin(item.getMediaType()).getStorageDir());
    }

    private File getDownloadDirectory() {
        return ensureDirectory(Controller.getInstance().getUtils().getDownloadDirectory());
    }

    private void registerFile(File downloadFile) {
        Controller.getInstance().getUtils().refreshMediaProvider(downloadFile.getPath());
    }

    public File download(MediaItem item) {

        String url = item.getUrl();

        try {
            // Both names are chosen before the transfer. The data is written into the download
            // directory first and moved to the type directory only after the stream is closed.
            File fallbackFile = getFallbackFile(item);
            File downloadFile = getDownloadFile(item);

            OutputStream out = null;
            try {
                out = new FileOutputStream(fallbackFile);
                fileHelper.download(url, out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            FileUtils.move(fallbackFile, downloadFile);
            registerFile(downloadFile);

            return downloadFile;
        } catch (Exception e) {
            Log.error("MetadataItemDownloader", "Failed to download collection item", e);
        }

        return null;
    }


}
