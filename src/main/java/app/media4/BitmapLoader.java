/*
 * Loads an image from a file or content URI as a downsampled RGB_565 bitmap, turned upright using
 * its EXIF orientation. load picks the file or content path by URI scheme. Each path first decodes
 * only the bounds to get the larger side, turns that into a power-of-two sample size, decodes the
 * pixels, then reads the orientation tag and rotates. Rotation recycles the unrotated bitmap. The
 * result is null for other schemes, a failed decode, or an IO failure on the content path.
 */
package app.media4;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.util.UriUtils;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Decodes with inJustDecodeBounds, so no pixels are allocated and only the size fields are
     * filled. The larger of width and height drives computeSampleSize; the stream is closed even
     * if decoding throws.
     */
    private int readImageSize(Uri uri, ContentResolver cr) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        InputStream input = null;

        try {
            input = cr.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            if (input != null)
                input.close();
        }

        return Math.max(options.outHeight, options.outWidth);
    }

    private int readExifOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            orientation = new ExifInterface(path).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // Ignore
        }

        return orientation;
    }

    /**
     * At 0 degrees the same instance comes back. Otherwise a new rotated bitmap is returned and
     * the argument is recycled, so callers must stop using the bitmap they passed in.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (degrees != 0) {
            Matrix m = new Matrix();

            m.preRotate(degrees);

            Bitmap result = Bitmap.createBitmap(
                                 bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            bitmap.recycle();
            bitmap = result;
        }

        return bitmap;
    }

    /**
     * Opens a second stream because the one used for decoding is already consumed and closed. Any
     * read failure leaves the orientation normal, so the bitmap is returned unrotated.
     */
    private Bitmap rotateByExifUri(Uri uri, Bitmap bitmap, ContentResolver cr) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream input = null;

        try {
            input = cr.openInputStream(uri);

            orientation = new ExifInterface(input).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return rotateBitmap(bitmap, exifToDegrees(orientation));
    }

    private Bitmap rotateByExifPath(String path, Bitmap bitmap) {
        int orientation = readExifOrientation(path);

        return rotateBitmap(bitmap, exifToDegrees(orientation));
    }

    /**
     * Only the three pure rotation tags map to angles. Normal, mirrored, transposed and unknown
     * values all give 0, so mirrored images are left as they are.
     */
    private static int exifToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;

        return 0;
    }

    /**
     * Picks 2^(floor(log2 size) - 8), which keeps the decoded larger side between 256 and 511. For
     * example, 4000 has floor log2 11, so lg is 3 and the sample is 8, giving 500. Sizes of 512 or
     * less decode at full size.
     */
    private int computeSampleSize(int size) {
        if (size > 512) {
            // Subtracting from 31 turns the leading-zero count into the index of the highest set
            // bit.
            int lg = 31 - Integer.numberOfLeadingZeros(size) - 8;

            return 1 << lg;
        }

        return 1;
    }

    private int readFileImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        return Math.max(options.outHeight, options.outWidth);
    }

    private Bitmap loadFromUri(Uri uri, ContentResolver cr) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            int size = readImageSize(uri, cr);

            // The sample size must be set before the real decode; RGB_565 halves memory against
            // ARGB_8888 but drops alpha.
            options.inSampleSize         = computeSampleSize(size);
            options.inPreferredConfig    = Bitmap.Config.RGB_565;

            InputStream input = null;
            Bitmap decoded;

            try {
                input      = cr.openInputStream(uri);
                decoded    = BitmapFactory.decodeStream(input, null, options);
            } finally {
                if (input != null)
                    input.close();
            }

            // decodeStream returns null for data it cannot decode, and that null is passed
            // straight back.
            if (decoded == null)
                return null;

            bitmap = rotateByExifUri(uri, decoded, cr);
        } catch (IOException e) {
            // Nothing
        }

        return bitmap;
    }

    /**
     * File-path counterpart of loadFromUri: same sampling and config, with EXIF read from the
     * path; unlike the URI path it lets no IOException through.
     */
    private Bitmap loadFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        int size = readFileImageSize(path);

        options.inSampleSize      = computeSampleSize(size);
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap == null)
            return null;

        return rotateByExifPath(path, bitmap);
    }


    /**
     * File URIs need no resolver. Content URIs are loaded only when a resolver is given; every
     * other case yields null.
     */
    public Bitmap load(Uri uri, ContentResolver cr) {
        if (UriUtils.isFileUri(uri))
            return loadFromPath(uri.getPath());
        else
        if (cr != null && UriUtils.isContentUri(uri))
            return loadFromUri(uri, cr);

        return null;
    }
}
