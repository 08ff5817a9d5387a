/*
 * Resolves MIME types and extensions through the platform MimeTypeMap singleton and reports
 * whether a MIME type is in a fixed supported list.
 */
package android;

import android.webkit.MimeTypeMap;

import app.platform.AbstractUrlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidMimeTypes extends AbstractUrlParser {
    private static final List<String> supportedTypes = new ArrayList<String>();

    static {
        // The supported list holds this single type and is filled once when the class loads.
        supportedTypes.add("audio/mpeg");
    }

    private MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    @Override
    public String getMimeType(String url) {
        // Lowercases with a fixed English locale so the lookup does not vary with the device
        // locale; the whole argument is passed as the extension.
        String normalizedFileExtension = url.toLowerCase(Locale.ENGLISH);
        return mimeTypeMap.getMimeTypeFromExtension(normalizedFileExtension);
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        // Exact, case-sensitive match against the list.
        return supportedTypes.contains(mimeType);
    }

    @Override
    public String getExtensionFromMimeType(String mimeType) {
        return mimeTypeMap.getExtensionFromMimeType(mimeType);
    }
}
