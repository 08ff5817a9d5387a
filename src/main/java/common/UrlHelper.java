package common;

/**
 * Turns the library's URL strings into Android Uri strings: spaces are escaped, the rest is kept.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    public static String toUriString(String url) {
        return url.replace(" ", "%20");
    }
}
