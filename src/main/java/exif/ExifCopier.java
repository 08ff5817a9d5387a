/*
 * Builds an ExifInterface for an output picture and fills it with a fixed set of tags read from
 * another picture's metadata: date and time, camera, orientation, size, GPS, exposure and user
 * comment.
 */
package exif;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Copies a picture's EXIF tags onto another picture's file (not saved: the caller saves).
 */
public final class ExifCopier {

    /**
     * Only these tags are carried over; any other tag keeps whatever value the output file already
     * holds.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_USER_COMMENT};

    private ExifCopier() {
    }

    public static ExifInterface copy(String outputPath, ExifInterface original) throws IOException {
        // Reads the metadata already in the file at outputPath, so that file must exist and be
        // readable, otherwise the IOException goes to the caller.
        ExifInterface copy = new ExifInterface(outputPath);
        for (String tag : TAGS) {
            String value = original.getAttribute(tag);
            // A tag the original lacks is skipped rather than written as null, so the output keeps
            // its own value for that tag.
            if (value != null) {
                copy.setAttribute(tag, value);
            }
        }
        return copy;
    }
}
