// Stand-in for the IMG.LY SDK's DataUtils (outside code): copies external data into local files.
package ly.img.android.pesdk.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ly.img.android.BitmapUtils;

public final class DataUtils {
    private DataUtils() {
    }

    /**
     * @return true if the uri points into the device (a file, a resource or a content uri)
     */
    public static boolean isLocalResource(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme);
    }

    /**
     * Copies the data behind the uri into a new file of the cache folder.
     */
    public static File cacheToFile(Uri uri) {
        try {
            File file = File.createTempFile("imgly_asset", null, BitmapUtils.getAppContext().getCacheDir());
            InputStream in = isLocalResource(uri)
                    ? BitmapUtils.getAppContext().getContentResolver().openInputStream(uri)
                    : new URL(uri.toString()).openStream();
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Can't cache " + uri, e);
        }
    }

    /**
     * @return the bytes of a Base64 text
     */
    public static byte[] toBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
