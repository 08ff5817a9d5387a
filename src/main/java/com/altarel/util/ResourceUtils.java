package com.altarel.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media that comes with the app or from another app (content:// and android.resource:// URLs)
 * rather than from a file or the cloud.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static boolean isResource(URL url) {
        return url != null && (ContentResolver.SCHEME_CONTENT.equals(url.getScheme())
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(url.getScheme()));
    }

    /** False when the copy failed; the partial file is then deleted. */
    public static boolean copyToFile(Uri uri, ContentResolver resolver, File file) {
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            return false;
        }
        return true;
    }
}
