package app.platform;

/**
 * In AbstractUrlParser, getExtension and getHostPathExtension return an empty string for a null URL.
 * getHostPathExtension returns the extension of host plus path, not the path itself.
 */
public interface UrlParser {

    /**
     * Obtain the extension based on provided url
     *
     * @param url - the entire url
     * @return - the extension
     */
    String getExtension(String url);

    /**
     * Obtain the extension of the host path of the provided url
     *
     * @param url - the entire url
     * @return - the extension of the host path
     */
    String getHostPathExtension(String url);

    /**
     * Obtain the MIME type for a file extension
     *
     * @param url - the file extension
     * @return - the MIME type
     */
    String getMimeType(String url);

    /**
     * Validates if it is an url or not
     *
     * @param url - the value to check
     * @return true if it is an url
     */
    boolean isUrl(String url);

    /**
     * Obtain the base name
     * @return the name
     */
    String getBaseName(String url);
}
