/*
 * Holds one public, non-final static version tag string for the package.
 */
package app.http2;

public class LabConstants {
    public static String VERSION_TAG = "LAB-1013";
}
