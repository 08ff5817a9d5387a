// Stand-in for the IMG.LY SDK's ImageSource (outside code): an image from a resource, a uri, a
// file or a bitmap, decoded with BitmapFactory when asked for.
package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;

import ly.img.android.BitmapUtils;
import ly.img.android.pesdk.backend.model.ImageSize;

public class ImageSource implements Parcelable {
    private final int resourceId;
    private final Uri uri;
    private final byte[] data;
    private Bitmap bitmap;
    private boolean fixExifRotation;
    /** The resource as drawn once; not part of the source's identity. */
    private Bitmap drawn;

    private ImageSource(int resourceId, Uri uri, byte[] data, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.uri = uri;
        this.data = data;
        this.bitmap = bitmap;
    }

    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId, null, null, null);
    }

    public static ImageSource create(Uri uri) {
        return new ImageSource(0, uri, null, null);
    }

    public static ImageSource create(File file) {
        return create(Uri.fromFile(file));
    }

    public static ImageSource create(Bitmap bitmap) {
        return new ImageSource(0, null, null, bitmap);
    }

    public static ImageSource createFromBase64String(String base64) {
        return new ImageSource(0, null, Base64.decode(base64, Base64.DEFAULT), null);
    }

    public static ImageSource resource(int resourceId) {
        return create(resourceId);
    }

    public static ImageSource uri(Uri uri) {
        return create(uri);
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        return create(bitmap);
    }

    /**
     * Decoded bitmaps are turned upright by the EXIF orientation of the file.
     */
    public void fixExifRotation() {
        fixExifRotation = true;
    }

    /**
     * @return the number of images in this source: one
     */
    public int getVariantCount() {
        return 1;
    }

    public int getResourceId() {
        return resourceId;
    }

    public Uri getUri() {
        return uri;
    }

    private InputStream open() throws Exception {
        Context context = BitmapUtils.getAppContext();
        if (resourceId != 0) {
            return context.getResources().openRawResource(resourceId);
        }
        if (uri != null) {
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                return new java.io.FileInputStream(uri.getPath());
            }
            return context.getContentResolver().openInputStream(uri);
        }
        if (data != null) {
            return new java.io.ByteArrayInputStream(data);
        }
        return null;
    }

    /**
     * @return the resource drawn into a bitmap; resources may be vector or shape drawables, which
     * BitmapFactory can't read
     */
    /**
     * Resources are read through the app's context (BitmapUtils), so the layer's context is not kept.
     */
    public void setContext(android.content.Context context) {
    }

    /**
     * @return true for a resource drawn from a vector (any size can be drawn)
     */
    public boolean isVector() {
        if (resourceId == 0) {
            return false;
        }
        android.graphics.drawable.Drawable drawable = BitmapUtils.getAppContext().getDrawable(resourceId);
        return drawable != null && !(drawable instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * Drops the resource as drawn, so it is drawn again next time.
     */
    public void invalidate() {
        drawn = null;
    }

    /**
     * @return the image scaled to width x height (kept inside that box with its aspect when fitInside), or null
     */
    public Bitmap getBitmap(int width, int height, boolean fitInside) {
        Bitmap full = getBitmap();
        if (full == null || width < 1 || height < 1) {
            return full;
        }
        int w = width;
        int h = height;
        if (fitInside) {
            float scale = Math.min(width / (float) full.getWidth(), height / (float) full.getHeight());
            w = Math.max(1, Math.round(full.getWidth() * scale));
            h = Math.max(1, Math.round(full.getHeight() * scale));
        }
        return Bitmap.createScaledBitmap(full, w, h, true);
    }

    private Bitmap drawResource() {
        android.graphics.drawable.Drawable drawable = BitmapUtils.getAppContext().getDrawable(resourceId);
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    private BitmapFactory.Options readBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap shown = bitmap;
        if (shown == null && resourceId != 0) {
            try {
                shown = drawn != null ? drawn : (drawn = drawResource());
            } catch (RuntimeException e) {
                options.outWidth = 0;
                options.outHeight = 0;
                return options;
            }
        }
        if (shown != null) {
            options.outWidth = shown.getWidth();
            options.outHeight = shown.getHeight();
            options.outMimeType = "image/png";
            return options;
        }
        try (InputStream in = open()) {
            if (in != null) {
                BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception ignored) {
            options.outWidth = 0;
            options.outHeight = 0;
        }
        return options;
    }

    /**
     * @return the source's encoded bytes as Base64 text, or null when it can't be read
     */
    public String getAsBase64() {
        try (InputStream in = open()) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public ImageSize getSize() {
        BitmapFactory.Options options = readBounds();
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    public ImageFileFormat getImageFormat() {
        String mimeType = readBounds().outMimeType;
        return mimeType == null ? ImageFileFormat.UNSUPPORTED : ImageFileFormat.fromMimeType(mimeType);
    }

    /**
     * @return true if the source decodes as an image
     */
    public boolean isSupportedImage() {
        return getImageFormat() != ImageFileFormat.UNSUPPORTED;
    }

    /**
     * @return the decoded image, or null when it can't be read
     */
    public Bitmap getBitmap() {
        if (bitmap != null) {
            return bitmap;
        }
        if (resourceId != 0) {
            try {
                return drawn != null ? drawn : (drawn = drawResource());
            } catch (RuntimeException e) {
                return null;
            }
        }
        try (InputStream in = open()) {
            Bitmap decoded = in == null ? null : BitmapFactory.decodeStream(in);
            if (decoded != null && fixExifRotation) {
                int degrees;
                try (InputStream exifIn = open()) {
                    degrees = new androidx.exifinterface.media.ExifInterface(exifIn).getRotationDegrees();
                }
                if (degrees != 0) {
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    matrix.postRotate(degrees);
                    decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                }
            }
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSource)) return false;
        ImageSource that = (ImageSource) o;
        if (resourceId != that.resourceId) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (!java.util.Arrays.equals(data, that.data)) return false;
        return bitmap == that.bitmap;
    }

    @Override
    public int hashCode() {
        int result = resourceId;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + java.util.Arrays.hashCode(data);
        result = 31 * result + (bitmap != null ? bitmap.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceId);
        dest.writeParcelable(uri, flags);
        dest.writeByteArray(data);
        dest.writeParcelable(bitmap, flags);
        dest.writeInt(fixExifRotation ? 1 : 0);
    }

    protected ImageSource(Parcel in) {
        resourceId = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
        data = in.createByteArray();
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        fixExifRotation = in.readInt() == 1;
    }

    public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel in) {
            return new ImageSource(in);
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
