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
     * Tells whether the MIME type is in the supported list
     *
     * @param mimeType - the MIME type to check
     * @return true if it is supported
     */
    boolean isSupportedMimeType(String mimeType);

    /**
     * Obtain the file extension for a MIME type
     * @return the extension
     */
    String getExtensionFromMimeType(String mimeType);
}
