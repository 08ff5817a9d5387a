package com.gallavio.client.source.scanner;

/**
 * Options for the MediaScanner
 *
 */
public class MediaScannerOptions {
    /**
     * If set to true, all new items are marked as excluded
     */
    public boolean excludeAllNewItems     = false;

    /**
     * If true, the scan will also check if the metadata information is up to date
     */
    public boolean checkMetadataIntegrity = false;

    /**
     * If true, the scan will also check if the metadata information of the excluded items is up to date
     */
    public boolean checkExcludedMetadataIntegrity = false;

    /**
     * How the scanned-in contents are imported on the native collection
     */
    public ImportMode importMode = ImportMode.None.INSTANCE;

    /**
     * Whether to check for duplicated native items
     */
    public boolean checkDuplicates = false;

    /**
     * The string shows four of the five options; checkDuplicates does not appear in it. The fields
     * are public, so the output reflects their values at call time.
     */
    @Override
    public String toString() {
        return "MediaScannerOptions [excludeAllNewItems=" + excludeAllNewItems +
            ",checkMetadataIntegrity=" + checkMetadataIntegrity +
            ",importMode=" + importMode +
            ",checkExcludedMetadataIntegrity=" + checkExcludedMetadataIntegrity +
        "]";
    }
}
