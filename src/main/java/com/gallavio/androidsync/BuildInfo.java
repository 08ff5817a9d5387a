package com.gallavio.androidsync;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * Facts about this build of the app that the about screens show.
 */
public final class BuildInfo {

    /**
     * When the app's code was built: the modification time of this class's compiled file (or of
     * the archive that holds it), or the epoch when that file is not known.
     */
    public static final Date BUILD_TIMESTAMP = new Date(codeLastModified());

    private BuildInfo() {
    }

    private static long codeLastModified() {
        // Read through the class's own resource: a class loader that defines classes without a
        // code source (as Robolectric's does) still finds the file they came from.
        URL classFile = BuildInfo.class.getResource("BuildInfo.class");
        if (classFile == null) {
            return 0L;
        }
        String path = classFile.getPath();
        if ("jar".equals(classFile.getProtocol())) {
            path = path.substring(path.indexOf(':') + 1, path.indexOf('!'));
        }
        return new File(path).lastModified();
    }
}
