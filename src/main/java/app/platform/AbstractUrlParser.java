/*
 * Finds file extensions in URL strings. getExtension works on the raw text. getHostPathExtension
 * first decodes the URL, then keeps only its authority and path before looking for the extension,
 * so a query or fragment does not affect the result. MIME lookups are left to subclasses.
 */
package app.platform;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public abstract class AbstractUrlParser implements UrlParser {

    @Override
    public String getExtension(final String url) {
        if (url == null) {
            return "";
        }

        // Takes the text after the last dot and cuts it at the next slash. For "h.com/x.jpg" the
        // result is "jpg". For "h.com/x" the last dot is in the host, so "com/x" is cut to "com".
        int extPos = url.lastIndexOf('.');

        if (extPos >= 0) {
            String ext = url.substring(extPos + 1);
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext;
        }

        return "";
    }

    @Override
    public String getHostPathExtension(String url) {
        if (url == null) {
            return "";
        }

        try {
            // If decoding fails, url keeps its original value and parsing goes on.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            //NOP fall back to current value
        }

        String hostPath;
        try {
            URI uri = new URI(url);
            hostPath = uri.getAuthority() + uri.getPath();

            if (hostPath.endsWith("/")) {
                hostPath = hostPath.substring(0, hostPath.length() - 1);
            }
        } catch (URISyntaxException e) {
            // When the text cannot be parsed as a URI, the extension is taken from the whole
            // decoded string instead.
            return getExtension(url);
        }

        return getExtension(hostPath);
    }
}
