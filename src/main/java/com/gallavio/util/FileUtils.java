/*
 * Copies and moves files, and reads a picture's capture time from its EXIF original-date tag. The
 * time falls back to the file's last-modified time when the tag is absent, when reading it fails,
 * or when it gives a value below 5000 ms.
 */
package com.gallavio.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {
    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // FileInputStream.read returns -1 at end of file and at least one byte otherwise,
                // so stopping at values not above zero ends exactly at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even if the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Moves a file: renamed when both paths are on the same storage, else copied and the source
     * deleted.
     */
    public static void move(File from, File to) throws IOException {
        // renameTo reports failure by returning false rather than throwing. In that case the
        // copy-then-delete path runs, and if the delete fails both files remain and the exception
        // is raised.
        if (!from.renameTo(to)) {
            copyFile(from, to);
            if (!from.delete()) {
                throw new IOException("Cannot delete " + from);
            }
        }
    }

    /**
     * Returns the EXIF original date of the given file, falling back to its
     * last modified time.
     */
    public static long getExifCreationTime(File file) {
        // Starting from the last-modified time means any EXIF failure below leaves this fallback
        // in place.
        long creationDateFromExif = file.lastModified();
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            if(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null) {

                //turn yyyy:MM:dd HH:mm:ss into yyyyMMddTHHmmss
                String exifDatetime = StringUtils.replace(StringUtils.replace(StringUtils.replace(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), ":", ""), "'", ""), " ", "T") ;
                Calendar creationCalendar = DateUtils.parseCalendar(exifDatetime);
                creationCalendar.set(Calendar.MILLISECOND, 0) ;
                Date d = creationCalendar.getTime() ;
                creationDateFromExif = d.getTime();
            }
        } catch (Exception | StackOverflowError ex) {
            LogUtils.logWarning("FileUtils", () -> exifErrorMessage(file));
        }
        // A result under 5000 ms, such as a parse landing at the epoch, is replaced by
        // lastModified. That value is returned even if it is itself small, for example 0 for a
        // missing file.
        if (creationDateFromExif < 5000) {
            creationDateFromExif = file.lastModified();
        }
        return creationDateFromExif;
    }

    private static String exifErrorMessage(File file){
        return "Unable to extract EXIF creation date info from local file " + file.getPath();
    }
}
