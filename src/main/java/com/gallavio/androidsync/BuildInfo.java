package com.gallavio.androidsync;

import java.io.File;
import java.security.CodeSource;
import java.util.Date;

/**
 * Facts about this build of the app that the about screens show.
 */
public final class BuildInfo {

    /**
     * When the app's code was built: the modification time of the archive or folder this class
     * was loaded from, or the epoch when that location is not known.
     */
    public static final Date BUILD_TIMESTAMP = new Date(codeLastModified());

    private BuildInfo() {
    }

    private static long codeLastModified() {
        CodeSource source = BuildInfo.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return 0L;
        }
        return new File(source.getLocation().getPath()).lastModified();
    }
}
